// Stand-in for the Paper API's io.papermc.paper.event.player.AsyncChatEvent (not Paper's code): only the members TheBartender calls.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private Component message;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Component message) { super(player); this.message = message; }

    public Component message() { return message; }

    /**
     * This stub accepts null, whereas Paper's setter rejects a null message.
     */
    public void message(Component message) { this.message = message; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
