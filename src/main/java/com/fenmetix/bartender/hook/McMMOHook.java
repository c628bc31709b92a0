/*
 * Resolves mcMMO's static ExperienceAPI.addRawXP once, when constructed, and for each brew awards
 * the recipe section's mcmmo-xp value as Alchemy XP. Construction throws if the method cannot be
 * found, so an existing instance always holds a resolved method.
 */
package com.fenmetix.bartender.hook;

import com.fenmetix.bartender.TheBartender;

import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Awards mcMMO Alchemy XP for brewing, through reflection on mcMMO's ExperienceAPI. */
public final class McMMOHook {
    private final TheBartender plugin;
    private final Method addRawXp;

    public McMMOHook(TheBartender plugin, Plugin mcmmo) throws ReflectiveOperationException {
        this.plugin = plugin;
        // The class is resolved through the mcMMO plugin's own class loader rather than through
        // this class's loader.
        addRawXp = Class.forName("com.gmail.nossr50.api.ExperienceAPI", true, mcmmo.getClass().getClassLoader())
                .getMethod("addRawXP", Player.class, String.class, float.class, String.class);
    }

    public void awardBrew(Player player, ConfigurationSection recipe) {
        // A null recipe section, a missing key or a value of zero or below awards nothing.
        int xp = recipe == null ? 0 : recipe.getInt("mcmmo-xp", 0);
        if (xp <= 0) return;
        try {
            // The int XP is widened to float to fit the reflected signature. A failure inside
            // mcMMO is logged instead of escaping the brew handling.
            addRawXp.invoke(null, player, "ALCHEMY", (float) xp, "UNKNOWN");
        } catch (ReflectiveOperationException | RuntimeException error) {
            plugin.getLogger().log(Level.WARNING, "Could not award mcMMO Alchemy XP to " + player.getName(), error);
        }
    }
}
