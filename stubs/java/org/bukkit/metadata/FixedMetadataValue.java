// Stand-in for the Paper API's org.bukkit.metadata.FixedMetadataValue (not Paper's code): only the members TheBartender calls (nothing reads the value).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin plugin;

    public FixedMetadataValue(Plugin plugin, Object value) { this.plugin = plugin; }

    @Override public Plugin getOwningPlugin() { return plugin; }
}
