/*
 * Serializes tasks onto another executor: execute queues each task wrapped with this queue, and
 * scheduleNext hands the head to the executor. The next task starts only when scheduleNext is
 * called again.
 */
package app.serial;

import app.runnables.DispatchRunnable;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs its tasks one after another on the given executor, each wrapped as DispatchRunnable type 8.
 */
public final class TaskQueue implements Executor {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private final Executor executor;
    /**
     * The task last handed to the executor; null means idle.
     */
    private Runnable active;

    public TaskQueue(Executor executor) {
        this.executor = executor;
    }

    @Override
    public final synchronized void execute(Runnable runnable) {
        this.tasks.add(new DispatchRunnable(this, 8, runnable));
        // While a task is active, the new one just waits in the deque.
        if (this.active == null) {
            scheduleNext();
        }
    }

    public final synchronized void scheduleNext() {
        this.active = this.tasks.poll();
        if (this.active != null) {
            this.executor.execute(this.active);
        }
    }
}
