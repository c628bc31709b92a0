// Stand-in for the Paper API's org.bukkit.potion.PotionEffectType (not Paper's code): only the members TheBartender calls.
package org.bukkit.potion;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class PotionEffectType {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new HashMap<>();
    static {
        for (String name : ("speed slowness haste mining_fatigue strength instant_health instant_damage jump_boost nausea "
                + "regeneration resistance fire_resistance water_breathing invisibility blindness night_vision hunger weakness "
                + "poison wither health_boost absorption saturation glowing levitation luck unluck slow_falling conduit_power "
                + "dolphins_grace bad_omen hero_of_the_village darkness").split(" ")) {
            NamespacedKey key = NamespacedKey.minecraft(name);
            BY_KEY.put(key, new PotionEffectType(key));
        }
    }
    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) { this.key = key; }

    /**
     * A null key gives null in this stub, where Bukkit's getByKey rejects a null key with an
     * exception.
     */
    public static PotionEffectType getByKey(NamespacedKey key) { return BY_KEY.get(key); }

    public NamespacedKey getKey() { return key; }
}
