/*
 * Dispatches /bar: the lowercased first argument picks a subcommand, a permission node is derived
 * for it, and the matching branch hands off to plugin services for navigation, brewing, market,
 * taverns, NPCs, sanity or storage conversion. The static allowed check is shared with the tab
 * completer, the help menu and the status command. Conversion results arrive asynchronously and
 * are answered through plugin.reply.
 */
package com.fenmetix.bartender.command;

import com.fenmetix.bartender.TheBartender;
import com.fenmetix.bartender.gui.BartenderGUI;
import com.fenmetix.bartender.util.MessageUtil;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class BarCommand implements CommandExecutor {
    private final TheBartender plugin;

    public BarCommand(TheBartender plugin) { this.plugin = plugin; }

    /**
     * bartender.admin passes every check made through here; otherwise the given node is required.
     */
    public static boolean allowed(CommandSender sender, String permission) {
        return sender.hasPermission("bartender.admin") || sender.hasPermission(permission);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments yields the empty string, which needs bartender.use and, for a player, opens
        // the navigation home.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        MessageUtil messages = plugin.getMessageUtil();
        // This runs before the permission check, so any sender sees the NPC help page, which
        // HelpMenu filters by that sender's own nodes.
        if (sub.equals("npc") && args.length == 1) {
            HelpMenu.show(plugin, sender, "npc");
            return true;
        }
        // review and resolve skip the bartender.market check and receive the raw sender, console
        // included.
        if (sub.equals("market") && args.length > 1 && (args[1].equalsIgnoreCase("review") || args[1].equalsIgnoreCase("resolve"))) {
            plugin.getMarket().command(sender, args);
            return true;
        }
        String permission = switch (sub) {
            case "brew" -> "bartender.brew";
            // create, edit and remove each need their own node; list, menu or any other action
            // needs only bartender.npc.
            case "npc" -> args.length < 2 ? "bartender.npc" : (switch (args[1].toLowerCase(Locale.ROOT)) {case "create" -> "bartender.npc.create"; case "edit" -> "bartender.npc.edit"; case "remove" -> "bartender.npc.remove"; default -> "bartender.npc";});
            case "tavern" -> "bartender.tavern";
            case "convert" -> "bartender.convert";
            case "market" -> "bartender.market";
            case "reload", "setsanity", "resetsanity" -> "bartender.admin";
            default -> "bartender.use";
        };
        // help is exempt so every sender can reach the help pages.
        if (!sub.equals("help") && !allowed(sender, permission)) {
            messages.send(sender, "noPermission");
            return true;
        }
        switch (sub) {
            case "", "menu", "shop" -> {
                if (!(sender instanceof Player player)) { messages.send(sender, "playersOnly"); return true; }
                if (sub.isEmpty() || sub.equals("menu")) plugin.getNavigation().home(player);
                else BartenderGUI.open(player);
            }
            case "brew" -> {
                if (!(sender instanceof Player player)) { messages.send(sender, "playersOnly"); return true; }
                if (!plugin.getPlayerDataManager().writable()) messages.send(player, "storageLocked"); else plugin.getBrewing().command(player, args);
            }
            case "market" -> {
                if (sender instanceof Player player) plugin.getMarket().command(player, args); else messages.send(sender, "playersOnly");
            }
            // The tavern handler's result is returned as is; a false result makes Bukkit show the
            // command's usage text.
            case "tavern" -> { return plugin.getTaverns().command(sender, args); }
            case "status", "sanity" -> {
                if (sender instanceof Player) new DrunkCommand(plugin).onCommand(sender, command, label, args);
                else messages.send(sender, "playersOnly");
            }
            case "help" -> HelpMenu.show(plugin, sender, args.length > 1 ? args[1] : "main");
            // From the console, npc menu falls through to the NPC handler, which gets the
            // arguments minus the leading npc, so npc create X arrives as create X.
            case "npc" -> {
                if (args.length == 1) HelpMenu.show(plugin, sender, "npc");
                else if (args[1].equalsIgnoreCase("menu") && sender instanceof Player player) plugin.getNavigation().npcs(player, 0);
                else return plugin.npcCommand(sender, command, Arrays.copyOfRange(args, 1, args.length));
            }
            case "reload" -> plugin.reloadAll(sender);
            case "convert" -> {
                // Only convert or convert confirm pass; for example, convert now is rejected.
                if (args.length > 2 || args.length == 2 && !args[1].equalsIgnoreCase("confirm")) { messages.send(sender, "unknownCommand"); return true; }
                // A bare convert only previews: an empty fingerprint means there is no legacy
                // data, otherwise the record and error counts are shown with the destination type.
                if (args.length == 1) plugin.getPlayerDataManager().repository().inspectLegacy().whenComplete((source, error) -> {
                    if (error != null) plugin.reply(sender, "operationFailed", "reason", reason(error));
                    else if (source.fingerprint().isEmpty()) plugin.reply(sender, "convertNone");
                    else plugin.reply(sender, "convertPreview", "count", String.valueOf(source.records().size()), "failed", String.valueOf(source.errors().size()), "type", plugin.getPlayerDataManager().repository().destination());
                });
                else {
                    messages.send(sender, "convertRunning");
                    plugin.getPlayerDataManager().repository().convert().whenComplete((r, e) -> {
                        if(e!=null) plugin.reply(sender,"operationFailed","reason",reason(e));
                        else plugin.reply(sender,"convertDone","migrated",String.valueOf(r.migrated()),"skipped",String.valueOf(r.skipped()),"failed",String.valueOf(r.failed()));
                    });
                }
            }
            case "breweryrecipes" -> {
                if (plugin.getBreweryHook() != null && plugin.getBreweryHook().isHooked())
                    messages.send(sender, "breweryRecipes", "recipes", String.join(", ", plugin.getBreweryHook().getAllRecipeNames()));
                else messages.send(sender, "noBrewery");
            }
            // Passing the subcommand as the label lets SanityCommand tell reset from set; the
            // leading word is stripped, so setsanity <player> 50 arrives as <player> 50.
            case "setsanity", "resetsanity" -> new SanityCommand(plugin).onCommand(sender, command, sub, Arrays.copyOfRange(args, 1, args.length));
            default -> messages.send(sender, "unknownCommand");
        }
        return true;
    }

    /**
     * Walks to the innermost cause so wrapped async failures report the root message, or its
     * simple class name when that message is null.
     */
    private static String reason(Throwable error) { while(error.getCause()!=null) error=error.getCause(); return Objects.toString(error.getMessage(),error.getClass().getSimpleName()); }
}
