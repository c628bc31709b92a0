// Stand-in for Citizens' net.citizensnpcs.api.CitizensAPI (not Citizens' code): the registry of the enabled stand-in Citizens plugin.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;
import org.bukkit.Bukkit;

public final class CitizensAPI {
    private CitizensAPI() {}

    public static NPCRegistry getNPCRegistry() { return (NPCRegistry) Bukkit.getPluginManager().getPlugin("Citizens"); }
}
