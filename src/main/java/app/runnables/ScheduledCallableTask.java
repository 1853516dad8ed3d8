package app.runnables;

import app.bridge.TaskCompleter;

import java.util.concurrent.Callable;

/**
 * Runs on the scheduled executor and only hands the callable, as DispatchRunnable type 1, to
 * host.executor.
 */
public final class ScheduledCallableTask implements Runnable {
    public final SchedulerHost owner;
    public final Callable callable;
    public final TaskCompleter completer;

    public ScheduledCallableTask(SchedulerHost host, Callable callable, TaskCompleter completer) {
        this.owner = host;
        this.callable = callable;
        this.completer = completer;
    }

    @Override
    public final void run() {
        this.owner.executor.execute(new DispatchRunnable(this.callable, 1, this.completer));
    }
}
