// Stand-in for the Paper API's org.bukkit.plugin.PluginDescriptionFile (not Paper's code): name and version.
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String name, version;

    public PluginDescriptionFile(String pluginName, String pluginVersion) { name = pluginName; version = pluginVersion; }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getFullName() { return name + " v" + version; }
}
