// Stand-in for the Paper API's org.bukkit.inventory.PlayerInventory (not Paper's code): the 36 storage slots and the main hand.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
