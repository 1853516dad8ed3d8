/*
 * Callbacks for a connection becoming ready or being suspended with an int reason.
 */
package app.tasks;

public interface ConnectionListener {
    void onConnectionSuspended(int reason);

    void onConnected();
}
