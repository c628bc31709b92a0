// Stand-in for the Paper API's org.bukkit.scheduler.BukkitTask (not Paper's code).
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
