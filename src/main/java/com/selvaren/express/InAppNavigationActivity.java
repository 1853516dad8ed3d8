/*
 * Runs a walking turn-by-turn navigation screen: destination and optional origin coordinates come
 * from the launching intent, a route is fetched from the Directions web service on a background
 * thread, its overview polyline is decoded and drawn, and its steps become TripPoint entries.
 * Fused location fixes arrive on the main looper, are filtered by accuracy and smoothed, and then
 * drive the on-screen instructions, spoken prompts through TextToSpeech, step advancement, arrival
 * detection and a tilted camera that follows a look-ahead bearing along the route. Route state
 * (navSteps, currentRoutePoints, currentStepIndex) is replaced and read on the UI thread, while
 * network work runs on plain threads that post their results back. The first route request waits
 * for onMapReady, and location updates start only while fine or coarse permission is held. After
 * two consecutive off-route updates, a new route is requested from the current smoothed position.
 */
package com.selvaren.express;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.location.TripPoint;
import app.runnables.DispatchRunnable;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.Task;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppNavigationActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "InAppNavActivity";
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code go to the
     * superclass.
     */
    private static final int REQ_PERM_LOCATION = 1101;

    //Ajustes de navegación.
    private static final double STEP_ANNOUNCE_DISTANCE_METERS = 45.0;
    /**
     * Coming within 18 m of a step's end advances to the next step. Because this is inside the 45
     * m announce radius, there is a band of updates between 45 m and 18 m in which the step can be
     * spoken before it is left.
     */
    private static final double STEP_REACHED_DISTANCE_METERS = 18.0;
    /**
     * Measured in a straight line to the destination coordinates, not along the route.
     */
    private static final double ARRIVAL_DISTANCE_METERS = 22.0;

    //Estabilidad y recalculo.
    private static final float MAX_ACCEPTABLE_ACCURACY_METERS = 35f;
    /**
     * Fixes reporting worse than 35 m accuracy are dropped before smoothing. A kept fix counts as
     * an off-route hit when it is 5 m or more from every polyline segment.
     */
    private static final double OFF_ROUTE_RECALC_THRESHOLD_METERS = 5.0;
    /**
     * Measured from the start of the previous recalculation. Updates that fall inside this gap
     * return before the hit counter is touched.
     */
    private static final long RECALC_MIN_INTERVAL_MS = 1500;
    /**
     * Hits must be consecutive: any on-route update resets the counter to zero.
     */
    private static final int OFF_ROUTE_CONFIRMATION_COUNT = 2;
    /**
     * Size of the sliding window of smoothed positions; its oldest and newest entries give the
     * recent movement bearing.
     */
    private static final int MAX_RECENT_POSITIONS = 6;

    private FusedLocationProviderClient fusedClient;
    private LocationCallback locationCallback;

    private GoogleMap googleMap;
    private Polyline routePolyline;

    private TextView tvPrimaryInstruction;
    private TextView tvSecondaryInstruction;
    private TextView tvPrimaryDistance;
    private TextView tvEta;
    private TextView tvBottomMeta;
    private TextView tvSpeedBadge;
    private ImageView ivPrimaryManeuver;
    private ImageView ivVehicleIndicator;
    private ImageButton btnStopInAppNav;
    private ImageButton btnRecenterMap;
    private ImageButton btnCompass;
    private ImageButton btnRouteOptions;
    private ImageButton btnMuteVoice;

    /**
     * Stays 0.0 when the extra is missing or unparseable, so the route would then target 0,0.
     */
    private double destLat = 0.0;
    private double destLng = 0.0;
    /**
     * Used only when both extras parse; otherwise the route request asks the fused provider for
     * the device position.
     */
    private Double originLat = null;
    private Double originLng = null;

    /**
     * One client shared by the initial route request and by every recalculation.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    private TextToSpeech tts;
    private boolean voiceMuted = false;

    /**
     * Steps of the current route, rebuilt by parseStepsFromDirectionsJson on the UI thread;
     * currentStepIndex points into this list.
     */
    private final List<TripPoint> navSteps = new ArrayList<>();
    /**
     * Decoded overview polyline of the current route, used for the look-ahead bearing and the
     * off-route checks.
     */
    private final List<LatLng> currentRoutePoints = new ArrayList<>();
    /**
     * Sliding window of at most MAX_RECENT_POSITIONS smoothed positions, oldest first.
     */
    private final ArrayList<LatLng> recentPositions = new ArrayList<>();

    /**
     * Advanced only by updateNavigationForLocation; reset to 0 by startNavigation and by each
     * applied recalculation.
     */
    private int currentStepIndex = 0;
    private boolean navActive = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Together with lastSpeakAtMs, blocks the same instruction from repeating within 9 s.
     */
    private String lastSpokenInstruction = "";
    private long lastSpeakAtMs = 0;

    /**
     * Smoothing state for the camera target; null makes the next target apply unchanged.
     */
    private LatLng lastCameraTarget = null;
    /**
     * State of the position low-pass filter. It is updated on every accepted fix, even before the
     * map is ready.
     */
    private LatLng lastAcceptedLatLng = null;
    /**
     * Smoothed position from the previous update, used as a bearing fallback when the recent
     * window has moved too little.
     */
    private LatLng previousAcceptedPosition = null;
    /**
     * Latest smoothed position; recenterMapNow returns early while it is null.
     */
    private LatLng lastKnownPosition = null;

    /**
     * Copy of smoothedMapBearing, reused by recenterMapNow.
     */
    private float lastKnownBearing = 0f;

    private float smoothedMapBearing = 0f;
    /**
     * While false, the next bearing update uses factor 1.0 and snaps straight to its target
     * instead of easing toward it.
     */
    private boolean hasSmoothedMapBearing = false;

    /**
     * Set when a recalculation is sent. It is cleared by the worker thread's finally block, or at
     * once when no key is configured.
     */
    private boolean routeRecalcInProgress = false;
    private long lastRouteRecalcAtMs = 0;
    /**
     * Once true, the arrival texts stay on screen and the arrival branch does not run again until
     * startNavigation.
     */
    private boolean destinationAnnounced = false;
    /**
     * Consecutive off-route updates counted by maybeRecalculateRoute.
     */
    private int offRouteHitCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_navigation);

        ivPrimaryManeuver = findViewById(R.id.ivPrimaryManeuver);
        tvPrimaryDistance = findViewById(R.id.tvPrimaryDistance);
        tvPrimaryInstruction = findViewById(R.id.tvPrimaryInstruction);
        tvSecondaryInstruction = findViewById(R.id.tvSecondaryInstruction);
        tvSpeedBadge = findViewById(R.id.tvSpeedBadge);
        tvEta = findViewById(R.id.tvEta);
        tvBottomMeta = findViewById(R.id.tvBottomMeta);

        btnStopInAppNav = findViewById(R.id.btnStopInAppNav);
        btnRecenterMap = findViewById(R.id.btnRecenterMap);
        btnCompass = findViewById(R.id.btnCompass);
        btnRouteOptions = findViewById(R.id.btnRouteOptions);
        btnMuteVoice = findViewById(R.id.btnMuteVoice);

        ivVehicleIndicator = findViewById(R.id.ivVehicleIndicator);

        // Coordinates arrive as string extras and are parsed individually.
        String sd = getIntent().getStringExtra("dest_lat");
        String sg = getIntent().getStringExtra("dest_lng");
        String os = getIntent().getStringExtra("origin_lat");
        String og = getIntent().getStringExtra("origin_lng");

        if (sd != null) {
            // A parse failure leaves the field at its default: 0.0 for the destination, null for
            // the origin.
            try { destLat = Double.parseDouble(sd); } catch (Exception ignored) {}
        }
        if (sg != null) {
            try { destLng = Double.parseDouble(sg); } catch (Exception ignored) {}
        }
        if (os != null) {
            try { originLat = Double.parseDouble(os); } catch (Exception ignored) {}
        }
        if (og != null) {
            try { originLng = Double.parseDouble(og); } catch (Exception ignored) {}
        }

        fusedClient = LocationServices.getFusedLocationProviderClient(this);

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.nav_map);
        // The map callback is what starts the first route request; without the fragment, no route
        // is ever requested.
        if (mapFragment != null) mapFragment.getMapAsync(this);

        btnStopInAppNav.setOnClickListener(v -> stopNavigationAndFinish());
        btnRecenterMap.setOnClickListener(v -> recenterMapNow());
        // The compass and route-options buttons run the same recenter action as the recenter
        // button.
        btnCompass.setOnClickListener(v -> recenterMapNow());
        btnRouteOptions.setOnClickListener(v -> recenterMapNow());
        btnMuteVoice.setOnClickListener(v -> toggleVoiceMute());

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                // Only the newest location in a batched result is processed.
                Location location = locationResult.getLastLocation();
                if (location == null) return;
                onLocationUpdated(location);
            }
        };

        //Selecciona una voz en español cuando TextToSpeech está listo.
        tts = new TextToSpeech(this, status -> {
            // Spanish voices are tried in order: es-MX, then es-US, then es-ES.
            if (status == TextToSpeech.SUCCESS) {
                try {
                    // setLanguage answers an unavailable locale with a negative code.
                    if (tts.setLanguage(new Locale("es", "MX")) < TextToSpeech.LANG_AVAILABLE
                            && tts.setLanguage(new Locale("es", "US")) < TextToSpeech.LANG_AVAILABLE) {
                        tts.setLanguage(new Locale("es", "ES"));
                    }
                } catch (Exception e) {
                    // If setLanguage throws, the same fallback chain continues, each step with its
                    // own catch.
                    try {
                        tts.setLanguage(new Locale("es", "US"));
                    } catch (Exception ignored) {
                        try {
                            tts.setLanguage(new Locale("es", "ES"));
                        } catch (Exception ignored2) {
                        }
                    }
                }
            }
        });

        ivVehicleIndicator.setRotation(0f);
        // Either starts updates immediately or asks for permission; onRequestPermissionsResult
        // then starts them on grant.
        ensureLocationPermission();
    }

    //Configura el mapa y solicita la ruta inicial.
    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        // Rotation and tilt gestures are disabled; the camera's bearing and tilt are set by code
        // on every accepted update.
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);

        try {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_night_style));
        } catch (Exception e) {
            Log.w(TAG, "No se pudo aplicar estilo nocturno", e);
        }

        // Without a usable key, the screen shows a message and centers on the destination. No
        // route is requested, so navActive stays false.
        String apiKey = "";
        try {
            apiKey = getResources().getString(R.string.google_maps_key);
        } catch (Exception ignored) {}

        if (apiKey == null || apiKey.isEmpty() || apiKey.equals("YOUR_DIRECTIONS_API_KEY")) {
            tvPrimaryInstruction.setText("API key no configurada");
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(destLat, destLng), 14f));
        } else {
            requestDirectionsAndDraw(apiKey, new LatLng(destLat, destLng));
        }
    }

    /**
     * Writes to a view, so the caller must be on the UI thread.
     */
    public static void showDirectionsError(InAppNavigationActivity activity, String status) {
        activity.tvPrimaryInstruction.setText("Error: " + status);
    }

    //Solicita permisos de ubicación antes de iniciar el rastreo.
    private void ensureLocationPermission() {
        // Holding either fine or coarse permission is enough to start tracking.
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        if (!fine && !coarse) {
            // Both permissions are requested together; the outcome is handled in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    REQ_PERM_LOCATION
            );
        } else {
            startLocationUpdates();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        if (requestCode == REQ_PERM_LOCATION) {
            boolean granted = false;
            // A single granted entry is enough, so coarse-only approval also starts updates.
            for (int r : grantResults) {
                if (r == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
            }
            if (granted) {
                startLocationUpdates();
                return;
            }
        }
        // Denials and other request codes fall through to the superclass. No updates start, so the
        // instruction panel is never filled in.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //Inicia actualizaciones periódicas de ubicación.
    private void startLocationUpdates() {
        try {
            // Aims for one fix every 900 ms, accepts them as often as every 400 ms, and drops
            // movements under 0.8 m.
            LocationRequest req = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 900)
                    .setMinUpdateIntervalMillis(400)
                    .setMinUpdateDistanceMeters(0.8f)
                    .build();

            // Checked again because this method is also reached from the permission callback.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) return;

            // Delivering on the main looper means onLocationUpdated runs on the UI thread.
            fusedClient.requestLocationUpdates(req, locationCallback, Looper.getMainLooper());
        } catch (Exception e) {
            Log.e(TAG, "startLocationUpdates error", e);
        }
    }

    //Descarta lecturas poco precisas y prepara la actualización visual.
    private void onLocationUpdated(Location location) {
        LatLng rawPosition = new LatLng(location.getLatitude(), location.getLongitude());

        // Fixes that report no accuracy at all pass this filter.
        if (location.hasAccuracy() && location.getAccuracy() > MAX_ACCEPTABLE_ACCURACY_METERS) {
            Log.d(TAG, "Ubicación ignorada por baja precisión: " + location.getAccuracy() + "m");
            return;
        }

        // Smoothing runs before the map check below, so filter state advances even while the map
        // is still loading.
        LatLng smoothPosition = smoothLatLng(rawPosition);

        //Actualiza mapa, cámara, instrucciones, ETA y recálculo de ruta.
        mainHandler.post(() -> {
            if (googleMap == null) return;

            // The previous position must be saved before lastKnownPosition is overwritten below.
            if (lastKnownPosition != null) previousAcceptedPosition = lastKnownPosition;
            pushRecentPosition(smoothPosition);

            // Movement bearing first, then a route look-ahead refinement; the result is eased into
            // the map bearing at 32% per update.
            float targetBearing = resolveMovementBearing(location, smoothPosition);
            float lookAheadBearing = getLookAheadBearingFromRoute(smoothPosition, targetBearing);

            smoothedMapBearing = smoothBearing(
                    smoothedMapBearing,
                    lookAheadBearing,
                    hasSmoothedMapBearing ? 0.32f : 1.0f
            );
            hasSmoothedMapBearing = true;

            lastKnownPosition = smoothPosition;
            lastKnownBearing = smoothedMapBearing;

            updateNavigationUi(location, smoothPosition, lastKnownBearing);
            // The vehicle icon stays fixed at 0°; the map rotates under it instead.
            ivVehicleIndicator.setRotation(0f);

            // Step tracking and off-route checks pause once arrival sets navActive to false.
            if (navActive && !navSteps.isEmpty()) {
                updateNavigationForLocation(location, smoothPosition);
                maybeRecalculateRoute(smoothPosition);
            }

            // Runs after navigation updates, so an arrival in this same update already switches
            // the camera to the non-navigating zoom and tilt.
            moveCameraFollowing(smoothPosition, smoothedMapBearing, false);
        });
    }

    //Solicita la ruta de Directions y la pinta en el mapa.
    private void requestDirectionsAndDraw(String apiKey, LatLng destination) {
        // Network and location waits run off the UI thread; every view change is posted back with
        // runOnUiThread.
        new Thread(() -> {
            try {
                String origin = null;

                if (originLat != null && originLng != null) {
                    origin = originLat + "," + originLng;
                }

                if (origin == null) {
                    // The latch turns the asynchronous Task into a bounded wait on this worker
                    // thread.
                    CountDownLatch latch = new CountDownLatch(1);
                    final AtomicReference<Location> locRef = new AtomicReference<>();
                    try {
                        // A cached fix up to 15 s old is accepted, which can skip a fresh GPS
                        // acquisition.
                        CurrentLocationRequest req = new CurrentLocationRequest.Builder()
                                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                                .setMaxUpdateAgeMillis(15000)
                                .build();

                        Task<Location> locTask =
                                fusedClient.getCurrentLocation(req, null);
                        locTask
                                .addOnSuccessListener(location -> {
                                    locRef.set(location);
                                    latch.countDown();
                                })
                                .addOnFailureListener(e -> latch.countDown());
                    } catch (Exception ex) {
                        latch.countDown();
                    }

                    // After 1.2 s without a result, locRef stays null and the request is abandoned
                    // below.
                    latch.await(1200, TimeUnit.MILLISECONDS);
                    Location l = locRef.get();
                    if (l != null) origin = l.getLatitude() + "," + l.getLongitude();
                }

                if (origin == null) {
                    runOnUiThread(() -> tvPrimaryInstruction.setText("No se pudo obtener ubicación actual"));
                    return;
                }

                // Walking mode; origin and destination are sent as URL-encoded "lat,lng" pairs.
                String url = getString(R.string.directions_url)
                        + "?origin=" + URLEncoder.encode(origin, "UTF-8")
                        + "&destination=" + URLEncoder.encode(destination.latitude + "," + destination.longitude, "UTF-8")
                        + "&key=" + apiKey
                        + "&mode=walking";

                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();

                // Try-with-resources closes the response. Invalid JSON throws into the outer
                // catch, which shows "Error de red".
                try (Response resp = httpClient.newCall(request).execute()) {
                    String body = resp.body() != null ? resp.body().string() : "";
                    JSONObject json = new JSONObject(body);

                    if ("OK".equals(json.optString("status"))) {
                        JSONArray routes = json.getJSONArray("routes");
                        // A status of OK with no routes changes nothing on screen.
                        if (routes.length() > 0) {
                            JSONObject route = routes.getJSONObject(0);
                            String encoded = route.getJSONObject("overview_polyline").getString("points");
                            List<LatLng> points = decodePoly(encoded);

                            // googleMap is non-null here because this request only starts from
                            // onMapReady.
                            // The steps are replaced on the UI thread, which reads them.
                            runOnUiThread(() -> {
                                parseStepsFromDirectionsJson(json);
                                currentRoutePoints.clear();
                                currentRoutePoints.addAll(points);
                                if (routePolyline != null) routePolyline.remove();
                                routePolyline = googleMap.addPolyline(new PolylineOptions()
                                        .addAll(points)
                                        .color(0xFF1AD6FF)
                                        .width(18f)
                                        .geodesic(true)
                                        .jointType(JointType.ROUND));
                                startNavigation();
                            });
                        }
                    } else {
                        // A non-OK status is handed, with this activity and the number 3, to a
                        // DispatchRunnable that runs on the UI thread.
                        String gStatus = json.optString("status");
                        runOnUiThread(new DispatchRunnable(this, 3, gStatus));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "requestDirections error", e);
                runOnUiThread(() -> tvPrimaryInstruction.setText("Error de red"));
            }
        }).start();
    }

    //Solicita la ruta de Directions con origen en una posición reciente.
    private void requestDirectionsRecalculateFrom(LatLng origin, LatLng destination) {
        // The key is read again, so a recalculation depends on the same resource as the first
        // request.
        String apiKey = "";
        try {
            apiKey = getResources().getString(R.string.google_maps_key);
        } catch (Exception ignored) {}

        // Clears the in-progress flag so a later update can try again.
        if (apiKey == null || apiKey.isEmpty() || apiKey.equals("YOUR_DIRECTIONS_API_KEY")) {
            routeRecalcInProgress = false;
            return;
        }

        final String key = apiKey;
        new Thread(() -> {
            try {
                String originStr = URLEncoder.encode(origin.latitude + "," + origin.longitude, "UTF-8");
                String destStr = URLEncoder.encode(destination.latitude + "," + destination.longitude, "UTF-8");

                String url = getString(R.string.directions_url)
                        + "?origin=" + originStr
                        + "&destination=" + destStr
                        + "&key=" + key
                        + "&mode=walking";

                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();

                try (Response resp = httpClient.newCall(request).execute()) {
                    String body = resp.body() != null ? resp.body().string() : "";
                    JSONObject json = new JSONObject(body);

                    // A non-OK status or empty routes leaves the old route and steps in place.
                    if ("OK".equals(json.optString("status"))) {
                        JSONArray routes = json.getJSONArray("routes");
                        if (routes.length() > 0) {
                            JSONObject route = routes.getJSONObject(0);
                            String encoded = route.getJSONObject("overview_polyline").getString("points");
                            List<LatLng> points = decodePoly(encoded);

                            //Aplica la nueva ruta y reinicia el seguimiento de pasos.
                            runOnUiThread(() -> {
                                parseStepsFromDirectionsJson(json);
                                currentRoutePoints.clear();
                                currentRoutePoints.addAll(points);
                                if (routePolyline != null) routePolyline.remove();
                                routePolyline = googleMap.addPolyline(new PolylineOptions()
                                        .addAll(points)
                                        .color(0xFF1AD6FF)
                                        .width(18f)
                                        .geodesic(true)
                                        .jointType(JointType.ROUND));
                                // Only the step index is reset. Unlike startNavigation, this keeps
                                // destinationAnnounced, the spoken-instruction history and camera
                                // smoothing.
                                currentStepIndex = 0;
                            });
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "requestDirectionsRecalculateFrom error", e);
            } finally {
                // Runs on the worker thread, possibly before the posted route swap has been
                // applied on the UI thread.
                routeRecalcInProgress = false;
            }
        }).start();
    }

    //Parsea los pasos de navegación de la respuesta de Directions.
    private void parseStepsFromDirectionsJson(JSONObject json) {
        // Cleared first, so an exception partway through leaves only the steps parsed before it.
        navSteps.clear();
        try {
            JSONArray routes = json.getJSONArray("routes");

            // Only the first route is used, matching the polyline drawn by the callers.
            JSONObject route = routes.getJSONObject(0);
            JSONArray legs = route.getJSONArray("legs");

            // Steps from every leg are concatenated into one flat list.
            for (int li = 0; li < legs.length(); li++) {
                JSONObject leg = legs.getJSONObject(li);
                JSONArray steps = leg.getJSONArray("steps");

                for (int si = 0; si < steps.length(); si++) {
                    JSONObject s = steps.getJSONObject(si);
                    String html = s.optString("html_instructions", "");
                    // Strips tags with a regex and converts only &nbsp;. Any other HTML entity
                    // stays in the text.
                    String instruction = html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
                    String maneuver = s.optString("maneuver", "").trim();

                    JSONObject startLoc = s.optJSONObject("start_location");
                    JSONObject endLoc = s.optJSONObject("end_location");

                    // A missing coordinate becomes NaN rather than failing the whole parse.
                    double slat = startLoc != null ? startLoc.optDouble("lat", Double.NaN) : Double.NaN;
                    double slng = startLoc != null ? startLoc.optDouble("lng", Double.NaN) : Double.NaN;
                    double elat = endLoc != null ? endLoc.optDouble("lat", Double.NaN) : Double.NaN;
                    double elng = endLoc != null ? endLoc.optDouble("lng", Double.NaN) : Double.NaN;

                    // A missing distance or duration becomes 0, which sends the ETA code to its
                    // speed-based fallback for that step.
                    double distanceMeters = s.optJSONObject("distance") != null ? s.getJSONObject("distance").optDouble("value", 0) : 0;
                    double durationSeconds = s.optJSONObject("duration") != null ? s.getJSONObject("duration").optDouble("value", 0) : 0;

                    navSteps.add(
                            new TripPoint(
                                    new LatLng(slat, slng),
                                    new LatLng(elat, elng),
                                    normalizeInstruction(instruction),
                                    maneuver,
                                    distanceMeters,
                                    durationSeconds
                            )
                    );
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parseSteps error", e);
        }
    }

    //Traduce instrucciones de Directions a español.
    private String normalizeInstruction(String text) {
        if (text == null) return "";
        String t = text.trim();
        if (t.isEmpty()) return t;

        // Plain substring replacement of English phrases; any text that matches none of them
        // passes through unchanged.
        t = t.replace("Head north", "Dirígete al norte");
        t = t.replace("Head south", "Dirígete al sur");
        t = t.replace("Head east", "Dirígete al este");
        t = t.replace("Head west", "Dirígete al oeste");

        t = t.replace("Turn right", "Gira a la derecha");
        t = t.replace("Turn left", "Gira a la izquierda");
        t = t.replace("Slight right", "Gira levemente a la derecha");
        t = t.replace("Slight left", "Gira levemente a la izquierda");
        t = t.replace("Keep right", "Mantente a la derecha");
        t = t.replace("Keep left", "Mantente a la izquierda");
        // "Continue straight" must be replaced before "Continue"; in the other order it would
        // become "Continúa straight".
        t = t.replace("Continue straight", "Continúa recto");
        t = t.replace("Continue", "Continúa");
        t = t.replace("Make a U-turn", "Haz un retorno");

        // Destination-side phrases are also matched as substrings anywhere in the instruction.
        t = t.replace("Destination will be on the right", "Tu destino estará a la derecha");
        t = t.replace("Destination will be on the left", "Tu destino estará a la izquierda");

        return t;
    }

    //Decodifica la polilínea de Directions.
    private List<LatLng> decodePoly(String encoded) {
        // Implements the standard encoded-polyline format: coordinates are stored as deltas from
        // the previous point in 1e-5 degree units.
        List<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character minus 63 gives 5 data bits plus a continuation flag (0x20);
                // chunks are packed least significant first.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Zigzag sign decoding: for example, result 5 is odd, so ~(5 >> 1) = -3, while result
            // 4 gives 2.
            int dlat = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            // Deltas accumulate, so each point depends on every earlier one in the string.
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            lng += dlng;

            // Scales the integers back to degrees, for example 3812345 becomes 38.12345.
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }

    //Mueve la cámara del mapa siguiendo la ubicación.
    private void moveCameraFollowing(LatLng current, float routeBearing, boolean immediate) {
        // The bearing passed in is the smoothed route look-ahead bearing (smoothedMapBearing), so
        // the map turns smoothly.
        LatLng cameraTarget = calculateForwardOffset(
                current,
                routeBearing,
                navActive ? 110.0 : 70.0
        );
        // Moves the camera target 24% of the way toward the new target each update, so the view
        // trails sudden jumps.
        cameraTarget = smoothCameraTarget(cameraTarget);

        // Navigation uses a closer, more tilted view (19.3 zoom, 72°) than the idle view (17.4,
        // 45°).
        float zoom = navActive ? 19.3f : 17.4f;
        float tilt = navActive ? 72f : 45f;

        CameraPosition camera = new CameraPosition.Builder()
                .target(cameraTarget)
                .zoom(zoom)
                .bearing(routeBearing)
                .tilt(tilt)
                .build();

        // Immediate moves are used by recenter; regular updates animate over 650 ms, and each
        // update starts a new animation.
        if (immediate) {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        } else {
            googleMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(camera),
                    650,
                    null
            );
        }

        ivVehicleIndicator.setRotation(0f);
    }

    //Actualiza instrucciones, voz y avance de pasos; detecta la llegada.
    private void updateNavigationForLocation(Location location, LatLng current) {
        if (navSteps.isEmpty()) return;

        // Arrival is tested before any step logic, so it can end navigation before the last step
        // is reached.
        double distanceToDestination = distanceBetween(current, new LatLng(destLat, destLng));

        if (!destinationAnnounced && distanceToDestination <= ARRIVAL_DISTANCE_METERS) {
            destinationAnnounced = true;
            // Setting navActive to false stops step tracking, recalculation and the idle-text
            // reset on later updates.
            navActive = false;

            speakInstruction("Has llegado a tu destino");
            tvPrimaryDistance.setText("Llegaste");
            tvPrimaryInstruction.setText("Has llegado a tu destino");
            tvSecondaryInstruction.setText("Navegación finalizada");
            tvEta.setText("0 min");
            tvBottomMeta.setText("0 m • ahora");
            return;
        }

        // navSteps and currentStepIndex both change on the UI thread. The clamp keeps get() in
        // bounds.
        int stepIndex = Math.min(currentStepIndex, navSteps.size() - 1);
        TripPoint step = navSteps.get(stepIndex);
        double distanceToStepEnd = distanceBetween(current, step.endLatLng);

        long now = System.currentTimeMillis();
        // Announcement runs before advancement, so within 18 m both can happen in the same update.
        if (distanceToStepEnd <= STEP_ANNOUNCE_DISTANCE_METERS) {
            String instruction = step.instruction;
            // The raw instruction, not the spoken prompt, is stored as lastSpokenInstruction;
            // changing distance wording alone does not count as a new instruction.
            if (shouldSpeakInstruction(instruction, now)) {
                speakInstruction(buildNaturalPrompt(distanceToStepEnd, instruction));
                lastSpokenInstruction = instruction;
                lastSpeakAtMs = now;
            }
        }

        // The index stops at the last step, so the final step stays shown until arrival.
        if (distanceToStepEnd <= STEP_REACHED_DISTANCE_METERS &&
                currentStepIndex < (navSteps.size() - 1)) {
            currentStepIndex++;
        }
    }

    //Actualiza distancia, instrucción, icono, velocidad y ETA.
    private void updateNavigationUi(Location location, LatLng current, float bearing) {
        // Location speed is in m/s; ×3.6 gives km/h. For example, 1.4 m/s shows 5 km/h.
        float speedKmh = Math.max(0f, location.getSpeed() * 3.6f);
        tvSpeedBadge.setText(Math.round(speedKmh) + "\nkm/h");

        // Covers both the wait before the first route and the time after arrival.
        if (!navActive || navSteps.isEmpty()) {
            // After arrival the arrival texts stay until a new route starts.
            if (destinationAnnounced) return;
            tvPrimaryDistance.setText("--");
            tvPrimaryInstruction.setText("Preparando navegación");
            tvSecondaryInstruction.setText("Calculando ruta");
            tvEta.setText("0 min");
            tvBottomMeta.setText("0.0 km • --:--");
            ivPrimaryManeuver.setImageResource(R.drawable.ic_nav_default);
            return;
        }

        // Clamped because a recalculated route may have fewer steps than the current index.
        int stepIndex = Math.min(currentStepIndex, navSteps.size() - 1);
        TripPoint step = navSteps.get(stepIndex);
        double distanceToEnd = distanceBetween(current, step.endLatLng);

        tvPrimaryDistance.setText(formatDistanceShort(distanceToEnd));
        tvPrimaryInstruction.setText(step.instruction.isEmpty() ? "Continúa" : step.instruction);

        // The secondary line previews the following step, or arrival when this is the last one.
        int nextIndex = stepIndex + 1;
        if (nextIndex < navSteps.size()) {
            TripPoint next = navSteps.get(nextIndex);
            tvSecondaryInstruction.setText("Luego " + normalizeSecondaryInstruction(next.instruction));
        } else {
            tvSecondaryInstruction.setText("Luego llegarás a tu destino");
        }

        ivPrimaryManeuver.setImageResource(
                resolveManeuverIcon(step.maneuverType, step.instruction)
        );

        // Both remaining figures combine the live distance to the current step end with the API
        // totals of later steps.
        double remainingDistance = calculateRemainingDistanceMeters(current);
        long remainingDurationSeconds = calculateRemainingDurationSeconds(current, location);

        tvEta.setText(formatEtaMinutes(remainingDurationSeconds));
        tvBottomMeta.setText(formatRemainingMeta(remainingDistance, remainingDurationSeconds));
    }

    //Inicia la navegación y reinicia el estado de seguimiento.
    private void startNavigation() {
        // Resets tracking state so a route always starts at step 0 with an unsmoothed camera and
        // bearing.
        navActive = true;
        currentStepIndex = 0;
        lastSpokenInstruction = "";
        lastSpeakAtMs = 0;
        destinationAnnounced = false;
        hasSmoothedMapBearing = false;
        lastCameraTarget = null;
        offRouteHitCount = 0;

        speakInstruction("Iniciando navegación");
        tvPrimaryInstruction.setText("Navegación iniciada");
    }

    //Calcula la distancia restante siguiendo la ruta aproximada.
    private double calculateRemainingDistanceMeters(LatLng current) {
        // Without steps, falls back to the straight-line distance to the destination.
        if (navSteps.isEmpty()) {
            return distanceBetween(current, new LatLng(destLat, destLng));
        }

        int stepIndex = Math.min(currentStepIndex, navSteps.size() - 1);
        double total = 0.0;

        // Example: 40 m to the current step end plus later steps of 120 m and 300 m gives 460 m.
        total += distanceBetween(current, navSteps.get(stepIndex).endLatLng);

        for (int i = stepIndex + 1; i < navSteps.size(); i++) {
            total += navSteps.get(i).distanceMeters;
        }

        return total;
    }

    //Estima el tiempo restante según la ruta y velocidad actual.
    private long calculateRemainingDurationSeconds(LatLng current, Location location) {
        if (navSteps.isEmpty()) {
            double distance = distanceBetween(current, new LatLng(destLat, destLng));
            // Assumes at least 1.3 m/s, so standing still does not make the estimate infinite.
            double avgSpeed = Math.max(1.3, location.getSpeed());
            return (long) Math.ceil(distance / avgSpeed);
        }

        int stepIndex = Math.min(currentStepIndex, navSteps.size() - 1);
        TripPoint currentStep = navSteps.get(stepIndex);

        long total = 0L;
        double remainingCurrentDistance = distanceBetween(current, currentStep.endLatLng);

        // Scales the step's API duration by the fraction of the step left: 50 m left of a 200 m,
        // 150 s step gives ceil(37.5) = 38 s.
        if (currentStep.distanceMeters > 0 &&
                currentStep.durationSeconds > 0) {

            total += (long) Math.ceil(remainingCurrentDistance / currentStep.distanceMeters * currentStep.durationSeconds);
        } else {
            double avgSpeed = Math.max(1.3, location.getSpeed());
            total += (long) Math.ceil(remainingCurrentDistance / avgSpeed);
        }

        for (int i = stepIndex + 1; i < navSteps.size(); i++) {
            TripPoint s = navSteps.get(i);
            total += (long) Math.ceil(s.durationSeconds);
        }

        // Never below 60 s, so the ETA text never drops under 1 min while navigating.
        return Math.max(60, total);
    }

    //Detiene la ubicación y cierra la navegación.
    private void stopNavigationAndFinish() {
        try {
            // Stops updates before finishing so no callback runs after the screen closes.
            fusedClient.removeLocationUpdates(locationCallback);
        } catch (Exception ignored) {}

        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception ignored) {}
        }

        navActive = false;
        finish();
    }

    //Calcula posición adelantada según rumbo y distancia.
    private LatLng calculateForwardOffset(LatLng center, float bearingDegrees, double meters) {
        double bearingRad = Math.toRadians(bearingDegrees);

        // Flat-earth approximation at 111320 m per degree; for bearing 0 and 110 m, latitude grows
        // by about 0.000988°.
        double deltaLat = (meters * Math.cos(bearingRad)) / 111320.0;
        double deltaLng = (meters * Math.sin(bearingRad)) /
                (111320.0 * Math.cos(Math.toRadians(center.latitude)));

        return new LatLng(center.latitude + deltaLat, center.longitude + deltaLng);
    }

    //Normaliza un rumbo al rango 0-360.
    private float normalizeBearing(float value) {
        // Java's % keeps the sign, so -10 becomes -10 here and then 350.
        float result = value % 360f;
        if (result < 0f) result += 360f;
        return result;
    }

    //Ajusta una diferencia de rumbo al rango -180 a 180.
    private float normalizeDeltaBearing(float value) {
        while (value > 180f) value -= 360f;
        while (value < -180f) value += 360f;
        return value;
    }

    /**
     * Eases along the shorter arc: from 350 toward 10, the delta is +20, and factor 0.32 gives
     * 356.4.
     */
    private float smoothBearing(float current, float target, float factor) {
        float delta = normalizeDeltaBearing(target - current);
        return normalizeBearing(current + (delta * factor));
    }

    /**
     * Example: a target 10 m from the last one moves the camera 2.4 m.
     */
    private LatLng smoothCameraTarget(LatLng target) {
        if (lastCameraTarget == null) {
            lastCameraTarget = target;
            return lastCameraTarget;
        }

        double t = 0.24;
        double lat = lastCameraTarget.latitude + ((target.latitude - lastCameraTarget.latitude) * t);
        double lng = lastCameraTarget.longitude + ((target.longitude - lastCameraTarget.longitude) * t);

        lastCameraTarget = new LatLng(lat, lng);
        return lastCameraTarget;
    }

    /**
     * A new 10 m jump moves the filtered position 4.2 m this update, with the rest following over
     * later updates.
     */
    private LatLng smoothLatLng(LatLng raw) {
        if (lastAcceptedLatLng == null) {
            lastAcceptedLatLng = raw;
            return raw;
        }

        // mezcla ligera: estable, pero no “laggy”
        double alpha = 0.42;

        double lat = lastAcceptedLatLng.latitude
                + ((raw.latitude - lastAcceptedLatLng.latitude) * alpha);
        double lng = lastAcceptedLatLng.longitude
                + ((raw.longitude - lastAcceptedLatLng.longitude) * alpha);

        lastAcceptedLatLng = new LatLng(lat, lng);
        return lastAcceptedLatLng;
    }

    /**
     * Fallback order: device bearing while moving, the recent window, the last step of movement,
     * then the direction to the step end or destination.
     */
    private float resolveMovementBearing(Location location, LatLng current) {
        // Device bearing is trusted only above 0.8 m/s, where it is usually meaningful.
        if (location.hasBearing() && location.getSpeed() > 0.8f) {
            return location.getBearing();
        }

        Float recentBearing = getRecentMovementBearing();
        if (recentBearing != null) return recentBearing;

        if (previousAcceptedPosition != null) {
            double movedDistance = distanceBetween(previousAcceptedPosition, current);
            // Movements under 1.5 m are treated as jitter and fall through to the route target.
            if (movedDistance >= 1.5) {
                return (float) computeBearing(previousAcceptedPosition, current);
            }
        }

        // The index check guards the list access when steps are fewer than the index.
        LatLng targetLatLng = navActive && currentStepIndex < navSteps.size()
                ? navSteps.get(currentStepIndex).endLatLng
                : new LatLng(destLat, destLng);

        return (float) computeBearing(current, targetLatLng);
    }

    /**
     * Picks the route segment best matching position and heading, then aims at a point about 28 m
     * further along the polyline.
     */
    private float getLookAheadBearingFromRoute(LatLng current, float sourceBearing) {
        if (currentRoutePoints.size() < 2) return sourceBearing;

        // Falls back to the given bearing when the recent window has moved less than 4 m.
        float movement = getRecentMovementBearing() != null
                ? getRecentMovementBearing()
                : sourceBearing;

        int bestIndex = -1;
        double bestScore = Double.MAX_VALUE;

        for (int i = 0; i < currentRoutePoints.size() - 1; i++) {
            LatLng a = currentRoutePoints.get(i);
            LatLng b = currentRoutePoints.get(i + 1);

            double dist = distancePointToSegmentMeters(current, a, b);
            float segBearing = (float) computeBearing(a, b);
            double diff = Math.abs(normalizeDeltaBearing(segBearing - movement));

            // Adds 0.35 m of score per degree of heading mismatch: a segment 3 m away but 90° off
            // scores 34.5, losing to one 10 m away and aligned, which scores 10.
            double score = dist + (diff * 0.35);

            if (score < bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }

        if (bestIndex < 0) return sourceBearing;

        double remaining = 0.0;
        int finalIndex = bestIndex;

        // Adds segment lengths until at least 28 m is covered or the polyline ends.
        for (int i = bestIndex; i < currentRoutePoints.size() - 1; i++) {
            remaining += distanceBetween(currentRoutePoints.get(i), currentRoutePoints.get(i + 1));
            finalIndex = i + 1;

            if (remaining >= 28.0) break;
        }

        LatLng target = currentRoutePoints.get(finalIndex);
        float finalBearing = (float) computeBearing(current, target);

        LatLng segA = currentRoutePoints.get(bestIndex);
        LatLng segB = currentRoutePoints.get(Math.min(bestIndex + 1, currentRoutePoints.size() - 1));
        float segmentBearing = (float) computeBearing(segA, segB);

        // If aiming ahead would point more than 110° from the movement, the matched segment's own
        // bearing is used instead.
        if (Math.abs(normalizeDeltaBearing(finalBearing - movement)) > 110f) {
            finalBearing = segmentBearing;
        }

        return finalBearing;
    }

    //Calcula el rumbo en grados entre dos coordenadas.
    private double computeBearing(LatLng from, LatLng to) {
        // Initial great-circle bearing from the first point to the second.
        double lat1 = Math.toRadians(from.latitude);
        double lon1 = Math.toRadians(from.longitude);
        double lat2 = Math.toRadians(to.latitude);
        double lon2 = Math.toRadians(to.longitude);

        double y = Math.sin(lon2 - lon1) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) -
                Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);

        // atan2 gives -180..180; adding 360 and taking the remainder maps it to 0..360.
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    //Distancia en metros entre dos coordenadas.
    private double distanceBetween(LatLng a, LatLng b) {
        // Location.distanceBetween writes the distance in meters into result[0].
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }

    //Distancia aproximada en metros de un punto a un segmento.
    private double distancePointToSegmentMeters(LatLng p, LatLng a, LatLng b) {
        // Projects all three points to approximate planar meters, which is adequate over the
        // few-meter scales checked here.
        double[] pxy = latLngToMeters(p);
        double[] axy = latLngToMeters(a);
        double[] bxy = latLngToMeters(b);

        double px = pxy[0];
        double py = pxy[1];
        double ax = axy[0];
        double ay = axy[1];
        double bx = bxy[0];
        double by = bxy[1];

        double abx = bx - ax;
        double aby = by - ay;

        // A zero-length segment is just a point.
        if (abx == 0 && aby == 0) {
            double dx = px - ax;
            double dy = py - ay;
            return Math.sqrt(dx * dx + dy * dy);
        }

        // Projection parameter clamped to 0..1, so the nearest point stays on the segment rather
        // than its extension.
        double t = ((px - ax) * abx + (py - ay) * aby) / (abx * abx + aby * aby);
        t = Math.max(0, Math.min(1, t));

        double cx = ax + t * abx;
        double cy = ay + t * aby;

        double dx = px - cx;
        double dy = py - cy;
        return Math.sqrt(dx * dx + dy * dy);
    }

    //Convierte coordenadas simples a metros aproximados.
    private double[] latLngToMeters(LatLng p) {
        // Equirectangular projection using each point's own latitude; only differences between
        // nearby points are meaningful.
        double x = p.longitude * 111320.0 * Math.cos(Math.toRadians(p.latitude));
        double y = p.latitude * 111320.0;
        return new double[]{x, y};
    }

    //Revisa si se fue de la ruta y solicita recálculo de forma estable.
    private void maybeRecalculateRoute(LatLng current) {
        // Skipped after arrival, while a request is pending, or before a route exists.
        if (!navActive) return;
        if (routeRecalcInProgress) return;
        if (currentRoutePoints.size() < 2) return;

        long now = System.currentTimeMillis();
        if ((now - lastRouteRecalcAtMs) < RECALC_MIN_INTERVAL_MS) return;

        double distanceToRoute = distanceToRouteMeters(current, currentRoutePoints);
        boolean movingOpposite = isMovingOppositeToRoute(current);

        // Either being 5 m or more off the route or heading against it counts as a hit.
        if (distanceToRoute >= OFF_ROUTE_RECALC_THRESHOLD_METERS || movingOpposite) {
            offRouteHitCount++;
        } else {
            offRouteHitCount = 0;
        }

        if (offRouteHitCount < OFF_ROUTE_CONFIRMATION_COUNT) return;

        // Set before the request so the next update does not send a second one.
        routeRecalcInProgress = true;
        lastRouteRecalcAtMs = now;
        offRouteHitCount = 0;

        Log.d(TAG, "Recalculando ruta. offRoute=" + distanceToRoute + " opposite=" + movingOpposite);

        // Recalculates from the smoothed position rather than the raw fix.
        requestDirectionsRecalculateFrom(current, new LatLng(destLat, destLng));
    }

    //Calcula qué tan lejos está la posición actual de la polilínea de la ruta.
    private double distanceToRouteMeters(LatLng current, List<LatLng> routePoints) {
        // Returns MAX_VALUE when there is no segment, which the caller already excludes.
        if (routePoints == null || routePoints.size() < 2) return Double.MAX_VALUE;

        double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < routePoints.size() - 1; i++) {
            LatLng a = routePoints.get(i);
            LatLng b = routePoints.get(i + 1);
            double d = distancePointToSegmentMeters(current, a, b);
            if (d < minDistance) minDistance = d;
        }
        return minDistance;
    }

    //Revisa si el desplazamiento reciente va en dirección muy contraria a la ruta.
    private boolean isMovingOppositeToRoute(LatLng current) {
        if (currentRoutePoints.size() < 2) return false;

        Float movementBearing = getRecentMovementBearing();
        if (movementBearing == null) return false;

        // Uses the nearest vertex and the segment that starts at it.
        int nearestIndex = findNearestRoutePointIndex(current, currentRoutePoints);
        // The last vertex has no following segment, so it never reports opposite movement.
        if (nearestIndex < 0 || nearestIndex >= currentRoutePoints.size() - 1) return false;

        LatLng a = currentRoutePoints.get(nearestIndex);
        LatLng b = currentRoutePoints.get(nearestIndex + 1);
        float segmentBearing = (float) computeBearing(a, b);

        float diff = Math.abs(normalizeDeltaBearing(segmentBearing - movementBearing));
        // Beyond 135° from the segment direction counts as moving against the route.
        return diff > 135f;
    }

    //Obtiene el rumbo de movimiento usando posiciones recientes.
    private Float getRecentMovementBearing() {
        // Bearing from the oldest to the newest of the last positions kept in the window.
        if (recentPositions.size() < 2) return null;

        LatLng oldest = recentPositions.get(0);
        LatLng newest = recentPositions.get(recentPositions.size() - 1);

        double moved = distanceBetween(oldest, newest);
        // Under 4 m of net movement gives null, so callers use their own fallbacks.
        if (moved < 4.0) return null;

        return (float) computeBearing(oldest, newest);
    }

    //Agrega la ubicación aceptada al historial usado para estabilizar movimiento.
    private void pushRecentPosition(LatLng current) {
        recentPositions.add(current);
        // Drops the oldest entries to keep the window at MAX_RECENT_POSITIONS.
        while (recentPositions.size() > MAX_RECENT_POSITIONS) {
            recentPositions.remove(0);
        }
    }

    //Busca el índice del punto de la ruta más cercano a la posición actual.
    private int findNearestRoutePointIndex(LatLng current, List<LatLng> routePoints) {
        // Stays -1 for an empty list.
        int nearest = -1;
        double bestDistance = Double.MAX_VALUE;

        for (int i = 0; i < routePoints.size(); i++) {
            double d = distanceBetween(current, routePoints.get(i));
            if (d < bestDistance) {
                bestDistance = d;
                nearest = i;
            }
        }

        return nearest;
    }

    /**
     * Example: 40.4 m rounds to 40 and gives "En 40 metros: …"; 30 m gives "En pocos metros"; 12 m
     * or less gives "Ahora".
     */
    private String buildNaturalPrompt(double distanceMeters, String instruction) {
        if (instruction == null || instruction.trim().isEmpty()) return "";

        int rounded = (int) Math.round(distanceMeters);

        if (rounded <= 12) return "Ahora: " + instruction;
        if (rounded <= 35) return "En pocos metros: " + instruction;
        return "En " + rounded + " metros: " + instruction;
    }

    //Evita repetir la misma instrucción demasiado seguido.
    private boolean shouldSpeakInstruction(String instruction, long now) {
        if (instruction == null || instruction.trim().isEmpty()) return false;
        // A new instruction is spoken at once; the same one repeats only after more than 9 s.
        if (!instruction.equals(lastSpokenInstruction)) return true;
        return (now - lastSpeakAtMs) > 9000;
    }

    private void speakInstruction(String text) {
        // Muting only skips new speech and does not stop anything already queued.
        if (voiceMuted) return;
        if (tts == null || text == null || text.trim().isEmpty()) return;
        try {
            // QUEUE_ADD plays after any speech already queued; the utterance id includes the
            // current time.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, "NAV_" + System.currentTimeMillis());
        } catch (Exception ignored) {}
    }

    private void toggleVoiceMute() {
        voiceMuted = !voiceMuted;
        // The icon reflects the new mute state.
        btnMuteVoice.setImageResource(voiceMuted ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
    }

    private void recenterMapNow() {
        if (googleMap == null) return;
        if (lastKnownPosition == null) return;
        // Uses the non-animated camera move with the last smoothed position and bearing.
        moveCameraFollowing(lastKnownPosition, lastKnownBearing, true);
    }

    private String formatDistanceShort(double meters) {
        if (meters < 1000) {
            // Never shows 0 m: values under 0.5 m round up to 1. Locale.US forces a decimal point
            // in the km form.
            int rounded = Math.max(1, (int) Math.round(meters));
            return rounded + " m";
        }
        return String.format(Locale.US, "%.1f km", meters / 1000.0);
    }

    private String formatEtaMinutes(long durationSeconds) {
        // Example: 90 s is 1.5 min and rounds to 2 min; anything lower still shows at least 1.
        long minutes = Math.max(1, Math.round(durationSeconds / 60.0));
        return minutes + " min";
    }

    private String formatRemainingMeta(double remainingDistanceMeters, long durationSeconds) {
        String distanceText;
        if (remainingDistanceMeters < 1000) {
            int rounded = Math.max(1, (int) Math.round(remainingDistanceMeters));
            distanceText = rounded + " m";
        } else {
            distanceText = String.format(Locale.US, "%.1f km", remainingDistanceMeters / 1000.0);
        }

        // Clock arrival time is now plus the estimate, formatted in the device's default time
        // zone.
        long eta = System.currentTimeMillis() + (durationSeconds * 1000L);
        String etaClock = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(eta));
        return distanceText + " • " + etaClock;
    }

    private int resolveManeuverIcon(String maneuverType, String instruction) {
        String type = maneuverType == null ? "" : maneuverType.toLowerCase(Locale.US);
        String text = instruction == null ? "" : instruction.toLowerCase(Locale.US);

        // Checked in order, so a U-turn wins over a side, and "derecha" text wins over keep types:
        // a keep-right step translated to "Mantente a la derecha" shows the turn-right icon.
        if (type.contains("uturn") || text.contains("retorno")) {
            return R.drawable.ic_nav_uturn;
        }

        if (type.contains("turn-right") || text.contains("derecha")) {
            return R.drawable.ic_nav_turn_right;
        }

        if (type.contains("turn-left") || text.contains("izquierda")) {
            return R.drawable.ic_nav_turn_left;
        }

        // Keep icons appear only when neither the type nor the text matched a turn or U-turn
        // above.
        if (type.contains("keep-right")) {
            return R.drawable.ic_nav_keep_right;
        }

        if (type.contains("keep-left")) {
            return R.drawable.ic_nav_keep_left;
        }

        return R.drawable.ic_nav_default;
    }

    private String normalizeSecondaryInstruction(String instruction) {
        if (instruction == null || instruction.trim().isEmpty()) {
            return "continúa";
        }
        // Lower-cased to continue the "Luego …" sentence.
        return instruction.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public void onDestroy() {
        try {
            // Repeats the cleanup from stopNavigationAndFinish, with every step wrapped so
            // repeated calls only log nothing and continue.
            fusedClient.removeLocationUpdates(locationCallback);
        } catch (Exception ignored) {}

        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

}
