package app.runnables;

/**
 * What waits on a OnceProvider until its value is provided.
 */
public interface PendingHandler {
}
