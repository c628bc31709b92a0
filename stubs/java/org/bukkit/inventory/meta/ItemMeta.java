// Stand-in for the Paper API's org.bukkit.inventory.meta.ItemMeta (not Paper's code): only the members TheBartender calls.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    void addItemFlags(ItemFlag... flags);

    void setCustomModelData(Integer data);

    PersistentDataContainer getPersistentDataContainer();
}
