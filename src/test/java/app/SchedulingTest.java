/*
 * Exercises the scheduling helpers against two real single-thread executors, both handed to one
 * SchedulerHost: a "timer" thread that waits and a "worker" thread that runs the work. Each test
 * builds a TaskCompleter over a fresh TaskFuture. It then reads that future to see how the work
 * ended: with a value, with null, or with the cause of a failure. Thread names go into a shared
 * list so the asserts can tell which executor ran a task. The last test checks that threads from
 * PriorityThreadFactory start with the given priority and StrictMode policy.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Process;
import android.os.StrictMode;

import app.bridge.TaskCompleter;
import app.runnables.EventRetryTask;
import app.runnables.PeriodicScheduler;
import app.runnables.PriorityThreadFactory;
import app.runnables.RunnableWrapper;
import app.runnables.SchedulerHost;
import app.runnables.TaskFuture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    /**
     * The names "timer" and "worker" are what later asserts compare against, so renaming either
     * thread breaks those checks.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "timer"));
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "worker"));
    private final SchedulerHost host = new SchedulerHost(timer, worker);
    /**
     * Copy-on-write because tasks append from executor threads while the test thread reads the
     * list.
     */
    private final List<String> ran = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // shutdownNow interrupts periodic ticks still queued, so they cannot keep running after
        // the test ends.
        timer.shutdownNow();
        worker.shutdownNow();
    }

    /**
     * Each call gives a fresh future, so every task completes its own completer and no state
     * carries between checks.
     */
    private TaskCompleter completer() {
        return new TaskCompleter(new TaskFuture());
    }

    @Test
    public void oneShotWorkRunsOnTheHostExecutorAndCompletesItsFuture() throws Exception {
        TaskCompleter runnable = completer();
        // The Runnable cast picks the Runnable overload. The test then waits up to 5 s on the
        // future, which yields null for a Runnable, and checks the work ran on "worker" and not on
        // "timer".
        new EventRetryTask(host, (Runnable) () -> ran.add(Thread.currentThread().getName()), 10, TimeUnit.MILLISECONDS, 0).schedule(runnable);
        assertNull(runnable.future.get(5, TimeUnit.SECONDS));
        assertEquals(List.of("worker"), ran);

        TaskCompleter value = completer();
        // With a Callable, the future carries the callable's return value, here the name of the
        // thread that ran it.
        new EventRetryTask(host, (java.util.concurrent.Callable<String>) () -> Thread.currentThread().getName(), 1, TimeUnit.MILLISECONDS, 1).schedule(value);
        assertEquals("worker", value.future.get(5, TimeUnit.SECONDS));

        TaskCompleter nothing = completer();
        // A Callable that returns null still completes the future, so get returns null at once
        // rather than timing out, and isDone is true.
        new EventRetryTask(host, (java.util.concurrent.Callable<String>) () -> null, 1, TimeUnit.MILLISECONDS, 1).schedule(nothing);
        assertNull(nothing.future.get(5, TimeUnit.SECONDS));
        assertTrue(nothing.future.isDone());

        TaskCompleter failing = completer();
        // The thrown exception reaches get wrapped in an ExecutionException whose cause is the
        // original, with message "boom".
        new EventRetryTask(host, (java.util.concurrent.Callable<String>) () -> { throw new IllegalStateException("boom"); }, 1, TimeUnit.MILLISECONDS, 1).schedule(failing);
        try {
            failing.future.get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertEquals("boom", e.getCause().getMessage());
        }
    }

    @Test
    public void periodicTicksRunOnTheHostExecutorAndRecordFailures() throws Exception {
        // Three ticks with a 5 ms period and no initial delay; the latch lets the test wait up to
        // 5 s regardless of timing.
        CountDownLatch ticks = new CountDownLatch(3);
        ScheduledFuture<?> rate = new PeriodicScheduler(host, () -> { ran.add(Thread.currentThread().getName()); ticks.countDown(); },
                0, 5, TimeUnit.MILLISECONDS, 0).schedule(completer());
        assertTrue(ticks.await(5, TimeUnit.SECONDS));
        // cancel(false) lets a tick already running finish, so ran may hold more than three
        // entries; the allMatch check covers every entry.
        rate.cancel(false);
        assertTrue(ran.stream().allMatch("worker"::equals));

        CountDownLatch failures = new CountDownLatch(2);
        TaskCompleter delayed = completer();
        // Every tick throws, so the latch only reaches zero if a second tick runs after the first
        // failure.
        ScheduledFuture<?> delay = new PeriodicScheduler(host, () -> { failures.countDown(); throw new IllegalStateException("tick"); },
                0, 5, TimeUnit.MILLISECONDS, 1).schedule(delayed);
        // fixed-delay ticks record the failure and keep going
        assertTrue(failures.await(5, TimeUnit.SECONDS));
        delay.cancel(false);
        try {
            // The completer received the tick's exception, so get fails with that cause even
            // though the schedule was cancelled.
            delayed.future.get(1, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertEquals("tick", e.getCause().getMessage());
        }
    }

    @Test
    public void wrapperModesRecordRethrowOrComplete() throws Exception {
        Runnable failing = () -> { throw new IllegalArgumentException("bad"); };
        TaskCompleter rethrown = completer();
        try {
            // With mode 0, the wrapped failure propagates out of run, yet the future is already
            // done by the time the catch runs.
            new RunnableWrapper(failing, rethrown, 0).run();
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(rethrown.future.isDone());
        }
        TaskCompleter swallowed = completer();
        // With mode 1, run returns normally and the future is still completed.
        new RunnableWrapper(failing, swallowed, 1).run();
        assertTrue(swallowed.future.isDone());

        TaskCompleter completed = completer();
        // With mode 2, a Runnable that succeeds completes the future with null.
        new RunnableWrapper(() -> { }, completed, 2).run();
        // the future completes once: a later failure is dropped
        completed.setException(new IllegalStateException("late"));
        assertNull(completed.future.get());
    }

    @Test
    public void threadsGetTheirPriorityAndPolicy() throws Exception {
        // The policy's toString is compared later against the policy read back inside the new
        // thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().penaltyLog().build();
        List<Object> seen = new CopyOnWriteArrayList<>();
        Thread thread = new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND, policy).newThread(() -> {
            seen.add(Process.getThreadPriority(Process.myTid()));
            seen.add(StrictMode.getThreadPolicy().toString());
        });
        thread.start();
        // The join is bounded at 5 s; if the thread never ran, seen stays empty and the assert
        // fails instead of the test hanging.
        thread.join(5000);
        assertEquals(List.of(Process.THREAD_PRIORITY_BACKGROUND, policy.toString()), seen);
    }
}
