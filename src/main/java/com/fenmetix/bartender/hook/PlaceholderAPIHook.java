/*
 * Registers as a PlaceholderAPI expansion under a given identifier, "bartender" by default. Each
 * placeholder is answered from the player's stored sanity and tavern XP, the configured maximum
 * sanity, and the tavern manager's level and location lookups. An unknown key, or a request with
 * no player, returns null, and PlaceholderAPI leaves such a placeholder unreplaced.
 */
package com.fenmetix.bartender.hook;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.gameplay.TavernManager;
import com.fenmetix.bartender.util.SanityEffectsUtil;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.entity.Player;

/** %bartender_<sanity|max_sanity|stage|level|xp|tavern>% (also under a legacy identifier). */
public final class PlaceholderAPIHook extends PlaceholderExpansion {
    private final TheBartender plugin;
    private final String identifier;

    public PlaceholderAPIHook(TheBartender plugin) {
        this(plugin, "bartender");
    }

    public PlaceholderAPIHook(TheBartender plugin, String identifier) {
        this.plugin = plugin;
        this.identifier = identifier;
    }

    @Override public String getIdentifier() { return identifier; }

    @Override public String getAuthor() { return "ExampleDev"; }

    @Override public String getVersion() { return plugin.getDescription().getVersion(); }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        if (player == null) return null;
        UUID id = player.getUniqueId();
        // Keys match without regard to case, so "Sanity" is answered as "sanity".
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "sanity" -> String.valueOf(plugin.getPlayerDataManager().getSanity(id));
            // The maximum is floored at 1, so a configured 0 or a negative value shows as 1.
            case "max_sanity" -> String.valueOf(Math.max(1, plugin.getConfig().getInt("settings.maxSanity", 100)));
            case "stage" -> SanityEffectsUtil.stageName(plugin.getPlayerDataManager().getSanity(id));
            case "level" -> String.valueOf(plugin.getTaverns().level(id));
            case "xp" -> String.valueOf(plugin.getPlayerDataManager().getTavernXp(id));
            // Gives an empty string, not null, when the player is not inside any tavern.
            case "tavern" -> plugin.getTaverns().at(player).map(TavernManager.Tavern::name).orElse("");
            default -> null;
        };
    }
}
