package com.fenmetix.bartender.listener;

import com.fenmetix.bartender.TheBartender;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Slurs the chat of players whose sanity is at or below chat-slur.max-sanity; the lower, the worse. */
public final class ChatSlurListener implements Listener {
    private final TheBartender plugin;

    public ChatSlurListener(TheBartender plugin) { this.plugin = plugin; }

    // Menus.answer (LOWEST) cancels prompt answers before this runs, so they are never slurred.
    @EventHandler(ignoreCancelled = true)
    public void chat(AsyncChatEvent event) {
        FileConfiguration config = plugin.getConfig();
        if (!config.getBoolean("chat-slur.enabled", true)) return;
        int limit = config.getInt("chat-slur.max-sanity", 40);
        int sanity = plugin.getPlayerDataManager().getSanity(event.getPlayer().getUniqueId());
        if (sanity > limit) return;
        // sanity is 0..limit here: from 1/(limit+1) at the limit up to 1 at 0
        double strength = (limit - sanity + 1.0) / (limit + 1.0);
        event.message(Component.text(slur(PlainTextComponentSerializer.plainText().serialize(event.message()), strength)));
    }

    private static String slur(String text, double strength) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (char c : text.toCharArray()) {
            out.append(c);
            if (c == 's' || c == 'S') out.append('h');
            else if (Character.isLetter(c) && random.nextDouble() < 0.25 * strength) out.append(c);
        }
        if (random.nextDouble() < 0.5 * strength) out.append(" *hic*");
        return out.toString();
    }
}
