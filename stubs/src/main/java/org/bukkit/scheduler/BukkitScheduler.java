// Stand-in for the Minecraft server's API (Bukkit): runs tasks on ticks, which advance only when told to, and
// asynchronous tasks on other threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final Logger LOGGER = Logger.getLogger("Server");
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;
    private int nextId = 1;

    private final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin owner;
        final Runnable runnable;
        final long period;
        long nextRun;
        boolean cancelled;

        Task(Plugin owner, Runnable runnable, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    public long getCurrentTick() { return currentTick; }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /** First run delay ticks from now (at least the next tick), then every period ticks when period > 0. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(plugin, task, delay, period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, 0, 0);
        async.execute(() -> {
            if (!t.cancelled) run(t);
        });
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        // Asynchronous tasks are never in this list, so they are not cancelled here, unlike
        // Bukkit.
        for (Task t : tasks) if (t.owner == plugin) t.cancel();
    }

    /** Advances one tick and runs the tasks due on it, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) if (!t.cancelled && t.nextRun <= currentTick) due.add(t);
        due.sort(Comparator.comparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            run(t);
            if (t.period > 0) t.nextRun = currentTick + t.period;
            else t.cancel();
        }
        tasks.removeIf(t -> t.cancelled);
    }

    private void run(Task t) {
        try {
            t.runnable.run();
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e);
        }
    }

    /** Waits for the asynchronous tasks that are running, then stops taking new ones. */
    public void shutdown() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(10, TimeUnit.SECONDS);
    }
}
