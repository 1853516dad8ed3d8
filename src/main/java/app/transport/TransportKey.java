package app.transport;

/**
 * Names the transport whose events are sent together.
 */
public final class TransportKey {
    public final String name;

    public TransportKey(String name) {
        this.name = name;
    }
}
