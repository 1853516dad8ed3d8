/*
 * Holds a time and a transport key and is applied to a database: apply writes the key's name and
 * the time into transport_contexts with CONFLICT_REPLACE, so a row that clashes on a unique
 * constraint is replaced instead of failing, and it returns null.
 */
package app.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.transport.TransportKey;

import java.util.function.Function;

/**
 * Sets when the transport may be called next, inserting its row when it has none.
 */
public final class NextCallTimeUpdate implements Function<SQLiteDatabase, Object> {
    public final long time;
    public final TransportKey key;

    public NextCallTimeUpdate(long time, TransportKey key) {
        this.time = time;
        this.key = key;
    }

    @Override
    public final Object apply(SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("backend_name", this.key.name);
        values.put("next_request_ms", this.time);
        database.insertWithOnConflict("transport_contexts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return null;
    }
}
