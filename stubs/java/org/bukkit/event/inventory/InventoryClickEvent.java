// Stand-in for the Paper API's org.bukkit.event.inventory.InventoryClickEvent (not Paper's code): only the members TheBartender calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) { this.view = view; this.rawSlot = rawSlot; this.click = click; }

    public InventoryView getView() { return view; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }

    public int getRawSlot() { return rawSlot; }

    public ClickType getClick() { return click; }

    /**
     * A raw slot below zero, as for a click outside the window, gives the top inventory here,
     * where Paper gives null.
     */
    public Inventory getClickedInventory() { return rawSlot < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory(); }

    // Raw slots past the top inventory are the player's storage: 9-35 first, then the hotbar 0-8.
    public int getSlot() {
        int top = view.getTopInventory().getSize(), bottom = rawSlot - top;
        return bottom < 0 ? rawSlot : bottom < 27 ? bottom + 9 : bottom - 27;
    }

    public ItemStack getCurrentItem() { return getClickedInventory().getItem(getSlot()); }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
