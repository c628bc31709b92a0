// Stand-in for BreweryX's com.dre.brewery.recipe.BRecipe (not BreweryX's code): only the members TheBartender and the BreweryX stand-in call.
package com.dre.brewery.recipe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class BRecipe {
    private static final List<BRecipe> RECIPES = new CopyOnWriteArrayList<>();
    private final String name;

    public BRecipe(String name) { this.name = name; }

    public static List<BRecipe> getAllRecipes() { return RECIPES; }

    public static BRecipe getMatching(String name) {
        for (BRecipe recipe : RECIPES) if (recipe.name.equalsIgnoreCase(name)) return recipe;
        return null;
    }

    public String getRecipeName() { return name; }

    /**
     * Returns a plain potion with only the name and one quality line, unlike BreweryX, whose brews
     * also store brew data.
     */
    public ItemStack create(int quality) {
        ItemStack brew = new ItemStack(Material.POTION);
        ItemMeta meta = brew.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(List.of("Quality " + quality + "/10"));
        brew.setItemMeta(meta);
        return brew;
    }
}
