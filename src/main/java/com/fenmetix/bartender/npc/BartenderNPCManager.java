/*
 * Keeps an in-memory map from Citizens NPC id to the id of the tavern that NPC serves, loaded from
 * npcs.yml at start. Right-clicking an NPC in the map opens the bar GUI. The npc command creates,
 * lists, edits and removes bartenders. Every change goes through change, which updates the map and
 * hands a sorted snapshot of the whole file to a single daemon writer thread. close lets queued
 * writes finish at shutdown.
 */
package com.fenmetix.bartender.npc;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.command.BarCommand;
import com.fenmetix.bartender.config.ConfigManager;
import com.fenmetix.bartender.gameplay.TavernManager;
import com.fenmetix.bartender.gui.BartenderGUI;
import com.fenmetix.bartender.util.MessageUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Citizens NPCs that open the bar shop; npcs.yml keeps their ids with the tavern each one serves ("" for none). */
public final class BartenderNPCManager implements Listener {
    private final TheBartender plugin;
    private final Path file;
    /**
     * change writes to this map under its lock, while click and ids read it without the lock, so a
     * concurrent map is used.
     */
    private final Map<Integer, String> bartenders = new ConcurrentHashMap<>();
    /**
     * A single worker runs the saves one after another in the order they were queued. As a daemon
     * thread, it does not keep the JVM alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TheBartender-NPCs"); t.setDaemon(true); return t;
    });

    public BartenderNPCManager(TheBartender plugin) throws Exception {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve("npcs.yml");
        ConfigurationSection root = Files.exists(file) ? ConfigManager.read(file).getConfigurationSection("npcs") : null;
        // Every key under npcs must parse as an integer; otherwise the constructor throws
        // NumberFormatException. A missing value is read as "", meaning no tavern.
        if (root != null) for (String id : root.getKeys(false)) bartenders.put(Integer.parseInt(id), root.getString(id, ""));
    }

    public Set<Integer> ids() { return bartenders.keySet(); }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageUtil messages = plugin.getMessageUtil();
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // BarCommand has already checked the sub-command's permission
        if (!Set.of("create", "edit", "remove", "list").contains(sub) || sub.equals("edit") && args.length < 4) { messages.send(sender, "npcUsage"); return true; }
        if (sub.equals("list")) {
            // The TreeMap copy lists the bartenders in ascending id order.
            Map<Integer, String> sorted = new TreeMap<>(bartenders);
            messages.send(sender, "npcList", "count", String.valueOf(sorted.size()));
            sorted.forEach((id, tavern) -> {
                // An id that Citizens no longer knows is listed with "-" for its name and
                // location.
                NPC npc = CitizensAPI.getNPCRegistry().getById(id); Location at = npc == null ? null : npc.getStoredLocation();
                messages.send(sender, "npcListEntry", "id", String.valueOf(id), "name", npc == null ? "-" : npc.getName(),
                        "location", at == null ? "-" : at.getWorld().getName() + " " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ(),
                        "tavern", tavern.isEmpty() ? "none" : tavern);
            });
            return true;
        }
        if (sub.equals("create")) {
            if (!(sender instanceof Player player)) { messages.send(sender, "playersOnly"); return true; }
            // The NPC's name is built from the remaining arguments joined by spaces, so "create
            // Old Tom" gives "Old Tom". With no name, it is "Bartender".
            NPC npc = CitizensAPI.getNPCRegistry().createNPC(EntityType.PLAYER, args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Bartender");
            npc.spawn(player.getLocation());
            // A new bartender starts out serving no tavern, stored as "".
            change(sender, npc.getId(), "");
            messages.send(sender, "npcCreated", "id", String.valueOf(npc.getId()));
            return true;
        }
        Integer id;
        if (args.length > 1) {
            // A non-numeric id shows the usage message. An id not in the map is refused even if
            // Citizens has an NPC with that id.
            try { id = Integer.valueOf(args[1]); } catch (NumberFormatException e) { messages.send(sender, "npcUsage"); return true; }
            if (!bartenders.containsKey(id)) { messages.send(sender, "npcMissing", "id", args[1]); return true; }
        } else if (sender instanceof Player player) {
            // Without an id, remove the bartender nearest to the player within 5 blocks
            Location here = player.getLocation(); id = null; double best = 5;
            for (int key : bartenders.keySet()) {
                NPC npc = CitizensAPI.getNPCRegistry().getById(key); Location at = npc == null ? null : npc.getStoredLocation();
                // The bound shrinks to the best distance found so far, so the nearest NPC wins and
                // an earlier NPC keeps its place on a tie. For example, NPCs at 4 and 2 blocks
                // give the one at 2, and an NPC 6 blocks away or in another world is never chosen.
                if (at != null && at.getWorld().equals(here.getWorld()) && at.distance(here) <= best) { id = key; best = at.distance(here); }
            }
            if (id == null) { messages.send(sender, "npcNone"); return true; }
        } else { messages.send(sender, "playersOnly"); return true; }
        NPC npc = CitizensAPI.getNPCRegistry().getById(id);
        if (sub.equals("remove")) {
            // An id Citizens no longer knows is still dropped from npcs.yml
            if (npc != null) npc.destroy();
            change(sender, id, null);
            messages.send(sender, "npcRemoved", "id", String.valueOf(id));
            return true;
        }
        // Unlike remove, an edit needs an NPC that Citizens still has.
        if (npc == null) { messages.send(sender, "npcMissing", "id", String.valueOf(id)); return true; }
        // The value is the arguments from index 3 onward joined by spaces, e.g. "edit 7 name Old
        // Tom" sets "Old Tom".
        String value = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        switch (args[2].toLowerCase(Locale.ROOT)) {
            case "name" -> npc.setName(value);
            case "skin" -> npc.getOrAddTrait(SkinTrait.class).setSkinName(value);
            case "tavern" -> {
                // "none", in any case, clears the tavern. Any other value is looked up by tavern
                // name and stored by the tavern's id. An unknown name stops here without changing
                // anything.
                String tavern = value.equalsIgnoreCase("none") ? "" : plugin.getTaverns().named(value).map(TavernManager.Tavern::id).orElse(null);
                if (tavern == null) { messages.send(sender, "tavernMissing", "id", value); return true; }
                change(sender, id, tavern);
            }
            // Returning here skips the npcEdited message for an unknown field.
            default -> { messages.send(sender, "npcUsage"); return true; }
        }
        messages.send(sender, "npcEdited", "id", String.valueOf(id));
        return true;
    }

    @EventHandler
    public void click(NPCRightClickEvent event) {
        // Citizens NPCs that are not in the map are ignored.
        if (!bartenders.containsKey(event.getNPC().getId())) return;
        Player player = event.getClicker();
        if (BarCommand.allowed(player, "bartender.use")) BartenderGUI.open(player);
        else plugin.getMessageUtil().send(player, "noPermission");
    }

    // Records (tavern != null) or forgets one bartender and queues the whole file; the lock keeps writes in edit order
    private synchronized void change(CommandSender sender, int id, String tavern) {
        // Because the snapshot is built under the lock, each queued write carries the state just
        // after its own edit, and a later write never holds older data.
        if (tavern == null) bartenders.remove(id); else bartenders.put(id, tavern);
        YamlConfiguration yaml = new YamlConfiguration(); yaml.createSection("npcs");
        new TreeMap<>(bartenders).forEach((key, value) -> yaml.set("npcs." + key, value));
        writer.execute(() -> {
            try { ConfigManager.write(file, yaml); }
            catch (Exception e) { plugin.getLogger().log(Level.SEVERE, "NPC save failed", e); plugin.reply(sender, "operationFailed", "reason", "NPC save failed; check console"); }
        });
    }

    public void close() {
        writer.shutdown();
        // Waits up to 15 seconds for queued saves and logs if they have not finished by then. An
        // interrupt during the wait restores the thread's interrupt flag.
        try { if (!writer.awaitTermination(15, TimeUnit.SECONDS)) plugin.getLogger().severe("NPC save pending at shutdown"); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
