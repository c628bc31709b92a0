// Stand-in for the Paper API's org.bukkit.command.CommandSender (not Paper's code): only the members TheBartender calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    boolean hasPermission(String name);
}
