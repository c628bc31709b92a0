/*
 * Suggests /bar arguments by position: the first word lists the subcommands the sender may use,
 * the second offers actions for the chosen subcommand, and the third and fourth cover tavern
 * properties and their values or npc edit fields. Every suggestion is gated through
 * BarCommand.allowed, and ids come from the plugin's static instance. The collected list is then
 * deduplicated, filtered by the last typed word as a case-insensitive prefix, and sorted.
 */
package com.fenmetix.bartender.command;

import com.fenmetix.bartender.TheBartender;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class BarTabCompleter implements TabCompleter {
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> values = new ArrayList<>();
        if (args.length == 1) {
            values.add("help");
            // npc appears if any of the create, edit or remove nodes is held; the loop below may
            // add it again, and distinct drops the copy.
            if (List.of("create","edit","remove").stream().anyMatch(s -> BarCommand.allowed(sender, "bartender.npc." + s))) values.add("npc");
            if (BarCommand.allowed(sender, "bartender.use")) values.addAll(List.of("menu","shop","status","sanity","breweryrecipes"));
            // Each node is named after its subcommand; for example, tavern checks
            // bartender.tavern.
            for (String sub : List.of("brew","npc","tavern","convert","market")) if (BarCommand.allowed(sender, "bartender." + sub)) values.add(sub);
            if (BarCommand.allowed(sender, "bartender.admin")) values.addAll(List.of("reload","setsanity","resetsanity"));
        } else if (args.length == 2) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "help" -> values.addAll(List.of("main","npc","tavern","market","admin"));
                case "npc" -> {
                    for (String sub : List.of("create","remove","edit","list","menu")) {
                        // list and menu need only the base npc node.
                        boolean can = sub.equals("list")||sub.equals("menu") ? BarCommand.allowed(sender,"bartender.npc") : BarCommand.allowed(sender,"bartender.npc."+sub);
                        if(can) values.add(sub);
                    }
                }
                // Recipe ids from the brewing service are offered alongside list.
                case "brew" -> { if (BarCommand.allowed(sender, "bartender.brew")) { values.add("list"); values.addAll(TheBartender.instance.getBrewing().recipeIds()); } }
                case "tavern" -> { if (BarCommand.allowed(sender,"bartender.tavern")) {values.addAll(List.of("info","list")); values.addAll(TheBartender.instance.getTaverns().ids());} if (BarCommand.allowed(sender,"bartender.tavern.admin")) values.add("create"); }
                case "market" -> { if (BarCommand.allowed(sender,"bartender.market")) values.addAll(List.of("menu","inbox","withdraw")); if (BarCommand.allowed(sender,"bartender.market.sell")) values.addAll(List.of("barrel","unlink","sell","mine")); if (BarCommand.allowed(sender,"bartender.admin")) values.addAll(List.of("review","resolve")); }
                case "convert" -> { if (BarCommand.allowed(sender, "bartender.convert")) values.add("confirm"); }
                case "setsanity", "resetsanity" -> { if (BarCommand.allowed(sender, "bartender.admin")) Bukkit.getOnlinePlayers().forEach(p -> values.add(p.getName())); }
                default -> {}
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("tavern") && BarCommand.allowed(sender,"bartender.tavern.admin")) {
            // Property names appear only when the second word exactly matches an existing tavern
            // id, case included.
            if (TheBartender.instance.getTaverns().ids().contains(args[1])) values.addAll(List.of("menu","pos1","pos2","type","name","enabled","delete","pricing","losses","recovery","loss","duration","xp","priority","entry","exit"));
        } else if (args.length == 4 && args[0].equalsIgnoreCase("tavern") && BarCommand.allowed(sender,"bartender.tavern.admin")) {
            // Only properties with a fixed set of choices get value suggestions.
            switch (args[2].toLowerCase(Locale.ROOT)) {
                case "type" -> values.addAll(List.of("positive","negative"));
                case "enabled","losses" -> values.addAll(List.of("true","false"));
                case "pricing" -> values.addAll(List.of("fixed","percentage"));
                default -> {}
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("npc") && args[1].equalsIgnoreCase("edit") && BarCommand.allowed(sender,"bartender.npc.edit")) {
            values.addAll(List.of("name","skin","tavern"));
        }
        // The last word is the one being typed; for example, /bar ta gives the prefix ta and
        // leaves only tavern.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        // Natural String order sorts upper-case player names before the lower-case subcommand
        // words.
        return values.stream().distinct().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(prefix)).sorted().toList();
    }
}
