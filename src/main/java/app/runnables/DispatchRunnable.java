/*
 * Runs one action picked by the type code fixed at construction, casting target and argument to
 * the types that case expects, so a mismatched pairing fails with ClassCastException only when
 * run() executes. The cases cover running a task under a thread priority and StrictMode policy,
 * completing a future from a Callable, typeface and UI callbacks, a location service status loop,
 * advancing a serial task queue, finishing a scheduled job and registering value providers. The
 * status loop uses two cases together: case 4 fetches the remote status and posts a case 5
 * instance to the service handler, which switches mode only on a change.
 */
package app.runnables;

import app.bridge.TaskCompleter;
import app.components.OnceProvider;
import app.components.ProviderSet;
import app.fonts.TypefaceCallback;
import app.future.AbstractFutureBase;
import app.inject.ValueProvider;
import app.location.StatusChecker;
import app.location.StatusSync;
import app.serial.TaskQueue;

import android.app.job.JobParameters;
import android.content.Context;
import android.graphics.Typeface;
import android.os.StrictMode;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.selvaren.express.InAppNavigationActivity;
import com.selvaren.express.LocationForegroundService;
import com.selvaren.express.MainActivity;
import com.selvaren.express.NavigationActivity;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public final class DispatchRunnable implements Runnable {
    /**
     * The meaning of target and argument depends on type; for example case 5 takes the status
     * string as target and the service as argument.
     */
    public final Object target;
    public final Object argument;
    public final int type;
    /**
     * Installs the value provider once. It throws if delegate already differs from EMPTY;
     * otherwise it clears the pending handler and publishes the delegate together under the
     * provider's lock. The EMPTY check runs before that lock is taken.
     */
    private void provideOnce() {
        final OnceProvider provider = (OnceProvider) this.target;
        ValueProvider value = (ValueProvider) this.argument;
        if (provider.delegate != OnceProvider.EMPTY) {
            throw new IllegalStateException("provide() can be called only once.");
        }
        PendingHandler handler;
        synchronized (provider) {
            handler = provider.handler;
            provider.handler = null;
            provider.delegate = value;
        }
        // Throws NullPointerException when no handler was pending at the swap.
        handler.getClass();
    }

    public DispatchRunnable(Object target, int type, Object argument) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                PriorityThreadFactory factory = (PriorityThreadFactory) this.target;
                // Priority is set on the current thread before the task runs, so it stays in
                // effect after the task returns; the policy is replaced only when one was
                // configured.
                android.os.Process.setThreadPriority(factory.priority);
                StrictMode.ThreadPolicy threadPolicy = factory.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                ((Runnable) this.argument).run();
                return;
            case 1:
                Callable callable = (Callable) this.target;
                TaskCompleter completer = (TaskCompleter) this.argument;
                try {
                    Object call = callable.call();
                    TaskFuture future = completer.future;
                    future.getClass();
                    // A null result is swapped for the NULL_VALUE sentinel because the
                    // compare-and-set below treats null as not yet completed.
                    if (call == null) {
                        call = AbstractFutureBase.NULL_VALUE;
                    }
                    // Only the first completion wins: if the future already holds a value, this
                    // result is dropped and complete() is not called.
                    if (AbstractFutureBase.ATOMIC_HELPER.compareAndSetValue(future, null, call)) {
                        AbstractFutureBase.complete(future);
                        return;
                    }
                    return;
                } catch (Exception e) {
                    completer.setException(e);
                    return;
                }
            case 2:
                TypefaceCallback typefaceCallback = (TypefaceCallback) this.target;
                typefaceCallback.onTypefaceLoaded((Typeface) this.argument);
                return;
            case 3:
                InAppNavigationActivity inAppNavigationActivity = (InAppNavigationActivity) this.target;
                InAppNavigationActivity.showDirectionsError(
                        inAppNavigationActivity,
                        (String) this.argument
                );
                return;
            case 4:
                LocationForegroundService service = (LocationForegroundService) this.target;
                StatusChecker checkerRunnable = (StatusChecker) this.argument;
                try {
                    try {
                        // A missing user_id reads as 0, so with no stored session the loops stop
                        // and the service stops itself instead of polling.
                        if (service.getApplicationContext().getSharedPreferences("mcddealer_prefs", Context.MODE_PRIVATE).getInt("user_id", 0) <= 0) {
                            Log.e("LocationForegroundSvc", "statusChecker sin sesión, deteniendo");
                            service.stopAllLoops();
                            service.stopNow();
                        } else {
                            String status = StatusSync.fetchStatus(service.getApplicationContext());
                            Log.e("LocationForegroundSvc", "statusChecker remoteStatus=" + status + " currentMode=" + service.currentMode + " standby=" + service.standbyStatusPolling);
                            // The comparison with currentMode is not done here; it is handed to
                            // the service handler as a case 5 runnable.
                            service.handler.post(new DispatchRunnable(status, 5, service));
                        }
                    } catch (Exception e) {
                        Log.e("LocationForegroundSvc", "statusChecker error", e);
                        String message = e.getMessage();
                        if (message == null) {
                            message = "";
                        }
                        // The failure is kept in the same preferences under last_service_error,
                        // with an empty message when the exception has none.
                        service.getApplicationContext().getSharedPreferences("mcddealer_prefs", Context.MODE_PRIVATE).edit().putString("last_service_error", "statusChecker: " + message).apply();
                    }
                } finally {
                    // Reschedule the checker while it is still running
                    if (service.statusCheckerRunning) {
                        // Because this is in finally, it runs after success, session loss or error
                        // alike; the delay is 1000 ms while standbyStatusPolling is set and 5000
                        // ms otherwise.
                        service.handler.postDelayed(checkerRunnable, service.standbyStatusPolling ? 1000L : 5000L);
                    }
                }
                return;
            case 5:
                String remoteStatus = (String) this.target;
                LocationForegroundService trackingService = (LocationForegroundService) this.argument;
                // Equal statuses do nothing, so switchToMode is only called on a real change.
                if (!remoteStatus.equals(trackingService.currentMode)) {
                    Log.e("LocationForegroundSvc", "Cambio de modo detectado: " + trackingService.currentMode + " -> " + remoteStatus);
                    trackingService.switchToMode(remoteStatus);
                    return;
                }
                return;
            case 6:
                MainActivity.toggleFrames(
                        (FrameLayout) this.target,
                        (FrameLayout) this.argument
                );
                return;
            case 7:
                NavigationActivity.drawRoutePolyline(
                        (NavigationActivity) this.target,
                        (List) this.argument
                );
                return;
            case 8:
                TaskQueue queue = (TaskQueue) this.target;
                Runnable runnable2 = (Runnable) this.argument;
                queue.getClass();
                try {
                    runnable2.run();
                    return;
                } finally {
                    // scheduleNext runs in finally, so a throwing task still lets the queue
                    // advance before the exception propagates.
                    queue.scheduleNext();
                }
            case 9:
                JobInfoSchedulerService jobService = (JobInfoSchedulerService) this.target;
                // Passing false tells the job scheduler that the job is done and needs no
                // reschedule.
                jobService.jobFinished((JobParameters) this.argument, false);
                return;
            case 10:
                provideOnce();
                return;
            default:
                final ProviderSet providerSet = (ProviderSet) this.target;
                ValueProvider provider = (ValueProvider) this.argument;
                Object internal = provider;
                synchronized (providerSet) {
                    // Before values exists, providers are queued unresolved in pending. After
                    // that, each provider is resolved with get() while the lock is held, and its
                    // value is added to values.
                    Set set = providerSet.values == null ? providerSet.pending : providerSet.values;
                    if (providerSet.values != null) {
                        internal = provider.get();
                    }
                    set.add(internal);
                    return;
                }
        }
    }
}
