// Stand-in for the Paper API's org.bukkit.Registry (not Paper's code): only the members TheBartender calls.
package org.bukkit;

import org.bukkit.potion.PotionEffectType;

public interface Registry<T> {
    Registry<PotionEffectType> EFFECT = PotionEffectType::getByKey;

    T get(NamespacedKey key);
}
