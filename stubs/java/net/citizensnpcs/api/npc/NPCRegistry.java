// Stand-in for Citizens' net.citizensnpcs.api.npc.NPCRegistry (not Citizens' code): only the members TheBartender calls.
package net.citizensnpcs.api.npc;

import org.bukkit.entity.EntityType;

public interface NPCRegistry {
    NPC createNPC(EntityType type, String name);

    NPC getById(int id);
}
