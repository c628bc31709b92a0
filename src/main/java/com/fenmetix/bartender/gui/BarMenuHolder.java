/*
 * Keeps a menu inventory together with a map from slot number to the drink shown there, so a click
 * on a slot can be resolved to its drink or checked against the exit slot.
 */
package com.fenmetix.bartender.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class BarMenuHolder implements InventoryHolder {
    private Inventory inventory;
    private final Map<Integer, DrinkMenuItem> drinks = new HashMap<>();
    private final int exitSlot;

    public BarMenuHolder(List<DrinkMenuItem> items, int exitSlot) {
        // If two items share a slot, the later item in the list replaces the earlier one.
        items.forEach(item -> drinks.put(item.getSlot(), item));
        this.exitSlot = exitSlot;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Returns null for any slot that has no drink, including the exit slot.
     */
    public DrinkMenuItem drink(int slot) {
        return drinks.get(slot);
    }

    public int exitSlot() {
        return exitSlot;
    }
}
