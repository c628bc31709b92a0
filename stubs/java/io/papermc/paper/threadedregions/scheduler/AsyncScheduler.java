// Stand-in for the Paper API's io.papermc.paper.threadedregions.scheduler.AsyncScheduler (not Paper's code).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface AsyncScheduler {
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);
}
