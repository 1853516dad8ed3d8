package app.runnables;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A scheduling thread that only keeps time, and the executor that runs the scheduled work.
 */
public final class SchedulerHost {
    public final ScheduledExecutorService scheduledExecutor;
    public final Executor executor;

    public SchedulerHost(ScheduledExecutorService scheduledExecutor, Executor executor) {
        this.scheduledExecutor = scheduledExecutor;
        this.executor = executor;
    }
}
