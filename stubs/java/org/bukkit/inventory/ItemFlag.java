// Stand-in for the Paper API's org.bukkit.inventory.ItemFlag (not Paper's code): only the members TheBartender calls.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_ADDITIONAL_TOOLTIP
}
