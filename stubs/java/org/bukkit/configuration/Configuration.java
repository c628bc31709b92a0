// Stand-in for the Bukkit API's org.bukkit.configuration.Configuration (not Bukkit's code): only the members TheBartender calls.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void addDefault(String path, Object value);
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
    ConfigurationOptions options();
}
