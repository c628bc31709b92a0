/*
 * Keeps the older /bartender command working by rewriting its arguments into /bar form. It hands
 * both execution and completion to BarCommand and BarTabCompleter under the label bar, and each
 * run first sends a deprecation notice.
 */
package com.fenmetix.bartender.command;

import com.fenmetix.bartender.TheBartender;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class BartenderCommand implements CommandExecutor, TabCompleter {
    private final TheBartender plugin;

    public BartenderCommand(TheBartender plugin) { this.plugin = plugin; }

    private static String[] route(String[] args) {
        // The bare NPC actions get npc put in front, so edit 3 name X becomes npc edit 3 name X;
        // other arguments pass through unchanged.
        if (args.length > 0 && Set.of("create", "edit", "remove", "list").contains(args[0].toLowerCase(Locale.ROOT))) {
            String[] translated = new String[args.length + 1];
            translated[0] = "npc";
            System.arraycopy(args, 0, translated, 1, args.length);
            return translated;
        }
        // A bare invocation shows the help menu.
        return args.length == 0 ? new String[] {"help"} : args;
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        plugin.getMessageUtil().send(sender, "deprecatedCommand");
        return new BarCommand(plugin).onCommand(sender, command, "bar", route(args));
    }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completion sees the routed arguments, so /bartender create falls under the npc branch of
        // the /bar completer.
        return new BarTabCompleter().onTabComplete(sender, command, "bar", route(args));
    }
}
