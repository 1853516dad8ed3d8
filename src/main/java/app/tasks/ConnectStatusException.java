/*
 * StatusException subtype that carries a Status and adds no fields or behaviour.
 */
package app.tasks;

import com.google.android.gms.common.api.Status;

public final class ConnectStatusException extends StatusException {
    public ConnectStatusException(Status status) {
        super(status);
    }
}
