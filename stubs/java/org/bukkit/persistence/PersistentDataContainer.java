// Stand-in for the Paper API's org.bukkit.persistence.PersistentDataContainer (not Paper's code): only the members TheBartender calls.
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    Set<NamespacedKey> getKeys();
}
