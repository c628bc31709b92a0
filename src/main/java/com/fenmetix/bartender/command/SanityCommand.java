/*
 * Sets or resets a player's sanity for admins. Storage, arguments, target and range are checked on
 * the calling thread, then the change runs on the target's own scheduler, which stores it,
 * notifies the target, refreshes the display and reapplies effects. Reset mode is read from the
 * label or the command name, which is why BarCommand passes the subcommand as the label.
 */
package com.fenmetix.bartender.command;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.data.PlayerDataManager;
import com.fenmetix.bartender.util.MessageUtil;
import com.fenmetix.bartender.util.SanityEffectsUtil;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class SanityCommand implements CommandExecutor {
    private final TheBartender plugin;

    public SanityCommand(TheBartender plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageUtil messages = plugin.getMessageUtil();
        PlayerDataManager data = plugin.getPlayerDataManager();
        // Unlike BarCommand.allowed, only the admin node itself is accepted.
        if (!sender.hasPermission("bartender.admin")) { messages.send(sender, "noPermission"); return true; }
        if (!data.writable()) { messages.send(sender, "storageLocked"); return true; }
        // Text after any namespace colon is compared, so bartender:resetsanity counts as a reset.
        boolean reset = label.substring(label.lastIndexOf(':') + 1).equalsIgnoreCase("resetsanity")
                || "resetsanity".equalsIgnoreCase(command.getName());
        // Reset takes zero or one argument; set takes exactly two, the player and then the amount.
        if (reset ? args.length > 1 : args.length != 2) { messages.send(sender, reset ? "sanityResetUsage" : "sanityUsage"); return true; }
        Player target;
        // A bare reset targets the sender, who must then be a player.
        if (reset && args.length == 0) {
            if (!(sender instanceof Player player)) { messages.send(sender, "sanityResetUsage"); return true; }
            target = player;
        } else target = Bukkit.getPlayerExact(args[0]);
        if (target == null) { messages.send(sender, "playerOffline"); return true; }
        // The cap is at least 1 even if configured lower, and reset stores the cap itself, which
        // is 100 by default.
        int max = Math.max(1, plugin.getConfig().getInt("settings.maxSanity", 100));
        final int sanity;
        try {
            int requested = reset ? max : Integer.parseInt(args[1]);
            // Out-of-range numbers take the parse-failure path, so 150 with a cap of 100 gets the
            // same sanityRange reply as text does.
            if (requested < 0 || requested > max) throw new NumberFormatException();
            sanity = requested;
        } catch (NumberFormatException ignored) { messages.send(sender, "sanityRange", "max", String.valueOf(max)); return true; }
        final String name = target.getName();
        // The second callback runs if the player leaves before the task starts.
        ScheduledTask task = target.getScheduler().run(plugin, scheduled -> {
            // Storage may have been locked before the task ran on the player's thread.
            if (!data.writable()) { plugin.reply(sender, "storageLocked"); return; }
            data.setSanity(target.getUniqueId(), sanity);
            // The target is told only when someone else made the change.
            if (!target.equals(sender)) messages.send(target, "sanityNow", "sanity", String.valueOf(sanity));
            plugin.refreshSanityDisplay(target);
            SanityEffectsUtil.applySanityEffects(target, plugin, sanity);
            plugin.reply(sender, reset ? "sanityReset" : "sanitySet", "player", name, "sanity", String.valueOf(sanity));
        }, () -> plugin.reply(sender, "playerOffline"));
        // A null task means the player was already gone when the task was scheduled.
        if (task == null) messages.send(sender, "playerOffline");
        return true;
    }

}
