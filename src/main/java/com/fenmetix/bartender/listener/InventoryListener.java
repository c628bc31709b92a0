/*
 * Cancels every click and drag in a menu whose holder is a BarMenuHolder. For the exit slot it
 * closes the menu, and for a drink slot it runs a purchase on the player's scheduler. A purchase
 * checks the tavern price, free inventory space and balance, then builds the item, either a plugin
 * drink or a BreweryX brew with any extra lore. It charges only after the item exists, then hands
 * the item over and reports.
 */
package com.fenmetix.bartender.listener;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.gameplay.DrinkItems;
import com.fenmetix.bartender.gui.BarMenuHolder;
import com.fenmetix.bartender.gui.DrinkMenuItem;
import com.fenmetix.bartender.hook.BreweryHook;
import com.fenmetix.bartender.util.DrinkManager;
import com.fenmetix.bartender.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Handles clicks in the drinks shop (BartenderGUI): exit and purchases. */
public final class InventoryListener implements Listener {
    private final TheBartender plugin;

    public InventoryListener(TheBartender plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof BarMenuHolder holder)) return;
        // The event is cancelled before any other check, so no click while the menu is open moves
        // items, including clicks in the player's own inventory.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots at or beyond the top inventory's size belong to the player's inventory, so
        // only slots in the menu act.
        if (!(event.getWhoClicked() instanceof Player player) || slot < 0 || slot >= top.getSize()) return;
        DrinkMenuItem drink = slot == holder.exitSlot() ? null : holder.drink(slot);
        // A slot that holds no drink and is not the exit does nothing.
        if (drink == null && slot != holder.exitSlot()) return;
        // The action runs later through the player's entity scheduler rather than inside the
        // event. With a null retired callback, nothing runs if the player is gone by then.
        player.getScheduler().run(plugin, task -> {
            // If the player closed the menu or opened another one before the task ran, the click
            // is dropped.
            if (player.getOpenInventory().getTopInventory() != top) return;
            if (drink == null) player.closeInventory(); else buy(player, drink);
        }, null);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof BarMenuHolder) event.setCancelled(true);
    }

    private void buy(Player player, DrinkMenuItem drink) {
        MessageUtil messages = plugin.getMessageUtil();
        double price = plugin.getTaverns().price(player, drink.getPrice());
        // The code treats a NaN price from the tavern manager as a refused purchase.
        if (Double.isNaN(price)) { messages.send(player, "purchaseFailed"); return; }
        // firstEmpty returns -1 when no slot is free. This is checked before any charge is made.
        if (player.getInventory().firstEmpty() < 0) { messages.send(player, "fullInventory"); return; }
        // Locale.ROOT keeps a dot as the decimal separator, so a price of 2.5 shows as "2.50".
        String shown = String.format(Locale.ROOT, "%.2f", price);
        String currency = plugin.getConfig().getString("settings.currency", "$");
        if (!DrinkManager.hasEnoughMoney(player, price)) {
            messages.send(player, "notEnoughMoney", "price", shown, "currency", currency);
            return;
        }
        ItemStack item;
        if (drink.getType() == DrinkMenuItem.Type.BARTENDER) {
            // An IllegalArgumentException from DrinkItems.create is reported as a failed purchase,
            // and nothing is charged.
            try { item = DrinkItems.create(plugin, drink.getId()); }
            catch (IllegalArgumentException removed) { messages.send(player, "purchaseFailed"); return; }
        } else {
            BreweryHook brewery = plugin.getBreweryHook();
            if (brewery == null || !brewery.isHooked()) { messages.send(player, "noBrewery"); return; }
            // A drink with no configured quality is brewed at the top quality, 10.
            item = brewery.createBrew(drink.getId(), drink.getQuality() == null ? 10 : drink.getQuality());
            if (item == null) { messages.send(player, "purchaseFailed"); return; }
            if (drink.getAdditionalLore() != null) {
                ItemMeta meta = item.getItemMeta();
                // Keeps any existing lore, or starts from an empty list, and appends the
                // configured extra lines after it.
                List<String> lore = new ArrayList<>(meta.hasLore() ? meta.getLore() : List.of());
                lore.addAll(drink.getAdditionalLore());
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        }
        // Charging is the last step that can fail, so an earlier failure never takes money. If the
        // charge itself fails, no item is given and no message is sent here.
        if (!DrinkManager.charge(player, price)) return;
        player.getInventory().addItem(item);
        messages.send(player, "purchaseSuccess", "drink", drink.getDisplayName(), "price", shown, "currency", currency);
    }
}
