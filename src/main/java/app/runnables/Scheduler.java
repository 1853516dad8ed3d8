package app.runnables;

import app.bridge.TaskCompleter;

import java.util.concurrent.ScheduledFuture;

/**
 * Schedules its work on a host and completes the given completer's future with the outcome.
 */
public interface Scheduler {
    ScheduledFuture schedule(TaskCompleter completer);
}
