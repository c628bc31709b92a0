// The stand-in server's inventories: a holder, a title and slots; the player's 36 storage slots; the open view.
package standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class Slots implements Inventory {
    record View(Inventory getTopInventory, Person getPlayer) implements InventoryView {
        @Override public Inventory getBottomInventory() { return getPlayer.getInventory(); }

        @Override public String getTitle() { return ((Slots) getTopInventory).title; }
    }

    static final class Pockets extends Slots implements PlayerInventory {
        private int held;

        /**
         * Only the 36 storage slots exist; Bukkit's player inventory also holds armour and
         * off-hand slots, giving a size of 41, and its getContents includes them.
         */
        Pockets(Person owner) { super(36, owner, "Inventory"); }

        @Override public ItemStack[] getStorageContents() { return getContents(); }

        @Override public void setStorageContents(ItemStack[] items) { for (int i = 0; i < getSize(); i++) setItem(i, items[i]); }

        @Override public ItemStack getItemInMainHand() { ItemStack item = getItem(held); return item == null ? new ItemStack(Material.AIR, 0) : item; }

        @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }

        @Override public int getHeldItemSlot() { return held; }

        @Override public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
            held = slot;
        }
    }

    private final ItemStack[] items;
    private final InventoryHolder holder;
    final String title;

    Slots(int size, InventoryHolder holder, String title) { items = new ItemStack[size]; this.holder = holder; this.title = title; }

    @Override public int getSize() { return items.length; }

    // The stack itself, as on a server: changing it changes the slot.
    @Override public ItemStack getItem(int index) {
        ItemStack item = items[index];
        return item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    @Override public void setItem(int index, ItemStack item) { items[index] = item == null || item.getType().isAir() ? null : item.clone(); }

    @Override public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) contents[i] = getItem(i);
        return contents;
    }

    // Fills similar stacks up to their maximum, then empty slots; returns what did not fit by argument index.
    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int k = 0; k < add.length; k++) {
            int amount = add[k].getAmount(), max = add[k].getMaxStackSize();
            for (int i = 0; i < items.length && amount > 0; i++) {
                ItemStack item = getItem(i);
                if (item != null && item.isSimilar(add[k]) && item.getAmount() < max) {
                    int move = Math.min(amount, max - item.getAmount());
                    item.setAmount(item.getAmount() + move);
                    amount -= move;
                }
            }
            for (int i = 0; i < items.length && amount > 0; i++) {
                if (getItem(i) != null) continue;
                ItemStack item = add[k].clone();
                item.setAmount(Math.min(amount, max));
                items[i] = item;
                amount -= item.getAmount();
            }
            if (amount > 0) { ItemStack item = add[k].clone(); item.setAmount(amount); left.put(k, item); }
        }
        return left;
    }

    @Override public int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (getItem(i) == null) return i;
        return -1;
    }

    @Override public InventoryHolder getHolder() { return holder; }
}
