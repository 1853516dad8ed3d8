// Stand-in for the Google Maps renderer, which needs Google Play services: Robolectric shadows of the map
// classes the app calls. getMapAsync calls back with a map that keeps its markers, polylines, camera, padding,
// style, map type and UI settings, and calls the map-loaded callback. The map fragment's view is a plain area of
// one light colour, so the Maps library's "won't run without Google Play services" notice is never built. The model
// classes (LatLng, PolylineOptions, CameraPosition ...) stay real.
package stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each shadow keeps what the app hands it in public fields so a test can read it back, such as the
 * markers and polylines lists, padding, style and the settings map; a polyline keeps a link to its
 * map's shadow so remove can drop it from that list.
 */
public final class ShadowMaps {
    @Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
    public static class ShadowSupportMapFragment {
        public GoogleMap map;

        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = new View(inflater.getContext());
            view.setBackgroundColor(0xFFE8E6E1);
            return view;
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            if (map == null) {
                map = Shadow.newInstanceOf(GoogleMap.class);
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }

    @Implements(value = GoogleMap.class, isInAndroidSdk = false)
    public static class ShadowGoogleMap {
        public final List<Marker> markers = new ArrayList<>();
        public final List<Polyline> polylines = new ArrayList<>();
        public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
        public int[] padding = new int[4];
        public MapStyleOptions style;
        public int mapType = GoogleMap.MAP_TYPE_NORMAL;
        private UiSettings uiSettings;

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            Marker marker = Shadow.newInstanceOf(Marker.class);
            ShadowMarker shadow = Shadow.extract(marker);
            // Only position and title are kept from the options, and the other marker options are
            // dropped, unlike the real map, which draws them.
            shadow.position = options.getPosition();
            shadow.title = options.getTitle();
            markers.add(marker);
            return marker;
        }

        @Implementation
        protected Polyline addPolyline(PolylineOptions options) {
            Polyline polyline = Shadow.newInstanceOf(Polyline.class);
            ShadowPolyline shadow = Shadow.extract(polyline);
            shadow.points = new ArrayList<>(options.getPoints());
            shadow.map = this;
            polylines.add(polyline);
            return polyline;
        }

        @Implementation
        protected void moveCamera(CameraUpdate update) {
            ShadowCameraUpdate shadow = Shadow.extract(update);
            // A bounds update only recentres on the middle of the bounds and keeps the current
            // zoom, while the real map also zooms to fit the bounds and padding.
            camera = shadow.position != null ? shadow.position
                    : new CameraPosition(shadow.bounds.getCenter(), camera.zoom, camera.tilt, camera.bearing);
        }

        @Implementation
        protected void animateCamera(CameraUpdate update) {
            moveCamera(update);
        }

        @Implementation
        protected void animateCamera(CameraUpdate update, int durationMs, GoogleMap.CancelableCallback callback) {
            moveCamera(update);
            // The callback finishes at once, inside the call; the real map calls onFinish only
            // after the animation has run.
            if (callback != null) {
                callback.onFinish();
            }
        }

        @Implementation
        protected CameraPosition getCameraPosition() {
            return camera;
        }

        @Implementation
        protected void setPadding(int left, int top, int right, int bottom) {
            padding = new int[]{left, top, right, bottom};
        }

        @Implementation
        protected boolean setMapStyle(MapStyleOptions options) {
            style = options;
            // Always true here, while the real map returns false when the style cannot be parsed.
            return true;
        }

        @Implementation
        protected void setMapType(int type) {
            mapType = type;
        }

        @Implementation
        protected UiSettings getUiSettings() {
            if (uiSettings == null) {
                uiSettings = Shadow.newInstanceOf(UiSettings.class);
            }
            return uiSettings;
        }

        @Implementation
        protected void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback callback) {
            new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
        }
    }

    @Implements(value = Marker.class, isInAndroidSdk = false)
    public static class ShadowMarker {
        public LatLng position;
        public String title;

        @Implementation
        protected LatLng getPosition() {
            return position;
        }

        @Implementation
        protected void setPosition(LatLng latLng) {
            position = latLng;
        }

        @Implementation
        protected String getTitle() {
            return title;
        }
    }

    @Implements(value = Polyline.class, isInAndroidSdk = false)
    public static class ShadowPolyline {
        public List<LatLng> points;
        ShadowGoogleMap map;

        @Implementation
        protected List<LatLng> getPoints() {
            return points;
        }

        @Implementation
        protected void remove() {
            map.polylines.removeIf(p -> ((ShadowPolyline) Shadow.extract(p)) == this);
        }
    }

    /**
     * Keeps each UI setting by name, e.g. "setCompassEnabled" -> false.
     */
    @Implements(value = UiSettings.class, isInAndroidSdk = false)
    public static class ShadowUiSettings {
        public final Map<String, Boolean> settings = new HashMap<>();

        @Implementation
        protected void setMyLocationButtonEnabled(boolean enabled) {
            settings.put("setMyLocationButtonEnabled", enabled);
        }

        @Implementation
        protected void setRotateGesturesEnabled(boolean enabled) {
            settings.put("setRotateGesturesEnabled", enabled);
        }

        @Implementation
        protected void setTiltGesturesEnabled(boolean enabled) {
            settings.put("setTiltGesturesEnabled", enabled);
        }

        @Implementation
        protected void setZoomControlsEnabled(boolean enabled) {
            settings.put("setZoomControlsEnabled", enabled);
        }

        @Implementation
        protected void setCompassEnabled(boolean enabled) {
            settings.put("setCompassEnabled", enabled);
        }
    }

    @Implements(value = CameraUpdate.class, isInAndroidSdk = false)
    public static class ShadowCameraUpdate {
        public CameraPosition position;
        public LatLngBounds bounds;
    }

    @Implements(value = CameraUpdateFactory.class, isInAndroidSdk = false)
    public static class ShadowCameraUpdateFactory {
        private static CameraUpdate update(CameraPosition position, LatLngBounds bounds) {
            CameraUpdate update = Shadow.newInstanceOf(CameraUpdate.class);
            ShadowCameraUpdate shadow = Shadow.extract(update);
            shadow.position = position;
            shadow.bounds = bounds;
            return update;
        }

        @Implementation
        protected static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
            return update(new CameraPosition(latLng, zoom, 0f, 0f), null);
        }

        @Implementation
        protected static CameraUpdate newCameraPosition(CameraPosition position) {
            return update(position, null);
        }

        @Implementation
        protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
            return update(null, bounds);
        }
    }

    @Implements(value = BitmapDescriptorFactory.class, isInAndroidSdk = false)
    public static class ShadowBitmapDescriptorFactory {
        @Implementation
        protected static BitmapDescriptor defaultMarker(float hue) {
            // The hue is ignored, so every marker gets a plain descriptor, unlike the real
            // factory, which tints it.
            return Shadow.newInstanceOf(BitmapDescriptor.class);
        }
    }
}
