// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion (not PlaceholderAPI's code): only the members TheBartender calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onPlaceholderRequest(Player player, String params) { return null; }

    public boolean register() { return PlaceholderAPI.registerExpansion(this); }

    public boolean unregister() { return PlaceholderAPI.unregisterExpansion(this); }
}
