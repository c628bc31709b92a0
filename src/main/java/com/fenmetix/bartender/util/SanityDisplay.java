/*
 * Shows a player's sanity stage and value on the action bar, throttled per player. update decides
 * whether the display applies at all, keeps a State holding each player's last send time and a
 * call counter, and sends when the player is new, the call is forced, or the configured mode says
 * it is due. forget and clear drop that state.
 */
package com.fenmetix.bartender.util;

import com.fenmetix.bartender.TheBartender;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class SanityDisplay {
    /**
     * sentAt holds a System.nanoTime value and is only used in differences; ticks counts calls
     * since the last send in ALWAYS mode.
     */
    private static final class State { long sentAt; int ticks; }
    private final TheBartender plugin;
    private final ConcurrentHashMap<UUID, State> states = new ConcurrentHashMap<>();

    public SanityDisplay(TheBartender plugin) { this.plugin = plugin; }

    public void update(Player player, int sanity, boolean force) {
        update(player, sanity, force, System.nanoTime());
    }

    // Overload taking the current time in nanoseconds.
    void update(Player player, int sanity, boolean force, long now) {
        FileConfiguration config = plugin.getConfig();
        int max = Math.max(1, config.getInt("settings.maxSanity", 100));
        boolean show = config.getBoolean("sanity-display.enabled", true)
            && player.hasPermission("bartender.sanity.display")
            && (!config.getBoolean("sanity-display.hide-at-max", true) || sanity < max);
        if (!show) {
            State old = states.remove(player.getUniqueId());
            // Blank the action bar only if this display sent one within the last three seconds.
            if (old != null && now - old.sentAt < 3_000_000_000L) player.sendActionBar("");
            return;
        }

        State state = states.get(player.getUniqueId());
        boolean first = state == null;
        if (first) states.put(player.getUniqueId(), state = new State());
        boolean always = config.getString("sanity-display.mode", "INTERVAL").equalsIgnoreCase("ALWAYS");
        long interval = Math.max(3L, config.getInt("sanity-display.interval-seconds", 60)) * 1_000_000_000L;
        // In ALWAYS mode every second call sends; otherwise the interval applies, with a floor of
        // three seconds, so interval-seconds 1 still waits 3 s.
        boolean due = always ? ++state.ticks >= 2 : now - state.sentAt >= interval;
        if (first || force || due) {
            String text = config.getString("sanity-display.format", "%stage% | %current%/%max%")
                .replace("%stage%", SanityEffectsUtil.stageName(sanity))
                .replace("%current%", String.valueOf(sanity))
                .replace("%max%", String.valueOf(max));
            player.sendActionBar(ColorFormat.color(text));
            state.sentAt = now;
            state.ticks = 0;
        }
    }

    public void forget(UUID id) {
        states.remove(id);
    }

    public void clear() {
        states.clear();
    }
}
