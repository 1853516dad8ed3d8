/*
 * Scheduled-executor callback that never runs the task itself. Each firing creates a
 * RunnableWrapper and passes it to the host's executor, so the task's work happens off the
 * scheduling thread. The type maps to the wrapper's mode: 0 to the rethrowing type 0, 1 to the
 * completing type 2, and anything else to the swallowing type 1.
 */
package app.runnables;

import app.bridge.TaskCompleter;

public final class ScheduledTaskRunnable implements Runnable {
    public final SchedulerHost owner;
    public final Runnable task;
    public final TaskCompleter callback;
    public final int type;

    public ScheduledTaskRunnable(SchedulerHost host, Runnable runnable, TaskCompleter callback, int type) {
        this.type = type;
        this.owner = host;
        this.task = runnable;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                SchedulerHost host = this.owner;
                host.getClass();
                RunnableWrapper runnableWrapper = new RunnableWrapper(this.task, this.callback, 0);
                // A new wrapper is created on each firing, so a periodic schedule submits one
                // executor task per tick.
                host.executor.execute(runnableWrapper);
                return;
            case 1:
                SchedulerHost host2 = this.owner;
                host2.getClass();
                RunnableWrapper runnableWrapper2 = new RunnableWrapper(this.task, this.callback, 2);
                host2.executor.execute(runnableWrapper2);
                return;
            default:
                SchedulerHost host3 = this.owner;
                host3.getClass();
                RunnableWrapper runnableWrapper3 = new RunnableWrapper(this.task, this.callback, 1);
                host3.executor.execute(runnableWrapper3);
                return;
        }
    }
}
