/*
 * Starts a periodic run of a Runnable on the host's scheduled executor, at a fixed rate for type 0
 * and with a fixed delay for any other type. Each tick only hands a RunnableWrapper to
 * host.executor. On the fixed-rate path, task exceptions are recorded and then rethrown; on the
 * fixed-delay path they are recorded and swallowed.
 */
package app.runnables;

import app.bridge.TaskCompleter;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class PeriodicScheduler implements Scheduler {
    public final long initialDelay;
    public final long period;
    public final SchedulerHost owner;
    public final Runnable task;
    public final TimeUnit unit;
    public final int type;

    public PeriodicScheduler(SchedulerHost host, Runnable runnable, long initialDelay, long period, TimeUnit timeUnit, int type) {
        this.type = type;
        this.owner = host;
        this.task = runnable;
        this.initialDelay = initialDelay;
        this.period = period;
        this.unit = timeUnit;
    }

    @Override
    public final ScheduledFuture schedule(TaskCompleter completer) {
        switch (type) {
            case 0:
                SchedulerHost host = this.owner;
                host.getClass();
                // ScheduledTaskRunnable type 0 builds a rethrowing wrapper and type 2 a swallowing
                // one; the rethrow happens on host.executor, not on the scheduling thread.
                ScheduledTaskRunnable fixedRateRunnable = new ScheduledTaskRunnable(host, this.task, completer, 0);
                return host.scheduledExecutor.scheduleAtFixedRate(fixedRateRunnable, this.initialDelay, this.period, this.unit);
            default:
                SchedulerHost host2 = this.owner;
                host2.getClass();
                ScheduledTaskRunnable fixedDelayRunnable = new ScheduledTaskRunnable(host2, this.task, completer, 2);
                return host2.scheduledExecutor.scheduleWithFixedDelay(fixedDelayRunnable, this.initialDelay, this.period, this.unit);
        }
    }
}
