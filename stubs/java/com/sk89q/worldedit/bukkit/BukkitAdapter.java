// Stand-in for WorldEdit's com.sk89q.worldedit.bukkit.BukkitAdapter (not WorldEdit's code): only the members TheBartender calls.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static World adapt(org.bukkit.World world) { return world::getName; }
}
