// Stand-in for the Paper API's org.bukkit.potion.PotionEffect (not Paper's code): only the members TheBartender calls.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;
    private final boolean ambient, particles;

    /**
     * Accepts a null type in this stub, where Bukkit's constructor rejects it with an exception.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this.type = type; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.particles = particles;
    }

    public PotionEffectType getType() { return type; }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    public boolean isAmbient() { return ambient; }

    public boolean hasParticles() { return particles; }
}
