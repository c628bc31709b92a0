// Stand-in for the Paper API's org.bukkit.Sound (not Paper's code): only the sounds TheBartender plays.
package org.bukkit;

public enum Sound {
    BLOCK_CHEST_OPEN, BLOCK_BARREL_OPEN, UI_BUTTON_CLICK, ENTITY_GENERIC_DRINK, ENTITY_PLAYER_BURP,
    ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_VILLAGER_YES, ENTITY_VILLAGER_NO, BLOCK_BREWING_STAND_BREW, ENTITY_ITEM_PICKUP
}
