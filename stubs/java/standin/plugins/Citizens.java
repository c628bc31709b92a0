// Stand-in for the Citizens plugin (not Citizens' code): an in-memory NPC registry (ids from 0, lost on restart) and
// the console word `npc-click <player> <id>`, which right-clicks an NPC.
package standin.plugins;

import java.util.HashMap;
import java.util.Map;

import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.api.trait.Trait;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import standin.Console;
import standin.StandinPlugin;

/**
 * createNPC fills the map that getById reads, so npc-click finds only NPCs created since start.
 */
public final class Citizens extends StandinPlugin implements NPCRegistry {
    private final Map<Integer, NPC> npcs = new HashMap<>();
    private int nextId;

    @Override
    public void onEnable() {
        Console.register("npc-click", args -> {
            NPC npc = getById(Integer.parseInt(args[1]));
            if (npc == null) Console.print("[console] Citizens NPCs: no NPC " + args[1]);
            else Bukkit.getPluginManager().callEvent(new NPCRightClickEvent(npc, Console.player(args[0])));
        });
    }

    @Override
    public NPC createNPC(EntityType type, String name) {
        NPC npc = new Npc(nextId++, name);
        npcs.put(npc.getId(), npc);
        return npc;
    }

    @Override
    public NPC getById(int id) { return npcs.get(id); }

    private final class Npc implements NPC {
        private final int id;
        private final Map<Class<?>, Trait> traits = new HashMap<>();
        private String name;
        private Location location;

        Npc(int id, String name) { this.id = id; this.name = name; }

        @Override public int getId() { return id; }
        @Override public String getName() { return name; }
        @Override public void setName(String name) { this.name = name; }
        /**
         * Stores the location and returns true without spawning an entity, unlike Citizens.
         */
        @Override public boolean spawn(Location location) { this.location = location; return true; }
        @Override public Location getStoredLocation() { return location; }
        @Override public void destroy() { npcs.remove(id); }

        @Override
        public <T extends Trait> T getOrAddTrait(Class<T> trait) {
            // Never links or attaches the trait to this NPC, as Citizens does.
            return trait.cast(traits.computeIfAbsent(trait, type -> {
                try { return trait.getDeclaredConstructor().newInstance(); }
                catch (ReflectiveOperationException error) { throw new IllegalArgumentException(error); }
            }));
        }
    }
}
