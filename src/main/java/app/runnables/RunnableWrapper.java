/*
 * Runs a task and reports its outcome to a TaskCompleter in one of three ways, chosen by type.
 * Type 0 records an exception and rethrows it, type 1 records and swallows it, and any other type
 * also completes the future with the null sentinel when the task returns normally.
 */
package app.runnables;

import app.bridge.TaskCompleter;
import app.future.AbstractFutureBase;

public final class RunnableWrapper implements Runnable {
    public final Runnable task;
    public final TaskCompleter callback;
    public final int type;

    public RunnableWrapper(Runnable runnable, TaskCompleter callback, int type) {
        this.type = type;
        this.task = runnable;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                try {
                    this.task.run();
                    return;
                } catch (Exception e) {
                    this.callback.setException(e);
                    throw e;
                }
            case 1:
                try {
                    this.task.run();
                    return;
                } catch (Exception e) {
                    this.callback.setException(e);
                    return;
                }
            default:
                try {
                    this.task.run();
                    TaskFuture future = this.callback.future;
                    future.getClass();
                    // The compare-and-set from null means only a future that is not yet completed
                    // gets completed; one that already holds a value is left as it is.
                    if (AbstractFutureBase.ATOMIC_HELPER.compareAndSetValue(future, null, AbstractFutureBase.NULL_VALUE)) {
                        AbstractFutureBase.complete(future);
                    }
                } catch (Exception e) {
                    this.callback.setException(e);
                }
                return;
        }
    }
}
