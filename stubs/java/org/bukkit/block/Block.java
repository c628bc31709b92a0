// Stand-in for the Paper API's org.bukkit.block.Block (not Paper's code): only the members TheBartender calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();

    void setType(Material type);

    World getWorld();

    int getX();

    int getY();

    int getZ();
}
