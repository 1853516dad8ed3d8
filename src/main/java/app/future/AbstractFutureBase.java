/*
 * Holds a one-shot result slot that is filled by compare-and-set from null and that readers block
 * on. setException and cancel both go through ATOMIC_HELPER, so only the first completion lands.
 * The winner then calls complete, which notifies under the future's monitor, the same monitor both
 * get methods wait on. result turns the filled slot into the caller's outcome: a cancellation is
 * thrown as is, any other failure is wrapped in ExecutionException, and NULL_VALUE comes back as
 * null.
 */
package app.future;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A future whose value slot is set once. null in the slot means not completed, NULL_VALUE a null
 * result, a Failure an exception or a cancellation.
 */
public abstract class AbstractFutureBase implements Future<Object> {
    /**
     * A distinct sentinel, so a real null result can be stored without reading as not completed.
     */
    public static final Object NULL_VALUE = new Object();
    public static final AtomicHelper ATOMIC_HELPER = new AtomicHelper();
    volatile Object value;

    public static final class AtomicHelper {
        /**
         * The updater needs value to be a volatile field of this name; renaming or changing the
         * field makes AtomicHelper fail when its class initializes.
         */
        private static final AtomicReferenceFieldUpdater<AbstractFutureBase, Object> VALUE =
                AtomicReferenceFieldUpdater.newUpdater(AbstractFutureBase.class, Object.class, "value");

        public final boolean compareAndSetValue(AbstractFutureBase future, Object expect, Object update) {
            return VALUE.compareAndSet(future, expect, update);
        }
    }

    private static final class Failure {
        final Throwable cause;

        Failure(Throwable cause) {
            this.cause = cause;
        }
    }

    /**
     * Wakes the threads waiting in get once the slot is set.
     */
    public static void complete(AbstractFutureBase future) {
        synchronized (future) {
            future.notifyAll();
        }
    }

    public boolean setException(Throwable error) {
        // Expecting null means a second call, or one after cancel, leaves the first outcome in
        // place and returns false.
        if (ATOMIC_HELPER.compareAndSetValue(this, null, new Failure(error))) {
            complete(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // mayInterruptIfRunning is ignored; cancelling is just storing a CancellationException
        // failure, so it returns false once the future is done.
        return setException(new CancellationException());
    }

    @Override
    public boolean isCancelled() {
        Object current = this.value;
        return current instanceof Failure && ((Failure) current).cause instanceof CancellationException;
    }

    @Override
    public boolean isDone() {
        return this.value != null;
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        // The slot is checked under the monitor that complete must take before notifyAll, so a
        // completion cannot slip in between the check and wait.
        synchronized (this) {
            while (this.value == null) {
                wait();
            }
        }
        return result();
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this) {
            while (this.value == null) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new TimeoutException();
                }
                // timedWait can return early on a notify or spuriously, so the loop recomputes
                // what is left: with a 2 s timeout and a wake after 1.5 s, it waits about 0.5 s
                // more.
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
        }
        return result();
    }

    private Object result() throws ExecutionException {
        Object current = this.value;
        if (current instanceof Failure) {
            Throwable cause = ((Failure) current).cause;
            // A cancellation is rethrown unwrapped, as Future.get requires.
            if (cause instanceof CancellationException) {
                throw (CancellationException) cause;
            }
            throw new ExecutionException(cause);
        }
        return current == NULL_VALUE ? null : current;
    }
}
