// Stand-in for the Paper API's org.bukkit.entity.Player (not Paper's code): only the members TheBartender calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer, Metadatable {
    EntityScheduler getScheduler();

    void sendActionBar(String message);

    void playSound(Location location, Sound sound, float volume, float pitch);

    boolean teleport(Location location);
}
