// Stand-in for the Bukkit API's org.bukkit.configuration.MemoryConfiguration (not Bukkit's code): only the members TheBartender calls.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    private final ConfigurationOptions options = new ConfigurationOptions();
    private Configuration defaults;

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    /**
     * Null is accepted here and clears the defaults, whereas Bukkit rejects null defaults with
     * IllegalArgumentException.
     */
    @Override
    public void setDefaults(Configuration defaults) { this.defaults = defaults; }

    @Override
    public Configuration getDefaults() { return defaults; }

    @Override
    public ConfigurationOptions options() { return options; }
}
