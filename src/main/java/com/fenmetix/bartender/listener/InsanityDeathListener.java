package com.fenmetix.bartender.listener;

import com.fenmetix.bartender.TheBartender;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/** Ends a death by insanity: no vanilla death line, and a sober respawn that can die of it again. */
public final class InsanityDeathListener implements Listener {
    private final TheBartender plugin;

    public InsanityDeathListener(TheBartender plugin) { this.plugin = plugin; }

    @EventHandler
    public void death(PlayerDeathEvent event) {
        // SanityEffectsUtil has already broadcast its own death message.
        if (event.getEntity().hasMetadata("insanity_death")) event.setDeathMessage(null);
    }

    @EventHandler
    public void respawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        if (!player.hasMetadata("insanity_death")) return;
        player.removeMetadata("insanity_death", plugin);
        plugin.getPlayerDataManager().setSanity(player.getUniqueId(), Math.max(1, plugin.getConfig().getInt("settings.maxSanity", 100)));
        plugin.refreshSanityDisplay(player);
    }
}
