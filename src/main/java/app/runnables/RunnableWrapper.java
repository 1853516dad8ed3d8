package app.runnables;

import app.bridge.TaskCompleter;
import app.future.AbstractFutureBase;

/**
 * Mode 0 records a failure and rethrows it. Mode 1 records it and returns normally. Other modes
 * also complete the future with NULL_VALUE on success.
 */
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
        TaskCompleter completer;
        Runnable runnable;
        switch (type) {
            case 0:
                runnable = this.task;
                try {
                    runnable.run();
                    return;
                } catch (Exception e) {
                    completer = this.callback;
                    completer.setException(e);
                    // Rethrown after recording, so the executor running this wrapper also sees the
                    // failure.
                    throw e;
                }
            case 1:
                runnable = this.task;
                try {
                    runnable.run();
                    return;
                } catch (Exception e) {
                    completer = this.callback;
                    completer.setException(e);
                    return;
                }
            default:
                Runnable runnable2 = this.task;
                TaskCompleter completer2 = this.callback;
                try {
                    runnable2.run();
                    TaskFuture future = (TaskFuture) completer2.future;
                    future.getClass();
                    // Success with no value is stored as NULL_VALUE, since null marks an
                    // uncompleted future. If a value is already set, the CAS fails silently.
                    Object obj = AbstractFutureBase.NULL_VALUE;

                    if (AbstractFutureBase.ATOMIC_HELPER.compareAndSetValue(future, null, obj)) {
                        AbstractFutureBase.complete(future);
                    }
                } catch (Exception e) {
                    completer2.setException(e);
                }
                return;
        }
    }
}
