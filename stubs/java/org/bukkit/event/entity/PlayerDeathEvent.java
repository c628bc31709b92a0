// Stand-in for the Paper API's org.bukkit.event.entity.PlayerDeathEvent (not Paper's code): the death message, as text or component.
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {
    private final Player player;
    private String deathMessage;

    public PlayerDeathEvent(Player player, String deathMessage) { this.player = player; this.deathMessage = deathMessage; }

    public Player getEntity() { return player; }

    public Player getPlayer() { return player; }

    public String getDeathMessage() { return deathMessage; }

    public void setDeathMessage(String deathMessage) { this.deathMessage = deathMessage; }

    public Component deathMessage() { return deathMessage == null ? null : Component.text(deathMessage); }

    public void deathMessage(Component deathMessage) {
        this.deathMessage = deathMessage == null ? null : PlainTextComponentSerializer.plainText().serialize(deathMessage);
    }
}
