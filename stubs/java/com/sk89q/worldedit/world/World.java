// Stand-in for WorldEdit's com.sk89q.worldedit.world.World (not WorldEdit's code): a world known by its name.
package com.sk89q.worldedit.world;

public interface World {
    String getName();
}
