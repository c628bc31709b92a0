// Stand-in for the Paper API's org.bukkit.event.inventory.InventoryDragEvent (not Paper's code): only the members TheBartender calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view) { this.view = view; }

    public InventoryView getView() { return view; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
