// Stand-in for the Paper API's org.bukkit.World (not Paper's code): only the members TheBartender calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.Block;

public interface World {
    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
}
