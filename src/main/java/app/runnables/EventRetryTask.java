/*
 * Serves two roles, chosen by the constructor. With types 0 and 1 it schedules a Runnable or
 * Callable for one delayed run on a SchedulerHost's scheduled executor. With the four-argument
 * constructor (type 2) it acts as a guarded task: it bumps retry counts for a batch of events,
 * drops events that reached the retry limit and pushes back the transport's next call time. The
 * owner, events and unit fields hold different types in each role.
 */
package app.runnables;

import app.bridge.TaskCompleter;
import app.events.DropReason;
import app.store.EventStore;
import app.store.NextCallTimeUpdate;
import app.sync.GuardedTask;
import app.transport.TransportKey;
import app.upload.EventUploader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class EventRetryTask implements Scheduler, GuardedTask {
    public final Object owner;
    public final Object events;
    public final Object unit;
    public final long delay;
    public final int type;

    public EventRetryTask(SchedulerHost host, Object task, long delay, TimeUnit timeUnit, int type) {
        this.type = type;
        this.owner = host;
        this.events = task;
        this.delay = delay;
        this.unit = timeUnit;
    }

    @Override
    public final ScheduledFuture schedule(TaskCompleter completer) {
        // Type 0 wraps a Runnable so that, once the delay passes, it runs on the host's executor
        // and completes the future with the null sentinel; any other type wraps a Callable in
        // ScheduledCallableTask.
        switch (type) {
            case 0:
                SchedulerHost host = (SchedulerHost) this.owner;
                host.getClass();
                ScheduledTaskRunnable scheduledRunnable = new ScheduledTaskRunnable(host, (Runnable) this.events, completer, 1);
                return host.scheduledExecutor.schedule(scheduledRunnable, this.delay, (TimeUnit) this.unit);
            default:
                SchedulerHost host2 = (SchedulerHost) this.owner;
                host2.getClass();
                ScheduledCallableTask callableTask = new ScheduledCallableTask(host2, (Callable) this.events, completer);
                return host2.scheduledExecutor.schedule(callableTask, this.delay, (TimeUnit) this.unit);
        }
    }

    @Override
    public final Object retryEvents() {
        EventUploader uploader = (EventUploader) this.owner;
        EventStore store = uploader.eventStore;
        store.getClass();
        Iterable iterable = (Iterable) this.events;
        if (iterable.iterator().hasNext()) {
            // The update, the drop count and the delete share one transaction, so a failure before
            // setTransactionSuccessful leaves the attempt counts unchanged.
            String update = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + EventStore.toIdList(iterable);
            SQLiteDatabase database = store.getDatabase();
            database.beginTransaction();
            try {
                database.compileStatement(update).execute();
                // The threshold covers every stored event, not just this batch: an event at 15
                // attempts that reaches 16 here is recorded as dropped for its transport and then
                // deleted.
                Cursor cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name", null);
                try {
                    while (cursor.moveToNext()) {
                        store.recordDroppedEvents(cursor.getInt(0), DropReason.MAX_RETRIES_REACHED, cursor.getString(1));
                    }
                } finally {
                    cursor.close();
                }
                database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        // This also runs for an empty batch, so the next call time moves to now plus delay; for
        // example, 1000 plus 30000 gives 31000.
        long nextCallTime = uploader.clock.getTime() + this.delay;
        store.runTransaction(new NextCallTimeUpdate(nextCallTime, (TransportKey) this.unit));
        return null;
    }

    public EventRetryTask(EventUploader uploader, Iterable iterable, TransportKey transportKey, long delay) {
        this.type = 2;
        this.owner = uploader;
        this.events = iterable;
        this.unit = transportKey;
        this.delay = delay;
    }
}
