/*
 * When an item is consumed, recognises plugin drinks by their drink_id tag. It blocks brews whose
 * ready_at time is still in the future, and blocks any drink while player data cannot be written.
 * Otherwise it lowers sanity and applies the drink's and the variant's potion effects, scaled by
 * the tavern. After the sanity update, the tavern hook, the message, the display refresh and the
 * sanity-stage effects all use the stored new value. On join, an admin is told when the fetched
 * latest version differs from the running one.
 */
package com.fenmetix.bartender.listener;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.data.PlayerDataManager;
import com.fenmetix.bartender.gameplay.BrewPresentation;
import com.fenmetix.bartender.util.MessageUtil;
import com.fenmetix.bartender.util.SanityEffectsUtil;
import com.fenmetix.bartender.util.SanityMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;

/** Applies a shop drink or brew when it is drunk, and tells admins about a newer release on join. */
public final class PlayerListener implements Listener {
    private final TheBartender plugin;

    public PlayerListener(TheBartender plugin) { this.plugin = plugin; }

    /**
     * The keys are namespaced to this plugin, so only tags written under the same plugin's keys
     * are read.
     */
    private NamespacedKey key(String name) { return new NamespacedKey(plugin, name); }

    @EventHandler(ignoreCancelled = true)
    public void drink(PlayerItemConsumeEvent event) {
        ItemMeta meta = event.getItem().getItemMeta();
        if (meta == null) return;
        PersistentDataContainer tags = meta.getPersistentDataContainer();
        String id = tags.get(key("drink_id"), PersistentDataType.STRING);
        ConfigurationSection drink = id == null ? null : plugin.drinkConfig(id);
        // An item without the tag, or whose id has no drink section in the config, is consumed as
        // a normal item.
        if (drink == null) return;
        Player player = event.getPlayer();
        MessageUtil messages = plugin.getMessageUtil();
        PlayerDataManager data = plugin.getPlayerDataManager();
        Long ready = tags.get(key("ready_at"), PersistentDataType.LONG);
        long now = System.currentTimeMillis();
        // ready_at is in epoch milliseconds. For example, a brew ready 90,000 ms from now cancels
        // the consume and passes 90000 to the formatter.
        if (ready != null && ready > now) {
            event.setCancelled(true);
            messages.send(player, "brewNotReady", "time", BrewPresentation.remaining(ready - now));
            return;
        }
        // Cancelling keeps the item, so a drink is never used up without its sanity change being
        // stored.
        if (!data.writable()) {
            event.setCancelled(true);
            messages.send(player, "storageLocked");
            return;
        }
        UUID uuid = player.getUniqueId();
        int max = Math.max(1, plugin.getConfig().getInt("settings.maxSanity", 100));
        int sanity = data.getSanity(uuid);
        // The loss depends on the current sanity, the maximum, the drink's sanityReduce multiplied
        // by the tavern's loss multiplier, and the lowercased loss mode, which is "flat" by
        // default.
        int loss = SanityMath.loss(sanity, max, drink.getDouble("sanityReduce", 0) * plugin.getTaverns().lossMultiplier(player),
            plugin.getConfig().getString("settings.sanityLossMode", "flat").toLowerCase(Locale.ROOT));
        Integer adjustment = tags.get(key("variant_sanity"), PersistentDataType.INTEGER);
        // Long arithmetic keeps a large variant adjustment from overflowing int before the clamp
        // to 0..max. For example, sanity 50, loss 20 and adjustment +5 give 35, while sanity 10
        // and loss 30 give 0.
        data.setSanity(uuid, Math.clamp((long) sanity - loss + (adjustment == null ? 0 : adjustment), 0, max));
        // Sanity is read back so the later steps use the value as stored.
        int next = data.getSanity(uuid);

        List<String> effects = new ArrayList<>(drink.getStringList("extraEffects"));
        String variant = tags.get(key("variant_effects"), PersistentDataType.STRING);
        // Variant effects are a ";"-separated string added after the drink's own extraEffects
        // list.
        if (variant != null && !variant.isBlank()) effects.addAll(List.of(variant.split(";")));
        double multiplier = plugin.getTaverns().effectMultiplier(player);
        // A tavern effect multiplier of zero or below skips every effect.
        if (multiplier > 0.0) for (String value : effects) {
            try {
                PotionEffect base = SanityEffectsUtil.parseEffect(value);
                player.addPotionEffect(new PotionEffect(base.getType(),
                    Math.max(1, (int) Math.min(86_400L * 20, base.getDuration() * multiplier)), base.getAmplifier(), true, true));
            } catch (IllegalArgumentException invalid) {
                // A malformed effect entry is logged and skipped, and the remaining effects still
                // apply.
                plugin.getLogger().warning("Drink " + id + ": " + invalid.getMessage());
            }
        }
        plugin.getTaverns().onDrink(player);
        messages.send(player, "drinkConsumed", "drink", drink.getString("displayName", id), "sanity", String.valueOf(next));
        plugin.refreshSanityDisplay(player);
        SanityEffectsUtil.applySanityEffects(player, plugin, next);
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        String latest = plugin.latestVersion;
        // latestVersion stays null until an update check has succeeded. Any difference in the
        // version text, ignoring case, triggers the notice.
        if (latest != null && event.getPlayer().hasPermission("bartender.admin")
                && !latest.equalsIgnoreCase(plugin.getDescription().getVersion()))
            plugin.getMessageUtil().send(event.getPlayer(), "updateAvailable", "version", latest);
    }
}
