// Stand-in for the Paper API's org.bukkit.inventory.Inventory (not Paper's code): only the members TheBartender calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    int firstEmpty();

    InventoryHolder getHolder();
}
