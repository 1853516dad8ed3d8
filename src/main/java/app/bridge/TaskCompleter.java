package app.bridge;

import app.runnables.TaskFuture;

/**
 * Completes one TaskFuture from the code that does the work.
 */
public final class TaskCompleter {
    public final TaskFuture future;

    public TaskCompleter(TaskFuture future) {
        this.future = future;
    }

    /**
     * Fails the future, unless it already completed.
     */
    public final boolean setException(Throwable error) {
        return this.future.setException(error);
    }
}
