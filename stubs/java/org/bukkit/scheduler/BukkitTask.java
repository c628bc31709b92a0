// Stand-in for the Paper API's org.bukkit.scheduler.BukkitTask (not Paper's code): TheBartender calls nothing on it.
package org.bukkit.scheduler;

public interface BukkitTask {
}
