package app.tasks;

import app.common.ConnectionOutcome;

/**
 * Receives the outcome of a connection attempt.
 */
public interface ResultListener {
    void onResult(ConnectionOutcome connectionResult);
}
