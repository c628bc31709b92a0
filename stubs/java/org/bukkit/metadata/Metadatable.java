// Stand-in for the Paper API's org.bukkit.metadata.Metadatable (not Paper's code): only the members TheBartender calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface Metadatable {
    void setMetadata(String key, MetadataValue value);

    boolean hasMetadata(String key);

    void removeMetadata(String key, Plugin owningPlugin);
}
