// Stand-in for the Paper API's org.bukkit.inventory.meta.PotionMeta (not Paper's code): only the members TheBartender calls.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface PotionMeta extends ItemMeta {
    void setColor(Color color);
}
