// Stand-in for the Paper API's org.bukkit.plugin.java.JavaPlugin (not Paper's code): a plugin's description, folder, config, commands and state.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private FileConfiguration config;
    private boolean enabled;

    // Called by the stand-in server's loader before the plugin is enabled.
    public final void init(PluginDescriptionFile description, File dataFolder) { this.description = description; this.dataFolder = dataFolder; }

    @Override public String getName() { return description.getName(); }

    @Override public final PluginDescriptionFile getDescription() { return description; }

    @Override public final File getDataFolder() { return dataFolder; }

    @Override public final Logger getLogger() { return Logger.getLogger(getName()); }

    @Override public final Server getServer() { return Bukkit.getServer(); }

    @Override public final boolean isEnabled() { return enabled; }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public FileConfiguration getConfig() {
        // Loads only the file; Paper's getConfig also sets the config.yml bundled in the plugin
        // jar as the defaults.
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    public InputStream getResource(String filename) { return getClass().getClassLoader().getResourceAsStream(filename); }

    public PluginCommand getCommand(String name) {
        // Paper also lowercases the name and tries the "plugin:command" form; here only the exact
        // name is looked up.
        PluginCommand command = getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public void onEnable() {}

    public void onDisable() {}
}
