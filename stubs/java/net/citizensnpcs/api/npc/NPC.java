// Stand-in for Citizens' net.citizensnpcs.api.npc.NPC (not Citizens' code): only the members TheBartender calls.
package net.citizensnpcs.api.npc;

import net.citizensnpcs.api.trait.Trait;
import org.bukkit.Location;

public interface NPC {
    int getId();

    String getName();

    void setName(String name);

    boolean spawn(Location location);

    Location getStoredLocation();

    void destroy();

    <T extends Trait> T getOrAddTrait(Class<T> trait);
}
