// The stand-in server's player: identity, permissions, messages, health and effects, metadata, place, gaze, inventories, scheduler.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class Person implements Player, EntityScheduler {
    private final String name;
    private final UUID id;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private final Slots.Pockets inventory = new Slots.Pockets(this);
    private final Slots crafting = new Slots(5, this, "Crafting");
    private volatile Location location;
    private volatile Inventory open;
    volatile boolean op, online;
    private volatile boolean dead;
    private volatile double health = 20;
    Block look;

    Person(String name, Location spawn) {
        this.name = name;
        id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        location = spawn;
    }

    @Override public UUID getUniqueId() { return id; }

    @Override public String getName() { return name; }

    @Override public boolean isOnline() { return online; }

    @Override public boolean hasPermission(String node) { return Server.it.plugins.permission(this, node); }

    @Override public void sendMessage(String message) { Console.say(name, message); }

    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }

    @Override public void sendActionBar(String message) { Console.say(name + " bar", message); }

    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}

    @Override public EntityScheduler getScheduler() { return this; }

    @Override public boolean isDead() { return dead; }

    @Override public double getHealth() { return health; }

    // At 0 the player dies: PlayerDeathEvent, and its message (when left set) goes to everyone.
    @Override public void setHealth(double value) {
        // Out-of-range values are clamped here, with 20 as the fixed maximum; Paper throws
        // IllegalArgumentException outside 0 to the max-health attribute.
        health = Math.clamp(value, 0, 20);
        if (health > 0 || dead) return;
        dead = true;
        synchronized (effects) { effects.clear(); }
        open = null;
        PlayerDeathEvent event = new PlayerDeathEvent(this, name + " died");
        Bukkit.getPluginManager().callEvent(event);
        if (event.getDeathMessage() != null) Bukkit.broadcastMessage(event.getDeathMessage());
    }

    void respawn(Location spawn) {
        if (!dead) throw new IllegalStateException(name + " is not dead");
        dead = false;
        health = 20;
        location = spawn;
        Bukkit.getPluginManager().callEvent(new PlayerRespawnEvent(this));
    }

    @Override public Location getLocation() { return location.clone(); }

    /**
     * Always the standing eye height here; Paper uses the current pose, which is lower when
     * sneaking or swimming.
     */
    @Override public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    @Override public World getWorld() { return location.getWorld(); }

    /**
     * Always succeeds and fires no event here; Paper calls PlayerTeleportEvent, which a plugin can
     * cancel.
     */
    @Override public boolean teleport(Location to) { location = to.clone(); return true; }

    // The block set by `look`, when it is solid and its nearest point is within reach of the eyes.
    @Override public Block getTargetBlockExact(int maxDistance) {
        // Paper traces a ray from the eyes along the gaze and returns the first solid block hit;
        // here the target is only the one that was preset.
        Block block = look;
        if (block == null || block.getType().isAir()) return null;
        Location eye = getEyeLocation();
        double dx = eye.getX() - Math.clamp(eye.getX(), block.getX(), block.getX() + 1D),
                dy = eye.getY() - Math.clamp(eye.getY(), block.getY(), block.getY() + 1D),
                dz = eye.getZ() - Math.clamp(eye.getZ(), block.getZ(), block.getZ() + 1D);
        return dx * dx + dy * dy + dz * dz <= (double) maxDistance * maxDistance ? block : null;
    }

    // As in the game, an effect of the same type stays when it is stronger, or as strong and longer.
    @Override public boolean addPotionEffect(PotionEffect effect) {
        synchronized (effects) {
            PotionEffect old = effects.get(effect.getType());
            if (old != null && (old.getAmplifier() > effect.getAmplifier()
                    || old.getAmplifier() == effect.getAmplifier() && old.getDuration() > effect.getDuration())) return false;
            effects.put(effect.getType(), effect);
            return true;
        }
    }

    @Override public PotionEffect getPotionEffect(PotionEffectType type) { synchronized (effects) { return effects.get(type); } }

    @Override public void removePotionEffect(PotionEffectType type) { synchronized (effects) { effects.remove(type); } }

    @Override public Collection<PotionEffect> getActivePotionEffects() { synchronized (effects) { return List.copyOf(effects.values()); } }

    // Effects wear off one tick at a time.
    void tickEffects() {
        synchronized (effects) {
            effects.replaceAll((type, e) -> new PotionEffect(type, e.getDuration() - 1, e.getAmplifier(), e.isAmbient(), e.hasParticles()));
            effects.values().removeIf(e -> e.getDuration() <= 0);
        }
    }

    @Override public Slots.Pockets getInventory() { return inventory; }

    /**
     * Fires no events here; Paper calls InventoryOpenEvent, which can be cancelled, and closes the
     * previous view with InventoryCloseEvent.
     */
    @Override public InventoryView openInventory(Inventory inventory) { open = inventory; return getOpenInventory(); }

    @Override public InventoryView getOpenInventory() { Inventory top = open; return new Slots.View(top == null ? crafting : top, this); }

    /**
     * No InventoryCloseEvent is fired here, unlike Paper.
     */
    @Override public void closeInventory() { open = null; }

    @Override public void setMetadata(String key, MetadataValue value) {
        metadata.compute(key, (k, values) -> {
            List<MetadataValue> next = new ArrayList<>(values == null ? List.of() : values);
            next.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
            next.add(value);
            return next;
        });
    }

    @Override public boolean hasMetadata(String key) { return metadata.containsKey(key); }

    @Override public void removeMetadata(String key, Plugin owningPlugin) {
        metadata.computeIfPresent(key, (k, values) -> {
            List<MetadataValue> next = new ArrayList<>(values);
            next.removeIf(v -> v.getOwningPlugin() == owningPlugin);
            return next.isEmpty() ? null : next;
        });
    }

    @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) { return runAtFixedRate(plugin, task, retired, 1, 0); }

    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks) {
        // Takes any delay and period here; Paper's entity scheduler rejects a delay or period
        // below 1 with IllegalArgumentException.
        return online ? Server.it.ticks.add(plugin, task, retired, this, initialDelayTicks, periodTicks) : null;
    }

    @Override public boolean equals(Object o) { return o instanceof Player p && p.getUniqueId().equals(id); }

    @Override public int hashCode() { return id.hashCode(); }
}
