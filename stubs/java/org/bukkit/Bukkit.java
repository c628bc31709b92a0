// Stand-in for the Paper API's org.bukkit.Bukkit (not Paper's code): the static facade over the running Server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /**
     * This stub replaces the server on every call, whereas Bukkit's setServer throws
     * UnsupportedOperationException once a server is already set.
     */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static String getName() { return server.getName(); }

    public static String getVersion() { return server.getVersion(); }

    public static boolean getOnlineMode() { return server.getOnlineMode(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static ServicesManager getServicesManager() { return server.getServicesManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }

    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }

    public static boolean isOwnedByCurrentRegion(Block block) { return server.isOwnedByCurrentRegion(block); }

    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
}
