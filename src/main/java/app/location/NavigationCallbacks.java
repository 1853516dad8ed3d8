package app.location;

import com.google.android.gms.maps.GoogleMap;
import com.selvaren.express.NavigationActivity;

import java.util.Map;

/**
 * Bundles three callbacks. a receives the permission result map, c a location failure, and
 * onMapLoaded applies map padding.
 */
public final class NavigationCallbacks implements androidx.activity.result.b_2, V0.f, GoogleMap.OnMapLoadedCallback {
    public final NavigationActivity activity;

    public NavigationCallbacks(NavigationActivity navigationActivity) {
        this.activity = navigationActivity;
    }

    @Override
    public void a(Object obj) {
        NavigationActivity.onPermissionResult(this.activity, (Map) obj);
    }

    @Override
    public void c(Exception exc) {
        NavigationActivity.retryRouteOnLocationFailure(this.activity, exc);
    }

    @Override // com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback
    public void onMapLoaded() {
        NavigationActivity.applyMapPadding(this.activity);
    }
}
