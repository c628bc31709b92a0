/*
 * Turns a sanity value into a stage read from sanity.yml and drives its consequences: stage-change
 * messages, timed potion effects, vomit particles and death. Parsed settings live in one volatile
 * record that a reload replaces whole. Four per-player maps track the active threshold, the
 * effects this code applied, and when effects and vomiting may next recur. applySanityEffects is
 * the repeated entry point, forget drops one player and clear resets everything.
 */
package com.fenmetix.bartender.util;

import com.fenmetix.bartender.TheBartender;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Loads sanity stages from sanity.yml and applies their effects, messages and death behavior.
 */
public final class SanityEffectsUtil {
    /**
     * threshold is the highest sanity the stage covers, interval is the effect refresh period in
     * milliseconds, and kill makes reaching the stage fatal.
     */
    private record Stage(int threshold, String name, String message, List<PotionEffect> effects,
                         boolean kill, long interval) {}
    private record Settings(NavigableMap<Integer, Stage> stages, String healthy, boolean vomit,
                            int vomitThreshold, long vomitInterval, int particles) {}

    private static volatile Settings settings = new Settings(Collections.emptyNavigableMap(),
        "Clear-headed", false, 20, 30_000L, 8);
    /**
     * Effects applied per player for the current stage, kept so they can be taken off again when
     * the stage changes.
     */
    private static final Map<UUID, Map<PotionEffectType, PotionEffect>> ownedEffects = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> activeStages = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> nextEffect = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> nextVomit = new ConcurrentHashMap<>();

    public static void reload(TheBartender plugin) { prepareReload(plugin).run(); }

