/*
 * Carries one drink's menu data, fixed at construction: its config key, colored name and lore,
 * menu slot, price and kind. Bartender drinks use the sanity reduction, while BreweryX drinks may
 * instead carry a quality and an extra lore list, which the loader leaves null for bartender
 * drinks.
 */
package com.fenmetix.bartender.gui;

import java.util.List;

public class DrinkMenuItem {

    public enum Type {
        BARTENDER, BREWERYX
    }

    private final String id; // The key from config
    private final String displayName;
    private final List<String> loreList;
    private final int slot;
    private final double price;
    private final Type type;
    /**
     * The loader fills this from an integer config value for bartender drinks and passes 0 for
     * BreweryX drinks.
     */
    private final double sanityReduce;
    /**
     * Null when the brew's config has no quality key.
     */
    private final Integer quality; // Only for BreweryX
    /**
     * Filled only when the brew's config lore is a list; a single lore string goes into loreList
     * instead, and then this stays null.
     */
    private final List<String> additionalLore; // Only for BreweryX

    public DrinkMenuItem(String id, String displayName, List<String> loreList, int slot, double price, Type type, double sanityReduce, Integer quality, List<String> additionalLore) {
        this.id = id;
        this.displayName = displayName;
        this.loreList = loreList;
        this.slot = slot;
        this.price = price;
        this.type = type;
        this.sanityReduce = sanityReduce;
        this.quality = quality;
        this.additionalLore = additionalLore;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getLoreList() {
        return loreList;
    }

    public int getSlot() {
        return slot;
    }

    public double getPrice() {
        return price;
    }

    public Type getType() {
        return type;
    }

    public double getSanityReduce() {
        return sanityReduce;
    }

    public Integer getQuality() {
        return quality;
    }

    public List<String> getAdditionalLore() {
        return additionalLore;
    }
}
