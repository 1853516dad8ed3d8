package app.runnables;

import android.os.StrictMode;

import java.util.concurrent.ThreadFactory;

/**
 * Makes threads that run their task, as DispatchRunnable type 0, under a process priority and an
 * optional StrictMode thread policy.
 */
public final class PriorityThreadFactory implements ThreadFactory {
    public final int priority;
    public final StrictMode.ThreadPolicy threadPolicy;

    public PriorityThreadFactory(int priority, StrictMode.ThreadPolicy threadPolicy) {
        this.priority = priority;
        this.threadPolicy = threadPolicy;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(new DispatchRunnable(this, 0, runnable));
    }
}
