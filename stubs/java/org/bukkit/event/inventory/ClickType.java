// Stand-in for the Paper API's org.bukkit.event.inventory.ClickType (not Paper's code): only the clicks the console makes.
package org.bukkit.event.inventory;

public enum ClickType { LEFT, SHIFT_LEFT, RIGHT }
