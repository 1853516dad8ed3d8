/*
 * Runs DispatchRunnable under Robolectric, where the int argument picks what run does with its
 * target and value, and checks the ordering of TaskQueue. Kind 2 hands a typeface to a callback, 9
 * finishes a job without a reschedule, 10 gives a OnceProvider its single value and 11 feeds a
 * ProviderSet.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;

import app.components.OnceProvider;
import app.components.ProviderSet;
import app.inject.ValueProvider;
import app.runnables.DispatchRunnable;
import app.runnables.PendingHandler;
import app.serial.TaskQueue;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest {
    @Test
    public void typefaceReachesItsCallback() {
        List<Typeface> loaded = new CopyOnWriteArrayList<>();
        // The cast gives the method reference its functional type; the list is read straight after
        // run, so delivery happens synchronously.
        new DispatchRunnable((app.fonts.TypefaceCallback) loaded::add, 2, Typeface.MONOSPACE).run();
        assertEquals(List.of(Typeface.MONOSPACE), loaded);
    }

    @Test
    public void queueRunsTasksInOrderAndKeepsDrainingAfterAFailure() throws Exception {
        // A cached pool can run tasks on different threads, so getting 1 and then 3 shows the
        // queue itself keeps them in order and that task 2's exception does not stop the rest.
        ExecutorService threads = Executors.newCachedThreadPool();
        TaskQueue queue = new TaskQueue(threads);
        List<Integer> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        queue.execute(() -> order.add(1));
        queue.execute(() -> { throw new IllegalStateException("task 2"); });
        queue.execute(() -> order.add(3));
        // Queued last: once it counts down, every earlier task has already had its turn.
        queue.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        threads.shutdown();
        assertEquals(List.of(1, 3), order);
    }

    @Test
    public void jobIsFinishedWithoutReschedule() {
        // get() returns the service without running onCreate, and the value passed to the runnable
        // is null.
        JobInfoSchedulerService service = Robolectric.buildService(JobInfoSchedulerService.class).get();
        new DispatchRunnable(service, 9, null).run();
        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(false, shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void onceProviderTakesItsValueOnce() {
        OnceProvider provider = new OnceProvider(new PendingHandler() { });
        ValueProvider value = () -> "v";
        new DispatchRunnable(provider, 10, value).run();
        // The provider itself is stored as delegate, not the value it gives.
        assertSame(value, provider.delegate);
        try {
            new DispatchRunnable(provider, 10, value).run();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("provide() can be called only once.", e.getMessage());
        }
        try {
            new DispatchRunnable(new OnceProvider(null), 10, value).run();
            fail();
        } catch (NullPointerException expected) {
            // no handler was pending
        }
    }

    @Test
    public void providerSetParksProvidersUntilValuesExist() {
        ProviderSet set = new ProviderSet();
        ValueProvider provider = () -> "value";
        // values is still null, so the provider is parked in pending instead of being asked for
        // its value.
        new DispatchRunnable(set, 11, provider).run();
        assertEquals(Set.of(provider), set.pending);
        set.values = new HashSet();
        new DispatchRunnable(set, 11, provider).run();
        // Once values exists, dispatch adds the provider's value, not the provider.
        assertEquals(Set.of("value"), set.values);
    }
}
