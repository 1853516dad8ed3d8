package app.sync;

/**
 * Work that runs while the event store is held for it alone.
 */
public interface GuardedTask {
    Object retryEvents();
}
