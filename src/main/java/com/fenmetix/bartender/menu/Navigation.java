/*
 * Turns tavern and bartender-NPC management into menus: each button either opens another menu or
 * builds the argument array a chat command would use, hands it to the tavern manager or the
 * plugin's NPC command, then reopens the relevant menu so the result shows. Free-text values come
 * from Menus.ask, whose callback runs after the player types in chat. Buttons are added only when
 * the player holds the matching permission, and each id passed to Menus.open selects that menu's
 * config section. Tavern and NPC lists share a 45-per-page layout with controls in the bottom row.
 */
package com.fenmetix.bartender.menu;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.command.BarCommand;
import com.fenmetix.bartender.gameplay.TavernManager;
import com.fenmetix.bartender.gui.BartenderGUI;
import com.fenmetix.bartender.npc.BartenderNPCManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Builds the hub, tavern and NPC menus on top of the management commands. */
public final class Navigation {
    private final TheBartender plugin;

    public Navigation(TheBartender plugin) { this.plugin = plugin; }

    /**
     * Looked up on each call instead of stored.
     */
    private Menus m() { return plugin.getMenus(); }

    private String text(String key, String fallback) {
        // Reads messages.<key>, falling back when unset.
        return plugin.getConfig().getString("messages." + key, fallback);
    }

    private boolean allowed(Player p, String node) { return BarCommand.allowed(p, node); }

    public void home(Player player) {
        Map<Integer, Menus.Button> buttons = new HashMap<>();
        // Slots 10, 12, 14, 16 and 22 are the two rows Menus.homeSlot recentres, so a player
        // missing some permissions still sees a centred menu.
        if (allowed(player, "bartender.use")) buttons.put(10, m().button(Material.POTION, text("menuShop", "&6Bar Shop"), () -> BartenderGUI.open(player)));
        if (allowed(player, "bartender.brew")) buttons.put(12, m().button(Material.BREWING_STAND, text("menuBrew", "&6Mix a brew"), () -> plugin.getBrewing().command(player, new String[]{"brew"}), text("brewStand", "Look at a brewing stand.")));
        if (allowed(player, "bartender.tavern")) buttons.put(14, m().button(Material.OAK_SIGN, text("menuTaverns", "&6Taverns"), () -> taverns(player, 0)));
        if (allowed(player, "bartender.market")) buttons.put(16, m().button(Material.BARREL, text("menuMarket", "&6Player brew market"), () -> plugin.getMarket().open(player, 0)));
        // Either the general NPC permission or just the create permission shows the NPC entry.
        if (allowed(player, "bartender.npc") || allowed(player, "bartender.npc.create")) buttons.put(22, m().button(Material.PLAYER_HEAD, text("menuNpcs", "&6Bartender NPCs"), () -> npcs(player, 0)));
        m().open(player, "home", text("menuHub", "The Bartender"), 36, buttons);
    }

    public void taverns(Player player, int page) {
        if (!allowed(player, "bartender.tavern")) return;
        // Sorted so entries keep a stable position across pages.
        List<String> ids = plugin.getTaverns().ids().stream().sorted().toList();
        // The page is clamped to the last existing one: with 46 taverns (46-1)/45 = 1, so pages 0
        // and 1 exist and page 5 opens page 1; with none, only the controls appear on page 0.
        int current = Math.clamp(page, 0, Math.max(0, (ids.size() - 1) / 45));
        Map<Integer, Menus.Button> buttons = new HashMap<>();
        for (int i = current * 45; i < Math.min(ids.size(), (current + 1) * 45); i++) {
            String id = ids.get(i);
            // Every listed id is expected to resolve; otherwise orElseThrow throws
            // NoSuchElementException.
            TavernManager.Tavern t = plugin.getTaverns().named(id).orElseThrow();
            // i % 45 maps the page's entries to slots 0–44, leaving 45–53 for arrows, create and
            // main menu.
            buttons.put(i % 45, m().button(Material.OAK_SIGN, t.name(), () -> tavern(player, id), "&7" + t.type(), "&7" + (t.enabled() ? "Enabled" : "Disabled"), "&7" + t.pricing().type() + ": " + t.pricing().amount()));
        }
        if (current > 0) buttons.put(45, m().button(Material.ARROW, "&ePrevious", () -> taverns(player, current - 1)));
        // Next appears only when an entry exists beyond this page.
        if ((current + 1) * 45 < ids.size()) buttons.put(53, m().button(Material.ARROW, "&eNext", () -> taverns(player, current + 1)));
        // After creation the same page reopens so the new tavern shows.
        if (allowed(player, "bartender.tavern.admin")) buttons.put(49, m().button(Material.EMERALD, text("menuCreateTavern", "&aCreate tavern here"), () -> m().ask(player, text("menuTavernName", "Enter a unique tavern name (letters, numbers, underscores)."), name -> { plugin.getTaverns().command(player, new String[]{"tavern", "create", name}); taverns(player, current); })));
        buttons.put(48, m().button(Material.COMPASS, "&eMain menu", () -> home(player)));
        m().open(player, "taverns", text("menuTaverns", "Taverns"), 54, buttons);
    }

