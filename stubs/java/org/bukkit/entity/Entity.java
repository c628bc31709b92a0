// Stand-in for the Paper API's org.bukkit.entity.Entity (not Paper's code): only the members TheBartender calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();
}
