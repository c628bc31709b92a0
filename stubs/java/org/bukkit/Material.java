// Stand-in for the Paper API's org.bukkit.Material (not Paper's code): only the members TheBartender calls.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, GRASS_BLOCK, DIRT, OAK_PLANKS, OAK_LOG, GLASS, CHEST, BARREL, BREWING_STAND, CAULDRON, CRAFTING_TABLE,
    HOPPER, IRON_DOOR, OAK_SIGN, BARRIER, LEVER, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    POTION, GLASS_BOTTLE, HONEY_BOTTLE, MILK_BUCKET, WATER_BUCKET, BUCKET, ARROW, COMPASS, CLOCK, BOOK, PAPER, NAME_TAG,
    PLAYER_HEAD, EMERALD, DIAMOND, GOLD_INGOT, GOLD_NUGGET, IRON_INGOT, WOODEN_AXE, STONE_AXE, LIME_DYE, RED_DYE,
    WHEAT, SUGAR, SUGAR_CANE, APPLE, GOLDEN_APPLE, POTATO, CARROT, SWEET_BERRIES, GLOW_BERRIES, MELON_SLICE, HONEYCOMB,
    COCOA_BEANS, NETHER_WART, GLOWSTONE_DUST, REDSTONE, SPIDER_EYE, FERMENTED_SPIDER_EYE, BLAZE_POWDER, MAGMA_CREAM,
    GHAST_TEAR, PUFFERFISH, RABBIT_FOOT, PHANTOM_MEMBRANE, KELP, DRIED_KELP, BREAD, EGG, SNOWBALL, ICE, COAL, CHARCOAL,
    OAK_SAPLING, WHEAT_SEEDS, PUMPKIN, MELON, HAY_BLOCK, HOPPER_MINECART, EXPERIENCE_BOTTLE, BEEF, COOKED_BEEF;

    public boolean isAir() { return this == AIR; }

    public boolean isItem() { return this != AIR; }

    public static Material matchMaterial(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        // Bukkit's version also turns spaces into underscores and drops other non-word characters;
        // this one does neither, so "oak planks" gives null here.
        try { return valueOf(n.startsWith("MINECRAFT:") ? n.substring(10) : n); } catch (IllegalArgumentException e) { return null; }
    }
}