    private void action(Player player, String name, String action, String... values) {
        // Equivalent to tavern <name> <action> [values...]; the tavern menu then reopens with
        // refreshed values.
        List<String> args = new ArrayList<>(List.of("tavern", name, action));
        args.addAll(List.of(values));
        plugin.getTaverns().command(player, args.toArray(String[]::new));
        tavern(player, name);
    }

    public void tavern(Player player, String name) {
        if (!allowed(player, "bartender.tavern")) return;
        Optional<TavernManager.Tavern> optional = plugin.getTaverns().named(name);
        // A tavern that no longer exists, such as after deletion, sends the player to the first
        // list page.
        if (optional.isEmpty()) { taverns(player, 0); return; }
        TavernManager.Tavern t = optional.get();
        Map<Integer, Menus.Button> buttons = new HashMap<>();
        // Slot 4 shows the tavern's settings and does nothing when clicked.
        buttons.put(4, m().button(Material.OAK_SIGN, t.name(), () -> {}, "&7" + t.type(), "&7Pricing: " + t.pricing().type() + " " + t.pricing().amount(), "&7Reward XP: " + t.xp(), "&7Complete region: " + t.complete()));
        if (allowed(player, "bartender.tavern.admin")) {
            buttons.put(10, m().button(Material.WOODEN_AXE, "&eSet first corner here", () -> action(player, name, "pos1")));
            buttons.put(11, m().button(Material.STONE_AXE, "&eSet second corner here", () -> action(player, name, "pos2")));
            // The toggles read t as it was when the menu opened, so each sends the opposite of the
            // displayed value.
            buttons.put(12, m().button(Material.LIME_DYE, "&eType: " + t.type(), () -> action(player, name, "type", t.type().name().equals("POSITIVE") ? "negative" : "positive"), "&7Switching resets default recovery/loss/XP."));
            buttons.put(13, m().button(Material.LEVER, "&eEnabled: " + t.enabled(), () -> action(player, name, "enabled", String.valueOf(!t.enabled()))));
            buttons.put(14, m().button(Material.GOLD_INGOT, "&ePrice adjustment", () -> pricing(player, name)));
            buttons.put(15, m().button(Material.GOLD_NUGGET, "&eRandom money loss: " + t.moneyLossEnabled(), () -> action(player, name, "losses", String.valueOf(!t.moneyLossEnabled()))));
            buttons.put(16, m().button(Material.NAME_TAG, "&eDisplay name", () -> m().ask(player, "Enter the display name:", value -> action(player, name, "name", value))));
            String[] fields = {"recovery", "loss", "duration", "xp", "priority", "entry", "exit"};
            // The seven fields fill slots 19–25, each passing the typed value through unchanged.
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i];
                buttons.put(19 + i, m().button(Material.PAPER, "&eEdit " + field, () -> m().ask(player, "Enter " + field + " (entry/exit: 'none' clears):", value -> action(player, name, field, value))));
            }
            // Deletion goes through a confirm menu; cancelling returns to this tavern.
            buttons.put(31, m().button(Material.BARRIER, "&cDelete tavern", () -> confirm(player, "Delete " + name + "?", () -> { plugin.getTaverns().command(player, new String[]{"tavern", name, "delete"}); taverns(player, 0); }, () -> tavern(player, name))));
        }
        buttons.put(35, m().button(Material.ARROW, "&eBack", () -> taverns(player, 0)));
        m().open(player, "tavern", t.name(), 36, buttons);
    }

    private void pricing(Player player, String name) {
        Map<Integer, Menus.Button> buttons = new HashMap<>();
        // i = 0 gives fixed at slot 11, i = 1 percentage at slot 15; the type and typed amount
        // become the two pricing values.
        for (int i = 0; i < 2; i++) {
            String type = i == 0 ? "fixed" : "percentage";
            buttons.put(11 + i * 4, m().button(Material.GOLD_INGOT, "&e" + type, () -> m().ask(player, "Enter a signed amount (+ raises prices, - reduces them):", amount -> action(player, name, "pricing", type, amount))));
        }
        m().open(player, "pricing", "Tavern pricing", 27, buttons);
    }

    public void confirm(Player player, String title, Runnable yes, Runnable no) {
        // Confirm sits at slot 11 and Cancel at slot 15 in a three-row menu; the caller supplies
        // both actions.
        m().open(player, "confirm", title, 27, Map.of(11, m().button(Material.LIME_DYE, "&aConfirm", yes), 15, m().button(Material.RED_DYE, "&cCancel", no)));
    }

    public void npcs(Player player, int page) {
        BartenderNPCManager npc = plugin.getNpcManager();
        // Without an NPC manager a noCitizens message is sent instead of a menu.
        if (npc == null) { plugin.getMessageUtil().send(player, "noCitizens"); return; }
        List<Integer> ids = npc.ids().stream().sorted().toList();
        // Paged like taverns: 45 ids per page, clamped to the last existing page.
        int current = Math.clamp(page, 0, Math.max(0, (ids.size() - 1) / 45));
        Map<Integer, Menus.Button> buttons = new HashMap<>();
        for (int i = current * 45; i < Math.min(ids.size(), (current + 1) * 45); i++) {
            int id = ids.get(i);
            buttons.put(i % 45, m().button(Material.PLAYER_HEAD, "&6Bartender #" + id, () -> npc(player, id)));
        }
        // The typed name goes to the NPC command as create <name>, then the same page reopens.
        if (allowed(player, "bartender.npc.create")) buttons.put(49, m().button(Material.EMERALD, "&aCreate bartender here", () -> m().ask(player, "Enter the bartender's name:", name -> { plugin.npcCommand(player, plugin.getCommand("bar"), new String[]{"create", name}); npcs(player, current); })));
        if (current > 0) buttons.put(45, m().button(Material.ARROW, "&ePrevious", () -> npcs(player, current - 1)));
        if ((current + 1) * 45 < ids.size()) buttons.put(53, m().button(Material.ARROW, "&eNext", () -> npcs(player, current + 1)));
        buttons.put(48, m().button(Material.COMPASS, "&eMain menu", () -> home(player)));
        m().open(player, "npcs", "Bartender NPCs", 54, buttons);
    }

    private void npc(Player player, int id) {
        Map<Integer, Menus.Button> buttons = new HashMap<>();
        if (allowed(player, "bartender.npc.edit")) {
            String[] fields = {"name", "skin", "tavern"};
            // name, skin and tavern land at slots 10, 13 and 16; after an edit the first NPC list
            // page opens.
            for (int i = 0; i < 3; i++) {
                String field = fields[i];
                buttons.put(10 + i * 3, m().button(Material.NAME_TAG, "&eEdit " + field, () -> m().ask(player, "Enter " + field + ":", value -> { plugin.npcCommand(player, plugin.getCommand("bar"), new String[]{"edit", String.valueOf(id), field, value}); npcs(player, 0); })));
            }
        }
        // Removal is confirmed first; cancelling reopens this NPC's menu.
        if (allowed(player, "bartender.npc.remove")) buttons.put(22, m().button(Material.BARRIER, "&cRemove NPC", () -> confirm(player, "Remove #" + id + "?", () -> { plugin.npcCommand(player, plugin.getCommand("bar"), new String[]{"remove", String.valueOf(id)}); npcs(player, 0); }, () -> npc(player, id))));
        m().open(player, "npc", "Bartender #" + id, 27, buttons);
    }
}
