// Stand-in for the Paper API's org.bukkit.command.TabCompleter (not Paper's code).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
