/*
 * Updates tooltips of brew items. `refresh` reads the `ready_at` timestamp from the item's
 * persistent data, swaps the old maturity lore line for a "ready" or "ready in" message, and
 * stores the new line's index so the next refresh can find it. `remaining` formats the countdown.
 */
package com.fenmetix.bartender.gameplay;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.util.ColorFormat;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class BrewPresentation {
    private BrewPresentation() {
    }

    /**
     * Rounds up at each step: milliseconds to whole seconds (at least 1), then to the largest
     * fitting unit. For example, 90,500 ms gives 91 s, then (91+59)/60 = 2, so "2 minutes". Zero
     * or negative input gives "1 second".
     */
    public static String remaining(long millis) {
        long seconds = Math.max(1, (millis + 999) / 1000);
        final long amount; final String unit;
        if (seconds >= 86_400) {
            amount = (seconds + 86_399) / 86_400; unit = "day";
        } else if (seconds >= 3_600) {
            amount = (seconds + 3_599) / 3_600; unit = "hour";
        } else if (seconds >= 60) {
            amount = (seconds + 59) / 60; unit = "minute";
        } else {
            amount = seconds; unit = "second";
        }
        return amount + " " + unit + (amount == 1 ? "" : "s");
    }

    public static void refresh(TheBartender plugin, ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        // Applies only to potion items, and the option is on by default.
        if (plugin.getConfig().getBoolean("menus.hide-potion-tooltip", true) && meta instanceof PotionMeta) {
            meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        }
        PersistentDataContainer data = meta.getPersistentDataContainer();
        Long ready = data.get(new NamespacedKey(plugin, "ready_at"), PersistentDataType.LONG);
        if (ready != null) {
            List<String> lore = new ArrayList<>(meta.hasLore() ? meta.getLore() : List.of());
            NamespacedKey key = new NamespacedKey(plugin, "maturity_lore_index");
            Integer index = data.get(key, PersistentDataType.INTEGER);
            // A valid stored index removes exactly that line. Otherwise, any line containing the
            // ISO-8601 text of `ready_at` is removed.
            if (index != null && index >= 0 && index < lore.size()) lore.remove((int) index);
            else lore.removeIf(line -> line.contains(Instant.ofEpochMilli(ready).toString()));
            long left = ready - System.currentTimeMillis();
            // The index is stored before the append, so it equals the position the new line will
            // take.
            data.set(key, PersistentDataType.INTEGER, lore.size());
            lore.add(ColorFormat.color(left <= 0 ? plugin.getConfig().getString("messages.brewMatured", "&aReady to drink")
                    : plugin.getConfig().getString("messages.brewMaturesIn", "&7Ready in {time}").replace("{time}", remaining(left))));
            meta.setLore(lore);
        }
        // Writing the meta back is needed because `getItemMeta` returns a copy. This also saves
        // the tooltip flag on items that have no `ready_at`.
        item.setItemMeta(meta);
    }
}
