// Stand-in for the Paper API's org.bukkit.event.player.PlayerJoinEvent (not Paper's code).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player who) { super(who); }
}
