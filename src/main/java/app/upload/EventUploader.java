package app.upload;

import app.store.EventStore;

/**
 * Sends stored events; its clock times the next call to each transport.
 */
public final class EventUploader {
    public final EventStore eventStore;
    public final Clock clock;

    public interface Clock {
        long getTime();
    }

    public EventUploader(EventStore eventStore, Clock clock) {
        this.eventStore = eventStore;
        this.clock = clock;
    }
}
