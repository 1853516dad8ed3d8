/*
 * A result that reports its outcome as a Status.
 */
package app.tasks;

import com.google.android.gms.common.api.Status;

public interface Result {
    Status getStatus();
}
