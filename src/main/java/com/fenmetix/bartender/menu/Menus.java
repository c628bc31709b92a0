/*
 * Builds chest-style menus from slot-to-button maps and turns left or right clicks on those slots
 * into the buttons' actions. Server config can resize and retitle each menu and move, restyle or
 * hide each button. Each open menu's inventory is owned by a Holder that records the viewer and
 * the final slot-to-button layout; the click, drag and removePreview handlers recognise menus by
 * that holder type. It also collects one line of chat text per player: ask stores a callback with
 * a two-minute deadline in a concurrent map, and the async chat handler removes it and runs it on
 * the player's scheduler.
 */
package com.fenmetix.bartender.menu;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.gameplay.BrewPresentation;
import com.fenmetix.bartender.util.ColorFormat;
import com.fenmetix.bartender.util.DrinkManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** UUID-keyed graphical navigation and a thread-safe chat-answer manager. */
public final class Menus implements Listener {
    /** One clickable item together with the action it invokes. */
    public record Button(Material icon, String title, List<String> lore, Runnable action, ItemStack preview, String id) {}

    /**
     * expires is a System.nanoTime deadline, so it is compared with later nanoTime readings, not
     * wall-clock time.
     */
    private record Prompt(long expires, Consumer<String> answer) {}

    /**
     * Marks an inventory as a menu and keeps the layout that clicks are resolved against; buttons
     * is a private mutable copy, so open and removePreview can change it without touching the
     * caller's map.
     */
    private static final class Holder implements InventoryHolder {
        final UUID viewer;
        final Map<Integer, Button> buttons;
        /**
         * Set right after construction in open, because the inventory needs this holder before it
         * can be created.
         */
        Inventory inventory;

        Holder(UUID viewer, Map<Integer, Button> buttons) { this.viewer = viewer; this.buttons = new HashMap<>(buttons); }

        @Override
        public Inventory getInventory() { return inventory; }
    }

    private final TheBartender plugin;
    /**
     * Concurrent because answer runs on the async chat thread while ask and quit run elsewhere; a
     * player has at most one pending prompt, and a new ask replaces the old one.
     */
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    public Menus(TheBartender plugin) { this.plugin = plugin; }

    public Button button(Material icon, String title, Runnable action, String... lore) { return new Button(icon, title, List.of(lore), action, null, null); }

    /** Preserves an existing item's appearance while wrapping its click in a menu action. */
    public Button preview(ItemStack item, String title, Runnable action, String... lore) {
        return new Button(item.getType(), title, List.of(lore), action, item.clone(), null);
    }

    /** Tags a preview so removePreview can find it later. */
    public Button identifiedPreview(String id, ItemStack item, String title, Runnable action, String... lore) {
        return new Button(item.getType(), title, List.of(lore), action, item.clone(), id);
    }

    /** Removes every item with the given id from the currently open navigation inventory. */
    public void removePreview(Player player, String id) {
        // Acts only if the player's top inventory is a menu; matching entries leave the layout and
        // their slots are emptied in the same pass, so a later click there finds no button. With a
        // null id, every button created without an id matches.
        Inventory inventory = player.getOpenInventory().getTopInventory();
        if (inventory.getHolder() instanceof Holder holder) holder.buttons.entrySet().removeIf(entry -> {
            if (Objects.equals(entry.getValue().id(), id)) { holder.inventory.setItem(entry.getKey(), null); return true; }
            return false;
        });
    }

