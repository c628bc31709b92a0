// Stand-in for the Paper API's org.bukkit.event.player.PlayerQuitEvent (not Paper's code).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player who) { super(who); }
}
