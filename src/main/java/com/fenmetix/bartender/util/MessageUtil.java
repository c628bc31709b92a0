/*
 * Builds chat text from the plugin configuration: text looks up a message and fills its
 * placeholders, then either only colors it (keys starting with help) or adds the configured
 * prefix, and send delivers the result.
 */
package com.fenmetix.bartender.util;

import com.fenmetix.bartender.TheBartender;

import org.bukkit.command.CommandSender;

/**
 * Formats player-facing messages from the plugin configuration. Help messages are colored
 * without the configured prefix; all other messages get the prefix.
 */
public class MessageUtil {
    private final TheBartender plugin;

    public MessageUtil(TheBartender plugin) {
        this.plugin = plugin;
    }

    public String color(String message) {
        return ColorFormat.color(message == null ? "" : message);
    }

    public String prefix(String message) {
        // Puts the color code ahead of the bold code, since a legacy color code resets any
        // formatting that comes before it.
        String prefix = plugin.getConfig().getString("messages.prefix", "")
            .replace("&l&6Bartender", "&6&lBartender").replace("&l&8»", "&8&l»");
        return color(prefix + message.replace("{keyword}", plugin.getConfig().getString("keywords.sanity", "Sanity")));
    }

    public String text(String key, String... replacements) {
        String message = plugin.getConfig().getString("messages." + key, "[Missing message: " + key + "]");
        // Replacements come as name/value pairs, so ("amount", "3") turns {amount} into 3; a
        // trailing name with no value is ignored.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace("{" + replacements[i] + "}", replacements[i + 1]);
        }
        return key.startsWith("help") ? color(message) : prefix(message);
    }

    public void send(CommandSender sender, String key, String... replacements) {
        sender.sendMessage(text(key, replacements));
    }
}
