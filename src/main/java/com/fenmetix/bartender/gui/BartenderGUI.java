/*
 * Builds a chest-style shop menu for one player from plugin config and opens it. open reads the
 * size and title, loads drink entries through DrinkMenuLoader and wraps them in a BarMenuHolder
 * that also records the exit slot. It then places the drink items, the exit button and an optional
 * filler, plays a sound and shows the inventory. Newer menus.shop keys take precedence, with older
 * keys as fallbacks. getColorFromConfig turns a drink's configured color name into a potion tint.
 */
package com.fenmetix.bartender.gui;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

/**
 * Stateless: all work happens in the static open call, which reads TheBartender.instance and its
 * config on every call.
 */
public class BartenderGUI {

    public static void open(Player player) {
        TheBartender plugin = TheBartender.instance;
        MessageUtil msg = plugin.getMessageUtil();

        // Size + title with legacy fallbacks
        int slots = Math.clamp(
                plugin.getConfig().getInt("menus.shop.size",
                        plugin.getConfig().getInt("settings.menuSlots", 54)) / 9, 1, 6) * 9;
        // The slot count above is the configured size divided by 9 (integer division), clamped to
        // 1..6 rows and multiplied by 9. For example, 50 gives 5 rows and 45 slots, 100 gives 54,
        // and 0 gives 9.
        String title = msg.color(
                plugin.getConfig().getString("menus.shop.title",
                        plugin.getConfig().getString("gui.bartenderTitle", "&0&lBar's Menu")));

        // Build drink list (includes price, sanity line, etc)
        List<DrinkMenuItem> menuDrinks = DrinkMenuLoader.loadAllDrinks(plugin.getConfig());
        // Create our holder with exit slot from new keys
        BarMenuHolder holder = new BarMenuHolder(menuDrinks,
                Math.clamp(
                plugin.getConfig().getInt("menus.shop.exit.slot",
                        plugin.getConfig().getInt("settings.exitSlot", 49)),
                0, slots - 1));

        // Create the GUI using the holder
        Inventory inv = Bukkit.createInventory(holder, slots, title);
        // The holder exists before the inventory because createInventory takes it, so the
        // inventory is attached afterwards. Its exit slot was clamped into 0..slots-1, so the
        // default 49 in a 45-slot menu becomes 44.
        holder.setInventory(inv);

        // Place all the drinks
        for (DrinkMenuItem drink : menuDrinks) {
            int slot = drink.getSlot();
            // Drinks whose slot lies outside this menu are dropped silently rather than causing an
            // error.
            if (slot < 0 || slot >= slots) {
                continue;
            }
            // The exit slot always wins over a drink configured for the same position.
            if (slot == holder.exitSlot()) {
                continue;
            }

            String displayName = msg.color(drink.getDisplayName());
            // The lore is copied so that replacing the last line does not change the list returned
            // by getLoreList.
            List<String> lore = new ArrayList<>(drink.getLoreList());

            // Replace the last lore line (the price line) with the player-specific effective price
            if (!lore.isEmpty()) {
                String currency = plugin.getConfig().getString("settings.currency", "$");
                String priceWord = plugin.getConfig().getString("keywords.price", "Price");
                // Assumes the last lore line is the price. With "Price", "$" and an effective
                // price of 3.5 from the tavern pricing, this yields "Price: &6$3.50". Locale.ROOT
                // keeps a dot as the decimal separator.
                String newLast = msg.color(
                        priceWord + ": &6"
                        + currency
                        + String.format(Locale.ROOT, "%.2f",
                                plugin.getTaverns().price(player, drink.getPrice()))
                );
                lore.set(lore.size() - 1, newLast);
            }

            ItemStack item;
            if (drink.getType() == DrinkMenuItem.Type.BARTENDER) {
                // Use potion color if available
                item = new ItemStack(Material.POTION);
                PotionMeta meta = (PotionMeta) item.getItemMeta();
                meta.setDisplayName(displayName);
                meta.setLore(lore);

                // Look up the drink's config section by id for its color
                ConfigurationSection bar = plugin.getConfig().getConfigurationSection("bar");
                // A missing bar section, a null id or an unknown id leaves the potion untinted.
                ConfigurationSection drinkCfg = (bar != null && drink.getId() != null) ? bar.getConfigurationSection(drink.getId()) : null;
                if (drinkCfg != null) {
                    Color color = getColorFromConfig(drinkCfg);
                    if (color != null) {
                        meta.setColor(color);
                    }
                }

                // Best-effort cosmetic flag (runtime may be older than API)
                try {
                    // valueOf throws if this runtime's ItemFlag has no such constant; the catch
                    // keeps the menu working without the flag.
                    meta.addItemFlags(ItemFlag.valueOf("HIDE_ADDITIONAL_TOOLTIP"));
                } catch (Throwable ignored) {
                }
                item.setItemMeta(meta);
            } else {
                // Drinks that are not of type BARTENDER are shown as honey bottles with no tint.
                item = new ItemStack(Material.HONEY_BOTTLE);
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName(displayName);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
            inv.setItem(slot, item);
        }

        // Exit button (new keys first, then legacy), still stored in holder
        int exitSlot = holder.exitSlot();
        // matchMaterial returns null for an unknown name, which falls back to IRON_DOOR below.
        Material exitMat = Material.matchMaterial(
                plugin.getConfig().getString("menus.shop.exit.material",
                        plugin.getConfig().getString("settings.exitMaterial", "IRON_DOOR")));
        ItemStack exit = new ItemStack(exitMat != null ? exitMat : Material.IRON_DOOR);
        ItemMeta meta = exit.getItemMeta();
        meta.setDisplayName(msg.color(
                plugin.getConfig().getString("menus.shop.exit.name",
                        plugin.getConfig().getString("gui.bartenderExit", "&c&lExit"))));
        exit.setItemMeta(meta);
        // Placed after the drinks; because drinks on this slot were skipped, nothing is
        // overwritten.
        inv.setItem(exitSlot, exit);

        // Fill empty slots with configured pane if enabled (new key first, then legacy)
        ConfigurationSection emptyMatSec = plugin.getConfig().getConfigurationSection("gui.emptyMaterial");
        // If a menus.shop.filler section exists, it replaces the legacy gui.emptyMaterial section
        // entirely. The enabled flag defaults to true when it is absent.
        if (plugin.getConfig().isConfigurationSection("menus.shop.filler")) {
            emptyMatSec = plugin.getConfig().getConfigurationSection("menus.shop.filler");
        }
        if (emptyMatSec != null && emptyMatSec.getBoolean("enabled", true)) {
            String emptyMatName = emptyMatSec.getString("material", "GRAY_STAINED_GLASS_PANE");
            Material emptyMat = Material.matchMaterial(emptyMatName);
            ItemStack empty = new ItemStack(emptyMat != null ? emptyMat : Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta emptyMeta = empty.getItemMeta();
            emptyMeta.setDisplayName(msg.color(emptyMatSec.getString("title", " ")));
            empty.setItemMeta(emptyMeta);
            // Only empty slots are filled, so the drinks and the exit button placed earlier stay
            // in place.
            for (int i = 0; i < slots; ++i) {
                if (inv.getItem(i) == null) {
                    inv.setItem(i, empty);
                }
            }
        }

        // Play menu open sound if enabled
        String soundName = plugin.getConfig().getString("sounds.menu_open", "BLOCK_CHEST_OPEN");
        try {
            // Sound.valueOf throws IllegalArgumentException for an unknown name, which the catch
            // swallows. Volume is 0.7 and pitch is 1.2.
            player.playSound(player.getLocation(), Sound.valueOf(soundName), 0.7f, 1.2f);
        } catch (Exception e) {
            // Invalid/unknown sound name; skip playing (no-op)
        }
        // The inventory is opened last so the player sees it fully populated.
        player.openInventory(inv);
    }

    // Helper to map a color name to Bukkit Color (case-insensitive, '&' characters are stripped)
    private static Color getColorFromConfig(ConfigurationSection drink) {
        String colorName = null;
        ConfigurationSection effects = drink.getConfigurationSection("effects");
        // effects.previewColor takes priority over the top-level color key. If neither is set, the
        // method returns null and no tint is applied.
        if (effects != null && effects.getString("previewColor") != null) {
            colorName = effects.getString("previewColor");
        } else if (drink.getString("color") != null) {
            colorName = drink.getString("color");
        }
        if (colorName == null) {
            return null;
        }
        // The name is lowercased and '&' is removed, so "&Red" matches "red". Any unrecognised
        // name falls through to white rather than null.
        switch (colorName.toLowerCase().replace("&", "")) {
            case "black":
                return Color.fromRGB(0x1B, 0x1B, 0x1B);
            case "gray":
                return Color.fromRGB(79, 79, 79);
            case "white":
                return Color.WHITE;
            case "teal":
                return Color.fromRGB(54, 117, 136);
            case "blue":
                return Color.BLUE;
            case "navy":
                return Color.fromRGB(0, 0, 128);
            case "purple":
                return Color.PURPLE;
            case "fuchsia":
                return Color.fromRGB(204, 0, 204);
            case "red":
                return Color.RED;
            case "maroon":
                return Color.fromRGB(128, 0, 0);
            case "silver":
                return Color.SILVER;
            case "orange":
                return Color.ORANGE;
            case "olive":
                return Color.fromRGB(128, 128, 0);
            case "yellow":
                return Color.YELLOW;
            case "lime":
                return Color.LIME;
            case "green":
                return Color.GREEN;
            case "aqua":
                return Color.AQUA;
            default:
                return Color.WHITE;
        }
    }
}
