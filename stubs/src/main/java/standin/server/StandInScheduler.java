// Stand-in server: the scheduler: one "Server thread" runs sync tasks in order, a worker pool runs async ones.
package standin.server;

import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.*;

public final class StandInScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private int busy; // tasks queued or running, on main and workers together; guarded by this
    private volatile Thread mainThread;
    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> mainThread = daemon(r, "Server thread"));
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> daemon(r, "Craft Scheduler Thread - " + ids.incrementAndGet()));

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private synchronized void busy(int delta) {
        busy += delta;
        if (busy == 0) notifyAll();
    }

    private void queue(ExecutorService on, Runnable r) {
        busy(1);
        try {
            on.execute(() -> { try { r.run(); } finally { busy(-1); } });
        } catch (RuntimeException e) {
            busy(-1);
            throw e;
        }
    }

    // A task does not run once cancelled or once its plugin is disabled.
    private BukkitTask submit(Plugin plugin, Runnable body, ExecutorService on) {
        // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " attempted to register a task while disabled");
        int id = ids.incrementAndGet();
        boolean[] cancelled = {false};
        queue(on, () -> {
            try {
                if (!cancelled[0] && plugin.isEnabled()) body.run();
            } catch (Throwable t) {
                StandInServer.print("[Server] WARN Task #" + id + " for " + plugin.getName() + " generated an exception\n" + StandInServer.trace(t));
            }
        });
        return new BukkitTask() {
            @Override public int getTaskId() { return id; }
            @Override public boolean isCancelled() { return cancelled[0]; }
            @Override public void cancel() { cancelled[0] = true; }
        };
    }

    /**
     * Runs as soon as the main thread is free, not on the next tick as in Bukkit.
     */
    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return submit(plugin, task, main); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return submit(plugin, task, workers); }

    public boolean isMainThread() { return Thread.currentThread() == mainThread; }

    // Runs job on the main thread (at once when already there) and waits for its result.
    public <T> T callMain(Callable<T> job) {
        FutureTask<T> f = new FutureTask<>(job);
        if (isMainThread()) f.run(); else queue(main, f);
        try {
            return f.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // True once nothing is queued or running; false if that did not happen within the timeout.
    public synchronized boolean waitIdle(long timeoutMillis) {
        if (isMainThread() || Thread.currentThread().getName().startsWith("Craft Scheduler")) throw new IllegalStateException("waitIdle on a scheduler thread");
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            for (long left = timeoutMillis; busy > 0; left = end - System.currentTimeMillis()) {
                if (left <= 0) return false;
                wait(left);
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void shutdown() {
        main.shutdownNow();
        workers.shutdownNow();
    }
}
