/*
 * Answers whether a named WorldGuard region exists in a world and whether a location's block lies
 * inside it. Both checks go through the same lookup, which adapts the Bukkit world and asks
 * WorldGuard's region container for that world's manager.
 */
package com.fenmetix.bartender.hook;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import org.bukkit.Location;
import org.bukkit.World;

/** Looks up WorldGuard regions for taverns bound to a region. */
public final class WorldGuardHook {

    public boolean exists(World world, String id) {
        return region(world, id) != null;
    }

    public boolean contains(Location location, String id) {
        ProtectedRegion region = region(location.getWorld(), id);
        // The check uses the location's block coordinates, so a position such as x 10.7 is tested
        // as block 10.
        return region != null && region.contains(BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
    }

    private static ProtectedRegion region(World world, String id) {
        RegionManager regions = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        // If the world has no region manager, the result is null, and then both public checks
        // report false.
        return regions == null ? null : regions.getRegion(id);
    }
}
