// Stand-in for the Paper API's org.bukkit.OfflinePlayer (not Paper's code): only the members TheBartender and Vault call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