    public void open(Player player, String id, String title, int size, Map<Integer, Button> buttons) {
        String path = "menus." + id + ".";
        FileConfiguration config = plugin.getConfig();
        int configured = config.getInt(path + "size", size);
        // The configured size is rounded down to whole rows, held to 1–6 rows, and can only
        // enlarge the request: configured 20 on a 36-slot request gives 2 rows = 18, so 36 stays;
        // configured 60 gives 6 rows = 54.
        size = Math.max(size, Math.clamp(configured / 9, 1, 6) * 9);
        // Buttons stay visible unless the config explicitly sets enabled=false.
        Set<Integer> visible = new HashSet<>(buttons.keySet());
        visible.removeIf(slot -> !config.getBoolean(path + "buttons." + slot + ".enabled", true));
        String configuredTitle = config.getString(path + "title", title);
        // An unedited gold home title is shown in black instead.
        if (id.equals("home") && configuredTitle.equals("&6The Bartender")) configuredTitle = "&0The Bartender";
        // The holder starts empty and is filled as buttons are placed, so its map holds only
        // buttons that actually got a slot.
        Holder holder = new Holder(player.getUniqueId(), Map.of());
        holder.inventory = Bukkit.createInventory(holder, size, ColorFormat.color(configuredTitle.replace("{title}", title)));
        // TreeMap walks buttons in ascending original slot, so when two want the same slot the
        // lower original slot wins on every open.
        for (Map.Entry<Integer, Button> entry : new TreeMap<>(buttons).entrySet()) {
            int original = entry.getKey();
            Button button = entry.getValue();
            String item = path + "buttons." + original + ".";
            if (!config.getBoolean(item + "enabled", true)) continue;
            // Home buttons get centred default positions; a configured slot still overrides them.
            int defaultSlot = id.equals("home") ? homeSlot(original, visible) : original;
            int slot = config.getInt(item + "slot", defaultSlot);
            // A slot outside the inventory or already taken falls back to the button's own slot;
            // if that is taken too, the first free slot from 0 is used, and the button is dropped
            // when none is free.
            if (slot < 0 || slot >= size || holder.buttons.containsKey(slot)) slot = original;
            if (holder.buttons.containsKey(slot)) {
                slot = 0;
                while (slot < size && holder.buttons.containsKey(slot)) slot++;
                if (slot >= size) continue;
            }
            // Previews are cloned again so config changes to type, name and lore never reach the
            // stored preview item.
            ItemStack stack = button.preview() == null ? new ItemStack(button.icon()) : button.preview().clone();
            Material material = Material.matchMaterial(config.getString(item + "material", stack.getType().name()));
            // An unknown name, a material that is not an item, or air leaves the original type.
            if (material != null && material.isItem() && !material.isAir()) stack.setType(material);
            BrewPresentation.refresh(plugin, stack);
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(ColorFormat.color(config.getString(item + "name", button.title()).replace("{name}", button.title())));
            List<String> lore = new ArrayList<>();
            // A preview keeps its own lore with the button's or configured lore appended; plain
            // buttons show only the latter.
            if (button.preview() != null && meta.hasLore()) {
                lore.addAll(meta.getLore());
            }
            // A configured lore list, even an empty one, replaces the button's lore entirely.
            List<String> customLore = config.isList(item + "lore") ? config.getStringList(item + "lore") : button.lore();
            lore.addAll(customLore.stream().map(ColorFormat::color).toList());
            meta.setLore(lore);
            stack.setItemMeta(meta);
            holder.inventory.setItem(slot, stack);
            // Keyed by the final slot, which click looks up by raw slot.
            holder.buttons.put(slot, button);
        }
        player.openInventory(holder.inventory);
        // Menu ids starting with market use a barrel sound, all others a chest sound.
        playSound(player, id.startsWith("market") ? "barrel_open" : "menu_open", id.startsWith("market") ? "BLOCK_BARREL_OPEN" : "BLOCK_CHEST_OPEN");
    }

    // Centers the visible buttons of the 10/12/16 row around slot 13 and those of the 14/22 row around slot 22.
    static int homeSlot(int original, Set<Integer> visible) {
        // Row membership comes from the original slot, then only visible buttons count: with all
        // five visible, 10/12/16 move to 11/13/15 and 14/22 to 21/23, while a lone visible button
        // lands on 13 or 22. Slots outside both rows keep their position.
        List<Integer> row = (List.of(10, 12, 16).contains(original) ? List.of(10, 12, 16) : List.of(14, 22)).stream().filter(visible::contains).toList();
        int index = row.indexOf(original);
        if (index < 0) return original;
        boolean serviceRow = List.of(10, 12, 16).contains(original);
        int center = serviceRow ? 13 : 22;
        return switch (row.size()) {
            case 1 -> center;
            case 2 -> center - 1 + index * 2;
            default -> center - 2 + index * 2;
        };
    }

