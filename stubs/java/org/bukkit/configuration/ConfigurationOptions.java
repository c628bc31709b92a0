// Stand-in for the Bukkit API's org.bukkit.configuration.ConfigurationOptions (not Bukkit's code): only the members TheBartender calls.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;

    public boolean copyDefaults() { return copyDefaults; }

    public ConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
