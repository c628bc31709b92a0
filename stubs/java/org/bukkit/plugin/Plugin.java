// Stand-in for the Paper API's org.bukkit.plugin.Plugin (not Paper's code): only the members TheBartender and bStats call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();

    Server getServer();
}
