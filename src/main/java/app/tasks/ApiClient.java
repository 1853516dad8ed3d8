/*
 * Contract for a connectable service client: connect and disconnect, report connection state,
 * features, scopes and sign-in needs, register connection callbacks, hand the remote service to a
 * completer and dump state.
 */
package app.tasks;

import app.bridge.TaskCompleter;
import app.client.ServiceAccessor;

import com.google.android.gms.common.Feature;

import java.util.Set;

public interface ApiClient {
    boolean isConnected();

    Feature[] getAvailableFeatures();

    Set getScopes();

    void connect();

    boolean requiresSignIn();

    void registerListener(ConnectionListener connectionCallbacks);

    void dump(ServiceAccessor writer, Set prefixes);

    void disconnect();

    String getEndpointPackageName();

    void onUserSignedIn(String accountName);

    void getRemoteService(TaskCompleter callbacks);

    boolean isConnecting();

    int getMinApkVersion();
}
