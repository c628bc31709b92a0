// Stand-in for the Paper API's org.bukkit.event.player.PlayerRespawnEvent (not Paper's code).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    public PlayerRespawnEvent(Player who) { super(who); }
}
