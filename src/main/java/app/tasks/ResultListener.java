/*
 * Single-method callback that receives a ConnectionResult.
 */
package app.tasks;

import com.google.android.gms.common.ConnectionResult;

public interface ResultListener {
    void onResult(ConnectionResult connectionResult);
}
