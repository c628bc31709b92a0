// Stand-in for the Paper API's org.bukkit.inventory.InventoryHolder (not Paper's code).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