    /** Parses sanity.yml without changing state; the returned action installs the new settings. */
    public static Runnable prepareReload(TheBartender plugin) {
        YamlConfiguration config = new YamlConfiguration();
        // Any load or YAML error becomes an IllegalArgumentException, so a bad file fails before
        // the running settings are touched.
        try { config.load(new File(plugin.getDataFolder(), "sanity.yml")); }
        catch (Exception e) { throw new IllegalArgumentException("Invalid sanity.yml", e); }
        TreeMap<Integer, Stage> loaded = new TreeMap<>();
        ConfigurationSection section = config.getConfigurationSection("thresholds");
        if (section != null) for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) throw new IllegalArgumentException("Invalid sanity stage " + key);
            List<PotionEffect> effects = new ArrayList<>();
            boolean kill = false;
            for (String value : entry.getStringList("effects")) {
                if (value.equalsIgnoreCase("KILL")) kill = true; else effects.add(parseEffect(value));
            }
            int threshold = Integer.parseInt(key);
            if (threshold < 0) throw new IllegalArgumentException("Negative sanity threshold");
            loaded.put(threshold, new Stage(threshold, entry.getString("name", "Stage " + threshold),
                entry.getString("message", ""), List.copyOf(effects), kill,
                1000L * Math.clamp(entry.getLong("interval-seconds", 30), 2, 86_400)));
        }
        Settings next = new Settings(Collections.unmodifiableNavigableMap(loaded),
            config.getString("healthy-name", "Clear-headed"), config.getBoolean("vomit.enabled", true),
            Math.max(0, config.getInt("vomit.max-sanity", 25)),
            1000L * Math.clamp(config.getLong("vomit.cooldown-seconds", 30), 5, 86_400),
            Math.clamp(config.getInt("vomit.particles", 12), 1, 32));
        // The stage and timer maps are cleared so each player's next update counts as a stage
        // change; ownedEffects is kept so effects from old stages can still be removed at that
        // point.
        return () -> { settings = next; activeStages.clear(); nextEffect.clear(); nextVomit.clear(); };
    }

    /** Parses EFFECT:seconds[:amplifier], accepting legacy effect names. */
    public static PotionEffect parseEffect(String value) {
        String[] parts = value.split(":");
        // For example slow:10:1 becomes slowness for 200 ticks at amplifier 1; a non-numeric part
        // throws NumberFormatException, itself an IllegalArgumentException.
        if (parts.length < 2 || parts.length > 3) throw new IllegalArgumentException("Expected EFFECT:seconds[:amplifier]: " + value);
        String name = parts[0].toLowerCase(Locale.ROOT);
        name = switch (name) {
            case "confusion" -> "nausea";
            case "slow" -> "slowness";
            case "slow_digging" -> "mining_fatigue";
            case "fast_digging" -> "haste";
            case "increase_damage" -> "strength";
            case "heal" -> "instant_health";
            case "harm" -> "instant_damage";
            case "jump" -> "jump_boost";
            default -> name;
        };
        PotionEffectType type = Registry.EFFECT.get(NamespacedKey.minecraft(name));
        int seconds = Integer.parseInt(parts[1]), amp = parts.length == 3 ? Integer.parseInt(parts[2]) : 0;
        if (type == null || seconds < 1 || seconds > 86_400 || amp < 0 || amp > 255) {
            throw new IllegalArgumentException("Invalid potion effect: " + value);
        }
        return new PotionEffect(type, seconds * 20, amp, true, true);
    }

    public static String stageName(int sanity) {
        // ceilingEntry picks the stage with the smallest threshold at or above sanity: with
        // thresholds 10 and 30, sanity 25 falls in the 30 stage and sanity 31 gets the healthy
        // name.
        Map.Entry<Integer, Stage> stage = settings.stages().ceilingEntry(sanity);
        return stage == null ? settings.healthy() : stage.getValue().name();
    }

    public static void applySanityEffects(Player player, TheBartender plugin, int sanity) {
        if (player.isDead()) return;
        // One settings snapshot serves the whole call so a concurrent reload cannot mix old and
        // new values.
        Settings current = settings;
        Map.Entry<Integer, Stage> entry = current.stages().ceilingEntry(sanity);
        Stage stage = entry == null ? null : entry.getValue();
        // Integer.MAX_VALUE marks no stage, so moving into or out of the healthy range counts as a
        // change.
        int threshold = stage == null ? Integer.MAX_VALUE : stage.threshold();
        // Death follows at or below zero when sanity.lethalAtZero is set, or whenever the matched
        // stage lists KILL.
        if (sanity <= 0 && plugin.getConfig().getBoolean("sanity.lethalAtZero", false) || (stage != null && stage.kill())) {
            handleDeath(player, plugin);
            return;
        }
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Integer old = activeStages.put(id, threshold);
        boolean changed = old == null || old != threshold;
        if (changed) {
            Map<PotionEffectType, PotionEffect> previous = ownedEffects.remove(id);
            if (previous != null) previous.forEach((type, applied) -> {
                // Remove only an unchanged Bartender-owned effect. Users/plugins may have applied
                // their own effect of the same type in the meantime.
                PotionEffect effect = player.getPotionEffect(type);
                if (effect != null && effect.getAmplifier() == applied.getAmplifier()
                        && effect.getDuration() <= applied.getDuration() && effect.isAmbient() == applied.isAmbient()) {
                    player.removePotionEffect(type);
                }
            });
            plugin.getPlayerDataManager().setLastSanityThreshold(id, stage == null ? null : threshold);
            if (stage != null && !stage.message().isBlank()) {
                player.sendMessage(plugin.getMessageUtil().prefix(stage.message()));
            }
        }
        // Effects are reapplied on a stage change or once the stage interval has passed since the
        // last application.
        if (stage != null && (changed || now >= nextEffect.getOrDefault(id, 0L))) {
            Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
            double multiplier = plugin.getTaverns().effectMultiplier(player);
            // Durations are scaled by the tavern multiplier and kept between 1 tick and 86400
            // seconds, so 200 ticks at 1.5 gives 300; a multiplier of zero or less applies nothing
            // but still records an empty set and restarts the timer.
            if (multiplier > 0.0) for (PotionEffect base : stage.effects()) {
                PotionEffect effect = new PotionEffect(base.getType(),
                    Math.max(1, (int) Math.min(86_400L * 20, base.getDuration() * multiplier)),
                    base.getAmplifier(), true, true);
                if (player.addPotionEffect(effect)) effects.put(effect.getType(), effect);
            }
            ownedEffects.put(id, effects);
            nextEffect.put(id, now + stage.interval());
        }
        if (current.vomit() && sanity <= current.vomitThreshold() && now >= nextVomit.getOrDefault(id, 0L)) {
            // severity runs from 0 at the vomit threshold to 1 at zero sanity, scaling particles
            // from half to full: with 12 particles, threshold 25 and sanity 10, severity is 0.6
            // and 12 × 0.8 = 9.6 rounds to 10 points, never fewer than 2.
            double severity = 1.0 - (Math.max(0, sanity) / (double) Math.max(1, current.vomitThreshold()));
            vomit(player, Math.max(2, (int) Math.round(current.particles() * (0.5 + 0.5 * severity))));
            nextVomit.put(id, now + current.vomitInterval());
        }
    }

    /**
     * Draws points along a falling arc in the look direction, starting just below eye level.
     */
    private static void vomit(Player player, int points) {
        Location mouth = player.getEyeLocation().subtract(0, 0.18, 0);
        Vector direction = mouth.getDirection().normalize();
        Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(115, 180, 45), 0.8f);
        for (int i = 0; i < points; i++) {
            // t runs from 1/points to 1, moving each point 0.2 to 1.6 blocks forward and dropping
            // it by 0.65·t², so the stream curves down; each point spawns two green dust
            // particles.
            double t = (i + 1.0) / points;
            Location particle = mouth.clone()
                .add(direction.clone().multiply(0.2 + 1.4 * t))
                .subtract(0, 0.65 * t * t, 0);
            player.getWorld().spawnParticle(Particle.DUST, particle, 2, 0.035, 0.035, 0.035, 0.0, dust);
        }
    }

    private static void handleDeath(Player player, TheBartender plugin) {
        // The insanity_death metadata marks a death already under way, so later calls for the same
        // player do nothing while the mark is present.
        if (player.isDead() || player.hasMetadata("insanity_death")) return;
        player.setMetadata("insanity_death", new FixedMetadataValue(plugin, true));
        plugin.getMessageUtil().send(player, "deathMessageToPlayer");
        String message = ColorFormat.color(plugin.getConfig().getString("messages.deathMessageToAll", "{player} died of alcohol overdose").replace("{player}", player.getName()));
        Bukkit.getGlobalRegionScheduler().execute(plugin, () -> Bukkit.broadcastMessage(message));
        plugin.getPlayerDataManager().setSanity(player.getUniqueId(), 0);
        // Sanity is reset and per-player state dropped before health is set to zero.
        forget(player.getUniqueId());
        player.setHealth(0.0);
    }

    public static void forget(UUID id) {
        activeStages.remove(id);
        ownedEffects.remove(id);
        nextEffect.remove(id);
        nextVomit.remove(id);
    }

    /**
     * Unlike the reload action, clear also drops ownedEffects and restores the empty defaults with
     * vomiting off.
     */
    public static void clear() {
        activeStages.clear();
        ownedEffects.clear();
        nextEffect.clear();
        nextVomit.clear();
        settings = new Settings(Collections.emptyNavigableMap(), "Clear-headed", false, 20, 30_000L, 8);
    }
}
