// Stand-in for the Paper API's org.bukkit.command.PluginCommand (not Paper's code): a plugin.yml command with its executor and completer.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Paper's executor defaults to the owning plugin, and Paper checks first that the plugin
        // is enabled and that the sender has the permission; this stub does neither.
        boolean success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!success && !getUsage().isEmpty())
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        return success;
    }

    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        if (result == null && executor instanceof TabCompleter tab) result = tab.onTabComplete(sender, this, alias, args);
        return result == null ? super.tabComplete(sender, alias, args) : result;
    }
}
