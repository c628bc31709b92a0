// Stand-in for the Paper API's org.bukkit.inventory.InventoryView (not Paper's code): only the members TheBartender calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();
}
