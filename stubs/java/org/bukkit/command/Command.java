// Stand-in for the Paper API's org.bukkit.command.Command (not Paper's code): name and usage.
package org.bukkit.command;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private String usage = "";

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }

    public String getUsage() { return usage; }

    public Command setUsage(String usage) { this.usage = usage == null ? "" : usage; return this; }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    // Without a completer: the names of the online players starting with the last argument.
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).sorted().toList();
    }
}
