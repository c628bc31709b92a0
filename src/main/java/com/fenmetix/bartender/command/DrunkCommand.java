/*
 * Reports a player's sanity stage, raw sanity, tavern level and tavern XP in one sanityStatus
 * message, and sends playersOnly to the console. It checks bartender.use itself because BarCommand
 * also runs it for status and sanity. It returns true on every path, so Bukkit never prints usage
 * text.
 */
package com.fenmetix.bartender.command;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.data.PlayerDataManager;
import com.fenmetix.bartender.util.MessageUtil;
import com.fenmetix.bartender.util.SanityEffectsUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class DrunkCommand implements CommandExecutor {
    private final TheBartender plugin;

    public DrunkCommand(TheBartender plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageUtil messages = plugin.getMessageUtil();
        if (!BarCommand.allowed(sender, "bartender.use")) { messages.send(sender, "noPermission"); return true; }
        if (sender instanceof Player player) {
            PlayerDataManager data = plugin.getPlayerDataManager();
            // Sanity is read once, so the stage name and the number shown come from the same
            // value.
            int sanity = data.getSanity(player.getUniqueId());
            // The level comes from the tavern service, while the XP is read from player data.
            messages.send(player, "sanityStatus", "stage", SanityEffectsUtil.stageName(sanity),
                    "sanity", String.valueOf(sanity), "level", String.valueOf(plugin.getTaverns().level(player.getUniqueId())),
                    "xp", String.valueOf(data.getTavernXp(player.getUniqueId())));
        } else messages.send(sender, "playersOnly");
        return true;
    }
}
