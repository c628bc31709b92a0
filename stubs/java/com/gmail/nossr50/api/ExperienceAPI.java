// Stand-in for mcMMO's com.gmail.nossr50.api.ExperienceAPI (not mcMMO's code): raw XP kept per player and skill.
package com.gmail.nossr50.api;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class ExperienceAPI {
    private static final Map<String, Float> XP = new ConcurrentHashMap<>();

    private ExperienceAPI() {}

    public static void addRawXP(Player player, String skillType, float xp, String xpGainReason) {
        // This stub only adds up XP per key, while mcMMO also validates the skill and levels it.
        XP.merge(key(player, skillType), xp, Float::sum);
    }

    public static int getXP(Player player, String skillType) {
        return XP.getOrDefault(key(player, skillType), 0F).intValue();
    }

    private static String key(Player player, String skillType) {
        return player.getUniqueId() + "/" + skillType.toUpperCase(Locale.ROOT);
    }
}
