package plugin.siren.Utils.Update;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * The single background thread every remote check runs on, owned by this plugin so it can be
 * started and stopped independently of shared pools.
 */
final class RemoteScheduler {

    /**
     * Only accessed under the class lock, in executor(), isRunning() and shutdown().
     */
    private static ScheduledExecutorService executor;

    private RemoteScheduler() {}

    /** The executor, starting it if this is the first use or it was shut down. Never null. */
    @Nonnull
    private static synchronized ScheduledExecutorService executor() {
        // A shut-down executor is replaced on next use, so execute or schedule after shutdown()
        // starts a fresh thread. Tasks run one at a time, so a slow fetch delays every later task.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "cultivation-remote-checks");
                // Daemon: plugin stop must not be held open for a request in flight.
                thread.setDaemon(true);
                return thread;
            });
        }
        return executor;
    }

    /** Runs {@code task} as soon as the thread is free. */
    static void execute(@Nonnull Runnable task) {
        executor().execute(task);
    }

    /** Runs {@code task} once after the delay. */
    @Nonnull
    static ScheduledFuture<?> schedule(
            @Nonnull Runnable task, long delay, @Nonnull TimeUnit unit) {
        return executor().schedule(task, delay, unit);
    }

    /** Runs {@code task} repeatedly at a fixed rate after the initial delay. */
    @Nonnull
    static ScheduledFuture<?> scheduleAtFixedRate(
            @Nonnull Runnable task, long initialDelay, long period, @Nonnull TimeUnit unit) {
        return executor().scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    /** True once the executor is up and accepting work. */
    static synchronized boolean isRunning() {
        return executor != null && !executor.isShutdown();
    }

    /** Stops the thread. Anything queued and not yet running is discarded. */
    static synchronized void shutdown() {
        if (executor != null) {
            // Interrupts a running task and drops queued and periodic ones, so the recurring
            // sweeps stop as well.
            executor.shutdownNow();
        }
    }
}
