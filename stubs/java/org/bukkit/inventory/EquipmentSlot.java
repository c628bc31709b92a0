// Stand-in for the Paper API's org.bukkit.inventory.EquipmentSlot (not Paper's code): only the hands.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
