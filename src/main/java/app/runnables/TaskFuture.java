package app.runnables;

import app.future.AbstractFutureBase;

/**
 * The future that a scheduled task completes through its MainActivityBridge.
 */
public final class TaskFuture extends AbstractFutureBase {
}
