// The stand-in server's schedulers: main-thread tasks counted in ticks (Bukkit, global region, entity) and an async pool.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Ticks implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {
    static final class Task implements ScheduledTask, BukkitTask {
        final Plugin plugin; final Consumer<ScheduledTask> body; final Runnable retired; final Person owner; final long period;
        long due; volatile boolean cancelled;

        Task(Plugin plugin, Consumer<ScheduledTask> body, Runnable retired, Person owner, long due, long period) {
            this.plugin = plugin; this.body = body; this.retired = retired; this.owner = owner; this.due = due; this.period = period;
        }

        /**
         * Always reports CANCELLED_BY_CALLER, even for a task that already ran or was already
         * cancelled, where Paper reports other CancelledState values.
         */
        @Override public CancelledState cancel() { cancelled = true; return CancelledState.CANCELLED_BY_CALLER; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(Server::daemon);
    private long now;

    synchronized Task add(Plugin plugin, Consumer<ScheduledTask> body, Runnable retired, Person owner, long delay, long period) {
        // A period of 0 or less makes a one-shot task here, whereas Bukkit's runTaskTimer repeats
        // a task with period 0 every tick.
        Task task = new Task(plugin, body, retired, owner, now + Math.max(1, delay), period <= 0 ? 0 : Math.max(1, period));
        tasks.add(task);
        return task;
    }

    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            now++;
            for (Iterator<Task> i = tasks.iterator(); i.hasNext();) {
                Task task = i.next();
                if (task.cancelled) i.remove();
                else if (task.due <= now) {
                    due.add(task);
                    if (task.period > 0) task.due = now + task.period; else i.remove();
                }
            }
        }
        for (Task task : due) if (!task.cancelled) guard(task.plugin, () -> task.body.accept(task));
    }

    // A player's tasks retire when the player leaves: their retired callbacks run instead.
    void retire(Person owner) {
        List<Task> gone = new ArrayList<>();
        synchronized (this) { tasks.removeIf(task -> task.owner == owner && gone.add(task)); }
        for (Task task : gone) if (task.retired != null && !task.cancelled) guard(task.plugin, task.retired);
    }

    private static void guard(Plugin plugin, Runnable work) {
        try { work.run(); } catch (Throwable error) { plugin.getLogger().log(Level.WARNING, "Task for " + plugin.getDescription().getFullName() + " generated an exception", error); }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, t -> task.run(), null, null, 1, 0); }

    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, t -> task.run(), null, null, delay, period); }

    @Override public synchronized void cancelTasks(Plugin plugin) { tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel); }

    @Override public void execute(Plugin plugin, Runnable run) { runTask(plugin, run); }

    /**
     * Delays below 1 are raised to 1 tick here; Paper's runDelayed throws for them.
     */
    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) { return add(plugin, task, null, null, delayTicks, 0); }

    @Override public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task async = new Task(plugin, task, null, null, 0, 0);
        pool.execute(() -> { if (!async.cancelled) guard(plugin, () -> task.accept(async)); });
        return async;
    }
}
