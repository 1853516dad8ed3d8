/*
 * One object stands in for three listener types for a NavigationActivity. Each callback only
 * forwards its argument and the stored activity to a static method there, so all handling lives in
 * that activity.
 */
package app.location;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.tasks.OnFailureListener;
import com.selvaren.express.NavigationActivity;

import java.util.Map;

/**
 * Bundles three callbacks. onActivityResult receives the permission result map, onFailure a
 * location failure, and onMapLoaded applies map padding.
 */
public final class NavigationCallbacks implements ActivityResultCallback<Map<String, Boolean>>, OnFailureListener, GoogleMap.OnMapLoadedCallback {
    public final NavigationActivity activity;

    public NavigationCallbacks(NavigationActivity navigationActivity) {
        this.activity = navigationActivity;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> obj) {
        // The map reaches the activity unchanged; this class does not check which entries were
        // granted.
        NavigationActivity.onPermissionResult(this.activity, obj);
    }

    @Override
    public void onFailure(Exception exc) {
        NavigationActivity.retryRouteOnLocationFailure(this.activity, exc);
    }

    @Override // com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback
    public void onMapLoaded() {
        NavigationActivity.applyMapPadding(this.activity);
    }
}
