// Stand-in for the Paper API's org.bukkit.metadata.FixedMetadataValue (not Paper's code): only the members TheBartender calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin plugin;
    private final Object value;

    public FixedMetadataValue(Plugin plugin, Object value) { this.plugin = plugin; this.value = value; }

    @Override public Object value() { return value; }

    @Override public boolean asBoolean() { return value instanceof Boolean b && b; }

    @Override public Plugin getOwningPlugin() { return plugin; }
}
