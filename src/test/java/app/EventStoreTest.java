/*
 * Checks EventRetryTask against a real SQLite EventStore under Robolectric. The uploader's clock
 * is fixed at 10000 ms, so a task's delay shows up in transport_contexts as 10000 plus the delay.
 * setUp seeds four events: 1 on a with 0 attempts, 2 on a with 15, and 3 and 4 on b with 15 each.
 */
package app;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.runnables.EventRetryTask;
import app.store.EventStore;
import app.transport.TransportKey;
import app.upload.EventUploader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    private EventStore store;
    private EventUploader uploader;

    @Before
    public void setUp() {
        store = new EventStore(RuntimeEnvironment.getApplication(), "events.db");
        uploader = new EventUploader(store, () -> 10000L);
        event(1, "a", 0);
        event(2, "a", 15);
        event(3, "b", 15);
        event(4, "b", 15);
    }

    private void event(long id, String transport, int attempts) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("transport_name", transport);
        values.put("num_attempts", attempts);
        store.getDatabase().insert("events", null, values);
    }

    /**
     * Joins each row's columns with spaces, reading every column as a string; for example, _id 4
     * with num_attempts 15 gives "4 15".
     */
    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = store.getDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) row.append(i == 0 ? "" : " ").append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void retriedEventsCountUpAndThoseAt16AreDroppedPerTransport() {
        // Attempts rise by one: event 1 goes from 0 to 1, while 2 and 3 reach 16 and are deleted.
        // Drops count under each event's own transport_name, so event 3 counts for b although the
        // key is a; 10000 + 30000 gives 40000.
        new EventRetryTask(uploader, List.of(1L, 2L, 3L), new TransportKey("a"), 30000L).retryEvents();
        assertEquals(List.of("1 1", "4 15"), rows("SELECT _id, num_attempts FROM events ORDER BY _id"));
        assertEquals(List.of("a 0 1", "b 0 1"), rows("SELECT log_source, reason, events_dropped_count FROM log_event_dropped ORDER BY log_source"));
        assertEquals(List.of("a 40000"), rows("SELECT backend_name, next_request_ms FROM transport_contexts"));

        // Event 4 also reaches 16, and b's drop count grows to 2 in its existing row instead of
        // gaining a second row.
        new EventRetryTask(uploader, List.of(4L), new TransportKey("a"), 5000L).retryEvents();
        assertEquals(List.of("a 0 1", "b 0 2"), rows("SELECT log_source, reason, events_dropped_count FROM log_event_dropped ORDER BY log_source"));
    }

    @Test
    public void anEmptyListOnlyMovesTheNextCallTime() {
        // With no ids, no event or drop row changes, and only b's time is set, to 10000 + 500.
        new EventRetryTask(uploader, List.of(), new TransportKey("b"), 500L).retryEvents();
        assertEquals(List.of("1 0", "2 15", "3 15", "4 15"), rows("SELECT _id, num_attempts FROM events ORDER BY _id"));
        assertEquals(List.of("b 10500"), rows("SELECT backend_name, next_request_ms FROM transport_contexts"));
    }
}
