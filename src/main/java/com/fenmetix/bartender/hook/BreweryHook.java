/*
 * Resolves four methods of BreweryX's BRecipe class by name once, when constructed, and then calls
 * them reflectively to list recipe names and build brew items. If the class or any of the methods
 * cannot be found, the constructor logs a warning and leaves api null, and isHooked reports that.
 * The listing and brewing methods read api directly, so callers need isHooked to be true before
 * calling them.
 */
package com.fenmetix.bartender.hook;

import com.fenmetix.bartender.TheBartender;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.inventory.ItemStack;

/** BreweryX recipes through reflection, so the plugin needs no BreweryX at compile time. */
public final class BreweryHook {
    /**
     * The methods in all and matching are called statically with a null receiver, while name and
     * create are called on a recipe instance.
     */
    private record Api(Method all, Method name, Method matching, Method create) {}

    private final TheBartender plugin;
    private final Api api;

    public BreweryHook(TheBartender plugin) {
        this.plugin = plugin;
        Api found = null;
        try {
            Class<?> recipe = Class.forName("com.dre.brewery.recipe.BRecipe");
            found = new Api(recipe.getMethod("getAllRecipes"), recipe.getMethod("getRecipeName"),
                    recipe.getMethod("getMatching", String.class), recipe.getMethod("create", int.class));
        } catch (ReflectiveOperationException | LinkageError error) {
            plugin.getLogger().warning("BreweryX recipe API not found, BreweryX drinks are unavailable: " + error);
        }
        api = found;
    }

    public boolean isHooked() {
        return api != null;
    }

    public List<String> getAllRecipeNames() {
        List<String> names = new ArrayList<>();
        try {
            // The result of getAllRecipes is cast to Iterable. A failure partway through still
            // returns the names collected up to that point.
            for (Object recipe : (Iterable<?>) api.all().invoke(null)) names.add((String) api.name().invoke(recipe));
        } catch (ReflectiveOperationException error) {
            plugin.getLogger().log(Level.WARNING, "Could not list BreweryX recipes", error);
        }
        return names;
    }

    /** The brew of a BreweryX recipe at quality 1-10, or null when there is no such recipe. */
    public ItemStack createBrew(String recipeName, int quality) {
        try {
            Object recipe = api.matching().invoke(null, recipeName);
            // Quality is clamped into 1..10 before the call, e.g. 0 becomes 1 and 15 becomes 10. A
            // recipe name with no match returns null without calling create.
            return recipe == null ? null : (ItemStack) api.create().invoke(recipe, Math.clamp(quality, 1, 10));
        } catch (ReflectiveOperationException error) {
            plugin.getLogger().log(Level.WARNING, "Could not create BreweryX brew " + recipeName, error);
            return null;
        }
    }
}
