/*
 * Shared singleton holding a MainBackend; the main looper passed to the constructor is not kept.
 */
package app.tasks;

import app.executor.MainBackend;

import android.os.Looper;

public final class MainExecutorHolder {
    public static final MainExecutorHolder INSTANCE = new MainExecutorHolder(new MainBackend(),
            Looper.getMainLooper());
    public final MainBackend backend;

    public MainExecutorHolder(MainBackend backend, Looper mainLooper) {
        this.backend = backend;
    }
}
