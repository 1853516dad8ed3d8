package app.components;

import app.inject.ValueProvider;
import app.runnables.PendingHandler;

/**
 * A provider whose delegate is set once, by DispatchRunnable type 10. Until then it is EMPTY and a
 * handler waits for it.
 */
public final class OnceProvider {
    public static final ValueProvider EMPTY = () -> null;
    public ValueProvider delegate = EMPTY;
    public PendingHandler handler;

    public OnceProvider(PendingHandler handler) {
        this.handler = handler;
    }
}
