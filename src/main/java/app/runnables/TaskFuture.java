package app.runnables;

import app.future.AbstractFutureBase;

/**
 * The future that a scheduled task completes through its TaskCompleter.
 */
public final class TaskFuture extends AbstractFutureBase {
}
