// Stand-in for the Paper API's io.papermc.paper.threadedregions.scheduler.ScheduledTask (not Paper's code).
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState { CANCELLED_BY_CALLER }
}
