// Stand-in for the Paper API's org.bukkit.event.player.PlayerInteractEvent (not Paper's code): only the members TheBartender calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final Block clicked;
    private boolean cancelled;

    public PlayerInteractEvent(Player who, Action action, Block clickedBlock) { super(who); this.action = action; clicked = clickedBlock; }

    public Action getAction() { return action; }

    public Block getClickedBlock() { return clicked; }

    @Override public boolean isCancelled() { return cancelled; }

    /**
     * Only stores a flag in this stub, while Bukkit's setCancelled denies both the clicked-block
     * use and the item-in-hand use.
     */
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
