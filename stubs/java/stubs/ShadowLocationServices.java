// Stand-in for the fused location provider of Google Play services: getFusedLocationProviderClient hands out a
// client that takes its fixes from Android's LocationManager (GPS provider), so the platform's location, and
// Robolectric's simulated locations, drive it. It serves the calls the app makes: requestLocationUpdates,
// removeLocationUpdates, getLastLocation and getCurrentLocation.
package stubs;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowLocationServices {
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "requestLocationUpdates": {
                            LocationRequest request = (LocationRequest) args[0];
                            LocationCallback callback = (LocationCallback) args[1];
                            // A callback asked for again keeps its one listener: the new request replaces the old.
                            LocationListener listener = listeners.computeIfAbsent(callback,
                                    c -> location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))));
                            // Only the GPS provider is used, and only the request's interval and
                            // minimum distance are passed on. The real fused client also weighs
                            // the request's priority and can draw on other location sources.
                            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(),
                                    request.getMinUpdateDistanceMeters(), listener, (Looper) args[2]);
                            return Tasks.forResult(null);
                        }
                        case "removeLocationUpdates": {
                            LocationListener listener = listeners.remove(args[0]);
                            if (listener != null) {
                                manager.removeUpdates(listener);
                            }
                            return Tasks.forResult(null);
                        }
                        case "getLastLocation":
                            return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                        case "getCurrentLocation": {
                            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            long maxAge = ((CurrentLocationRequest) args[0]).getMaxUpdateAgeMillis();
                            if (last != null && System.currentTimeMillis() - last.getTime() <= maxAge) {
                                return Tasks.forResult(last);
                            }
                            TaskCompletionSource<Location> source = new TaskCompletionSource<>();
                            // Unlike the real client, this ignores the cancellation token and the
                            // request's priority, so the task stays open until the next GPS fix
                            // arrives.
                            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    manager.removeUpdates(this);
                                    source.trySetResult(location);
                                }
                            }, Looper.getMainLooper());
                            return source.getTask();
                        }
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            // Any other call throws here, whereas the real client would serve it.
                            throw new UnsupportedOperationException(method.getName() + " is not served by the stand-in");
                    }
                });
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return getFusedLocationProviderClient((Context) activity);
    }
}
