// Stand-in for the Paper API's org.bukkit.entity.LivingEntity (not Paper's code): only the members TheBartender calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    boolean isDead();

    double getHealth();

    void setHealth(double health);

    Location getEyeLocation();

    Block getTargetBlockExact(int maxDistance);

    boolean addPotionEffect(PotionEffect effect);

    PotionEffect getPotionEffect(PotionEffectType type);

    void removePotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();
}
