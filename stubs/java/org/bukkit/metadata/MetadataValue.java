// Stand-in for the Paper API's org.bukkit.metadata.MetadataValue (not Paper's code): only the members TheBartender calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Plugin getOwningPlugin();
}
