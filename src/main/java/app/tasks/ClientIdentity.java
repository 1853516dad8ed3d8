/*
 * Pairs a client name with its config; the ClientTag constructor argument is not stored.
 */
package app.tasks;

import app.config.ClientConfig;
import app.tag.ClientTag;

public final class ClientIdentity {
    public final String name;
    public final ClientConfig config;

    public ClientIdentity(String name, ClientConfig config, ClientTag unused) {
        this.name = name;
        this.config = config;
    }
}
