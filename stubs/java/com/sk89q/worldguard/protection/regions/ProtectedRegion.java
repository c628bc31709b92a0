// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.ProtectedRegion (not WorldGuard's code): a cuboid between two corners, both inclusive.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

import java.util.Locale;

public class ProtectedRegion {
    private final String id;
    private final BlockVector3 min, max;

    /**
     * Any id is accepted and lowercased here, whereas WorldGuard rejects invalid region ids with
     * an IllegalArgumentException.
     */
    public ProtectedRegion(String id, BlockVector3 a, BlockVector3 b) {
        this.id = id.toLowerCase(Locale.ROOT);
        min = BlockVector3.at(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        max = BlockVector3.at(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    public String getId() { return id; }

    public boolean contains(BlockVector3 at) {
        return at.getX() >= min.getX() && at.getX() <= max.getX() && at.getY() >= min.getY() && at.getY() <= max.getY()
                && at.getZ() >= min.getZ() && at.getZ() <= max.getZ();
    }
}
