// Stand-in for the Paper API's org.bukkit.event.player.PlayerItemConsumeEvent (not Paper's code): only the members TheBartender calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
    private final ItemStack item;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public PlayerItemConsumeEvent(Player player, ItemStack item, EquipmentSlot hand) { super(player); this.item = item; this.hand = hand; }

    public ItemStack getItem() { return item.clone(); }

    public EquipmentSlot getHand() { return hand; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