    private void playSound(Player player, String key, String fallback) {
        String configured = plugin.getConfig().getString("sounds." + key, fallback);
        // A blank value or NONE in any case under sounds.<key> silences that sound.
        if (!configured.isBlank() && !configured.equalsIgnoreCase("NONE")) DrinkManager.playSound(player, configured);
    }

    /** Takes the player's next chat message within two minutes as text input. */
    public void ask(Player player, String instruction, Consumer<String> answer) {
        // The menu is closed so the player can type in chat.
        player.closeInventory();
        prompts.put(player.getUniqueId(), new Prompt(System.nanoTime() + 120_000_000_000L, answer));
        player.sendMessage(plugin.getMessageUtil().prefix(instruction));
        plugin.getMessageUtil().send(player, "menuInputHint");
    }

    /**
     * LOWEST runs first, so the message is claimed and cancelled before other chat handlers act on
     * it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void answer(AsyncChatEvent event) {
        // Removed before the expiry check, so an expired prompt is discarded by the next message,
        // which then reaches chat normally.
        Prompt prompt = prompts.remove(event.getPlayer().getUniqueId());
        if (prompt == null || System.nanoTime() > prompt.expires()) return;
        event.setCancelled(true);
        String text = PlainTextComponentSerializer.plainText().serialize(event.message()).strip();
        // The callback opens menus and runs commands, so it moves from the async chat thread to
        // the player's scheduler; expiry is checked again there because time passes before the
        // task runs.
        event.getPlayer().getScheduler().run(plugin, task -> {
            if (System.nanoTime() > prompt.expires() || text.equalsIgnoreCase("cancel")) {
                plugin.getMessageUtil().send(event.getPlayer(), "menuCancelled");
                return;
            }
            // Answers over 120 characters never reach the callback; the prompt is already gone, so
            // the player must ask again.
            if (text.length() > 120) {
                plugin.getMessageUtil().send(event.getPlayer(), "menuInvalidInput");
                return;
            }
            // An IllegalArgumentException becomes an operationFailed message, using Invalid input
            // when it has no message; other exceptions propagate.
            try { prompt.answer().accept(text); }
            catch (IllegalArgumentException error) { plugin.getMessageUtil().send(event.getPlayer(), "operationFailed", "reason", Objects.toString(error.getMessage(), "Invalid input")); }
        }, null);
    }

    @EventHandler public void quit(PlayerQuitEvent event) { prompts.remove(event.getPlayer().getUniqueId()); }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof Holder holder)) return;
        // Every click is cancelled while a menu is on top, including clicks in the player's own
        // inventory, so no item moves in or out.
        event.setCancelled(true);
        // Only the player the menu was built for can trigger its buttons.
        if (!(event.getWhoClicked() instanceof Player player) || !player.getUniqueId().equals(holder.viewer)) return;
        if (event.getClick() != ClickType.LEFT && event.getClick() != ClickType.RIGHT) return;
        // Raw slots below the menu size address the menu; bottom-inventory raw slots start at the
        // size and hold no buttons.
        Button button = holder.buttons.get(event.getRawSlot());
        if (button == null) return;
        player.getScheduler().run(plugin, task -> {
            // When the task runs, the action fires only if the same menu is still open and the
            // slot still holds the same button, so one removed by removePreview in the meantime
            // does nothing.
            if (player.getOpenInventory().getTopInventory() == holder.inventory && holder.buttons.get(event.getRawSlot()) == button) {
                playSound(player, "menu_click", "UI_BUTTON_CLICK");
                button.action().run();
            }
        }, null);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void drag(InventoryDragEvent event) {
        // Drags are refused outright because they could spread items into menu slots.
        if (event.getView().getTopInventory().getHolder() instanceof Holder) event.setCancelled(true);
    }
}
