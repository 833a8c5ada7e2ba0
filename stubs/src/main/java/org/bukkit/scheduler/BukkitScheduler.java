// Stand-in for the Bukkit API (no registry here serves it): sync tasks run on the one main thread,
// async ones on other threads; a tick is 50 ms.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final long TICK_MILLIS = 50;

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();

    public void runTask(Plugin plugin, Runnable task) {
        main.execute(logged(task));
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(logged(task));
    }

    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        main.scheduleAtFixedRate(logged(task), delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Runs the task on the main thread and waits for its result. */
    public <T> T callSync(Callable<T> task) throws Exception {
        return main.submit(task).get();
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }

    // The executors would swallow a task's exception; a server prints it.
    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
    }
}
