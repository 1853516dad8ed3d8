/*
 * Shows a map with the device's position and a destination read from the launching intent, and
 * guides the user toward it with a route line, a rotating arrow, on-screen text and spoken
 * instructions. Fused location fixes feed onLocationUpdated, which moves the position marker and
 * camera, asks for a new route at most once every six seconds, and advances through the parsed
 * route steps while navigation is active. requestRouteAndDraw calls the directions web service on
 * a background thread, decodes the overview polyline and the step list, and hands the drawing back
 * to the main thread; with a placeholder key it draws a straight line instead. The rotation-vector
 * sensor supplies a compass heading that is used when the GPS bearing is unusable. Static
 * companion functions let outside helpers reach the activity's private members and views.
 */
package com.selvaren.express

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import app.location.NavigationCallbacks
import app.location.NavigationClickListener
import app.location.NavigationRunnable
import app.location.NavigationTextRunnable
import app.location.RouteStep
import app.runnables.DispatchRunnable
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * The activity is its own map-ready callback and sensor listener, so getMapAsync(this) and
 * registerListener(this, ...) send those events straight to onMapReady and onSensorChanged.
 */
class NavigationActivity : AppCompatActivity(), OnMapReadyCallback, SensorEventListener {

    companion object {
        private const val TAG = "NavigationActivity"

        // Placeholder: si la clave empieza con YOUR_ se dibuja una polilínea aproximada entre dealer y cliente.
        private const val DEFAULT_DIRECTIONS_API_KEY = "YOUR_DIRECTIONS_API_KEY"

        // The Java helpers reach the activity's own code through these.
        @JvmStatic fun onStartNavClick(activity: NavigationActivity, view: View) = activity.startLiveNavigation()

        @JvmStatic fun onStopNavClick(activity: NavigationActivity, view: View) = activity.stopLiveNavigation()

        /**
         * Ignores which permissions the dialog granted and checks them again, so updates start if
         * either fine or coarse location is now held.
         */
        @JvmStatic fun onPermissionResult(activity: NavigationActivity, result: Map<*, *>) = activity.startLocationUpdatesIfPermitted()

        @JvmStatic fun retryRouteOnLocationFailure(activity: NavigationActivity, error: Exception) {
            // Requires destLat and destLng to be set; the !! operators throw otherwise.
            activity.requestRouteAndDraw(LatLng(activity.destLat!!, activity.destLng!!), LatLng(activity.destLat!!, activity.destLng!!))
        }

        @JvmStatic fun applyMapPadding(activity: NavigationActivity) {
            // padding inferior para que el triángulo no tape el contenido del mapa
            activity.findViewById<View>(R.id.mainLayout)?.doOnLayout {
                // Runs only once mainLayout is laid out, so triangle.height is measured rather
                // than 0; for example, a 60 px triangle gives 200 px of bottom padding.
                val bottomSpacing = (activity.triangle.height + 140)
                // While the map has not arrived yet, googleMap is null and no padding is applied.
                activity.googleMap?.setPadding(0, 0, 0, bottomSpacing)
            }
        }

        /**
         * These helpers only set voiceBox text, so callers must run them on the main thread.
         */
        @JvmStatic fun showNoRoutesMessage(activity: NavigationActivity) { activity.voiceBox.text = "No se encontraron rutas" }

        @JvmStatic fun showRouteErrorMessage(activity: NavigationActivity) { activity.voiceBox.text = "Error calculando ruta" }

        @JvmStatic fun showArrivedMessage(activity: NavigationActivity) { activity.voiceBox.text = "Llegaste al destino" }

        /**
         * status is inserted verbatim inside the parentheses.
         */
        @JvmStatic fun showRouteFailure(activity: NavigationActivity, status: String) { activity.voiceBox.text = "No se pudo calcular ruta ($status)" }

        @JvmStatic fun showVoiceText(activity: NavigationActivity, text: String) { activity.voiceBox.text = text }

        /**
         * Replaces the previous route line so that repeated route refreshes don't stack lines on
         * the map.
         */
        @JvmStatic fun drawRoutePolyline(activity: NavigationActivity, decoded: List<LatLng>) {
            // draw polyline
            try {
                // A failed removal is swallowed so that it never blocks drawing the new line.
                activity.routePolyline?.remove()
            } catch (_: Exception) {}
            // If the map is not ready, routePolyline becomes null and nothing is drawn; the width
            // is in screen pixels.
            activity.routePolyline = activity.googleMap?.addPolyline(PolylineOptions().addAll(decoded).color(0xFF0D47A1.toInt()).width(10f))
            activity.voiceBox.text = "Ruta calculada. Mantente en la vía."
        }
    }

    // UI
    lateinit var triangle: ImageView
    private lateinit var voiceBox: TextView
    private lateinit var btnStartNav: View
    private lateinit var btnStopNav: View

    // Map & location
    var googleMap: GoogleMap? = null
    /**
     * Marker for the device position; it is created on the first fix that finds the map ready, and
     * only moved after that.
     */
    private var dealerMarker: Marker? = null
    /**
     * Set in onMapReady only when both destination coordinates parsed.
     */
    private var destMarker: Marker? = null
    /**
     * Current route line, shared by the straight-line fallback and drawRoutePolyline; each removes
     * it before replacing it.
     */
    private var routePolyline: Polyline? = null
    private lateinit var fusedClient: FusedLocationProviderClient
    /**
     * Asks for high-accuracy fixes every 2 s, never closer than 1 s apart, and lets them be
     * batched for at most 4 s.
     */
    private val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2_000L)
        .setMinUpdateIntervalMillis(1_000L)
        .setMaxUpdateDelayMillis(4_000L)
        .build()
    /**
     * Assigned in onCreate; the same instance must go to both requestLocationUpdates and
     * removeLocationUpdates so that removal matches.
     */
    private lateinit var locationCallback: LocationCallback

    // Sensors (orientación para brújula)
    private lateinit var sensorManager: SensorManager
    /**
     * Null on devices without a rotation-vector sensor; onResume then registers no listener and
     * lastAzimuth stays 0.
     */
    private var rotationSensor: Sensor? = null
    /**
     * Latest compass heading in degrees, 0 to 360, used as the fallback bearing in
     * onLocationUpdated.
     */
    private var lastAzimuth: Float = 0f

    // HTTP client para Directions API
    private val httpClient = OkHttpClient()

    // TTS
    private var tts: TextToSpeech? = null

    // State
    private var orderNumber: String? = null
    /**
     * Public for the companion and outside helpers; null disables all route requests.
     */
    @JvmField var destLat: Double? = null
    @JvmField var destLng: Double? = null
    /**
     * Switches onLocationUpdated between the overview camera and the follow camera, and gates step
     * tracking.
     */
    private var navActive: Boolean = false
    /**
     * Epoch milliseconds of the last route request; starting at 0 makes the first fix request a
     * route at once.
     */
    private var lastRouteRequestAt = 0L
    private val routeRequestIntervalMs = 6_000L // cada 6s recalcular ruta si es necesario

    // Parsed steps / instrucciones paso a paso
    private val navSteps = ArrayList<RouteStep>()
    /**
     * Index of the step being approached; it is reset to 0 on start and on every parse, and can
     * reach navSteps.size after the last step.
     */
    private var currentStepIndex = 0
    /**
     * Compared with the result of distanceBetween, so it is in metres.
     */
    private val STEP_ANNOUNCE_DISTANCE_METERS = 30.0 // distancia para anunciar siguiente paso

    // Launcher para permisos (debe inicializarse como property para ActivityResult API)
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), NavigationCallbacks(this))

    /**
     * Order matters: views and extras are read before the map and location callbacks can fire, and
     * the permission request comes last because it may start updates that need locationCallback
     * already assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display on while this activity is in the foreground.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.navigation_layout)

        // Referencias UI
        triangle = findViewById(R.id.imageDirection)
        voiceBox = findViewById(R.id.textoVoz)
        btnStartNav = findViewById(R.id.btnStartNavigation)
        btnStopNav = findViewById(R.id.btnStopNavigation)

        // Leer extras
        orderNumber = intent.getStringExtra("order_number")
        val latStr = intent.getStringExtra("dest_lat") ?: ""
        val lngStr = intent.getStringExtra("dest_lng") ?: ""
        // Any missing or non-numeric extra leaves destLat or destLng null; "10.5" parses, but
        // "abc" does not.
        destLat = latStr.toDoubleOrNull()
        destLng = lngStr.toDoubleOrNull()

        // Initialize clients & sensors
        fusedClient = LocationServices.getFusedLocationProviderClient(this)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // May be null; see rotationSensor.
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        // Map setup
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapContainer) as SupportMapFragment
        // onMapReady runs later on the main thread, so early fixes and route draws find googleMap
        // still null.
        mapFragment.getMapAsync(this)

        // Button clicks
        // start live navigation
        btnStartNav.setOnClickListener(NavigationClickListener(this, 1))
        // stop live navigation and cleanup
        btnStopNav.setOnClickListener(NavigationClickListener(this, 0))

        // callback for location updates
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // One result can batch several fixes, since updates may be delayed up to 4 s, so
                // each is handled in order and the newest decides the marker and camera.
                for (loc in result.locations) {
                    onLocationUpdated(loc)
                }
            }
        }

        // TTS init
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // Uses the device locale; an exception here is ignored rather than escaping the
                // init callback.
                try { tts?.language = Locale.getDefault() } catch (_: Exception) {}
            } else Log.w(TAG, "TTS initialization failed")
        }

        // hide triangle until navigation starts
        triangle.visibility = View.GONE

        // Permissions
        requestPermissionsIfNeeded()
    }

    // New ActivityResult API based permission request
    private fun requestPermissionsIfNeeded() {
        // Collects only the location permissions not yet granted; if none are missing, updates
        // start at once with no dialog.
        val missing = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (missing.isNotEmpty()) {
            // The result arrives asynchronously through the NavigationCallbacks instance
            // registered for permissionLauncher.
            permissionLauncher.launch(missing.toTypedArray())
        } else {
            startLocationUpdatesIfPermitted()
        }
    }

    private fun startLocationUpdatesIfPermitted() {
        // Proceeds when at least one of fine or coarse location is granted; it logs and returns
        // only when both are denied.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Location permissions missing")
            return
        }

        try {
            // Callbacks are delivered on the main looper, so onLocationUpdated runs on the UI
            // thread.
            fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        } catch (e: Exception) {
            Log.e(TAG, "requestLocationUpdates error", e)
        }
    }

    private fun stopLocationUpdates() {
        try {
            // Reached from onPause, onDestroy, onBackPressed and stopLiveNavigation, so it may run
            // when no updates are active; errors are only logged.
            fusedClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {
            Log.e(TAG, "removeLocationUpdates error", e)
        }
    }

    // Map ready: markers y zoom inicial
    override fun onMapReady(map: GoogleMap) {
        // Until this is set, location fixes skip all map work, including route requests.
        googleMap = map

        // UI settings
        map.uiSettings.isMyLocationButtonEnabled = false
        map.uiSettings.isRotateGesturesEnabled = true
        map.uiSettings.isTiltGesturesEnabled = true

        // Add destination marker if available
        if (destLat != null && destLng != null) {
            val dest = LatLng(destLat!!, destLng!!)
            destMarker = map.addMarker(MarkerOptions().position(dest).title("Destino").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)))
            // Move camera to destination initially
            try { map.moveCamera(CameraUpdateFactory.newLatLngZoom(dest, 15f)) } catch (_: Exception) {}
        } else {
            // posición inicial por defecto cuando no hay destino
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(10.6938921, -71.6337602), 15f))
        }

        map.setOnMapLoadedCallback(NavigationCallbacks(this))
    }

    // Location update informed by location callback
    fun onLocationUpdated(location: Location) {
        val latlng = LatLng(location.latitude, location.longitude)

        // create or update dealer marker
        if (dealerMarker == null) {
            // If the map is not ready yet, the marker stays null and creation is tried again on
            // the next fix.
            dealerMarker = googleMap?.addMarker(MarkerOptions().position(latlng).title("Yo").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)))
        } else {
            dealerMarker?.position = latlng
        }

        // adjust bearing / triangle rotation
        val bearing = if (location.hasBearing() && location.speed > 0.5f) location.bearing else lastAzimuth
        // GPS bearing is used only above 0.5 m/s; at 0.3 m/s, for example, the compass heading
        // lastAzimuth rotates the arrow instead.
        rotateTriangle(bearing)

        // Marker and arrow updates above run without a map; everything below, including route
        // requests and step tracking, waits until onMapReady has stored it.
        val mapLocal = googleMap ?: return

        // move / zoom map
        if (!navActive) {
            // compute bounds to show both points when not navigating
            val builder = LatLngBounds.Builder()
            builder.include(latlng)
            // Without a destination the bounds hold a single point.
            if (destLat != null && destLng != null) builder.include(LatLng(destLat!!, destLng!!))
            var bounds: LatLngBounds? = null
            try {
                // A failed build leaves bounds null, and the camera is then left unchanged.
                bounds = builder.build()
            } catch (_: Exception) {}
            if (bounds != null) {
                try {
                    val metrics = resources.displayMetrics
                    val minSide = min(metrics.widthPixels, metrics.heightPixels).toDouble()
                    // The padding is 32% of the shorter screen side, computed as two truncated
                    // parts: on a 1080 × 2340 screen that is 129 + 216 = 345 px around the bounds.
                    mapLocal.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (0.12 * minSide).toInt() + (minSide * 0.2).toInt()))
                } catch (e: Exception) {
                    // fallback: center dealer
                    mapLocal.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16f))
                }
            }
        } else {
            // navigation mode: center to dealer with bearing (camera-follows-device)
            try {
                // Follow camera: centred on the device, turned to the chosen bearing, tilted to
                // 55° at zoom 18, and animated over 700 ms.
                val cameraPosition = CameraPosition.Builder()
                    .target(latlng)
                    .bearing(bearing)   // rotación (brújula)
                    .tilt(55f)          // inclinación 3D
                    .zoom(18f)
                    .build()
                mapLocal.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 700, null)
            } catch (_: Exception) {
                // The fallback keeps the device centred at zoom 17 with no bearing or tilt.
                mapLocal.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17f))
            }
        }

        // request route periodically
        val now = System.currentTimeMillis()
        // Throttles requests: with a 6000 ms interval, fixes at 0 s, 2 s and 4 s send only the
        // first request, and the next goes out on the first fix more than 6 s later.
        if (now - lastRouteRequestAt > routeRequestIntervalMs) {
            // The timestamp moves even when no destination is set, so a missing destination is not
            // re-checked on every fix.
            lastRouteRequestAt = now
            if (destLat != null && destLng != null) {
                requestRouteAndDraw(latlng, LatLng(destLat!!, destLng!!))
            }
        }

        // Si hay pasos parseados y navegación activa, calcular distancia al siguiente paso
        if (navActive && navSteps.isNotEmpty()) {
            // Step tracking runs only once a route has been parsed and navigation started.
            updateNavigationForLocation(location)
        }
    }

    // actualizar UI/TTS según progreso con los pasos
    @SuppressLint("SetTextI18n")
    private fun updateNavigationForLocation(location: Location) {
        val current = LatLng(location.latitude, location.longitude)

        // seguridad por indices
        if (navSteps.isEmpty()) return

        // obtener paso objetivo actual (seguro ante out-of-range)
        val targetIndex = if (currentStepIndex <= navSteps.size - 1) currentStepIndex else navSteps.size - 1
        // The index is clamped to the last step, so with 5 steps an index of 7 reads step 4.
        val targetStep = navSteps[targetIndex]
        val stepLoc = targetStep.endLocation

        // calcular bearing hasta el paso y rotar triángulo
        val bearingTo = computeBearing(current, stepLoc)
        // Points the arrow at the end of the target step, replacing the GPS or compass rotation
        // set earlier in onLocationUpdated.
        rotateTriangle(bearingTo.toFloat())

        // calcular distancia al paso
        val distMeters = distanceBetween(current, stepLoc)

        // si llegamos suficientemente cerca, anunciar la instrucción y avanzar índice
        if (distMeters <= STEP_ANNOUNCE_DISTANCE_METERS) {
            // Anunciar la instrucción actual (p. ej. "Gire a la derecha en ...") y avanzar
            targetStep.instruction?.let { instruction ->
                if (instruction.isNotBlank()) {
                    // Reached within 30 m of the step's end, for example at 25 m; a null or blank
                    // instruction still advances the index but says nothing.
                    speakInstruction(instruction)
                    // actualizar texto de UI con la instrucción actual
                    mainHandler.post(NavigationTextRunnable(this, instruction, 1))
                }
            }

            // avanzar al siguiente paso
            currentStepIndex++

            // si ya pasamos todos los pasos, anunciar llegada
            if (currentStepIndex >= navSteps.size) {
                // Reached once the index passes the last step; navSteps turns off step tracking,
                // but location updates keep running.
                speakInstruction("Has llegado a tu destino")
                mainHandler.post(NavigationRunnable(this, 2))
                navActive = false
                triangle.visibility = View.GONE
            }
        } else {
            // actualizar texto con la instrucción objetivo y la distancia al siguiente paso
            mainHandler.post {
                // For example, 142.7 m shows as "142 m", because toInt truncates.
                val distText = "${distMeters.toInt()} m"
                voiceBox.text = "Siguiente: ${targetStep.instruction} • $distText"
            }
        }
    }

    // Start navigation: request route from last known location
    private fun startLiveNavigation() {
        // The step index resets so that a new route is followed from its first step.
        voiceBox.text = "Iniciando navegación..."
        navActive = true
        currentStepIndex = 0
        triangle.visibility = View.VISIBLE
        // Stopping removed the location updates; starting again asks for them.
        startLocationUpdatesIfPermitted()

        // request initial route
        if (destLat != null && destLng != null) {
            // get last location (cached) then request route
            try {
                // Uses the cached last fix to request a route at once instead of waiting for the
                // throttled request; the success listener runs on the main thread.
                fusedClient.lastLocation.addOnSuccessListener { loc ->
                    if (loc != null) {
                        requestRouteAndDraw(LatLng(loc.latitude, loc.longitude), LatLng(destLat!!, destLng!!))
                    } else {
                        // if no cached loc, just request with dealer marker if exists
                        dealerMarker?.let { dm ->
                            requestRouteAndDraw(dm.position, LatLng(destLat!!, destLng!!))
                        } ?: run {
                            // With no cached fix and no marker yet, the route comes later from the
                            // throttled request on a future fix.
                            voiceBox.text = "Esperando localización..."
                        }
                    }
                }.addOnFailureListener(NavigationCallbacks(this))
            } catch (e: Exception) {
                Log.e(TAG, "startLiveNavigation error", e)
            }
        } else {
            // navActive stays true here, so the follow camera and arrow still work, but no route
            // is drawn.
            voiceBox.text = "Destino no disponible."
        }
    }

    private fun stopLiveNavigation() {
        // Unlike arrival, stopping also removes location updates, so the marker stays still until
        // onResume or a new start asks for them again.
        stopLocationUpdates()
        navActive = false
        triangle.visibility = View.GONE
        voiceBox.text = "Navegación detenida."
    }

    // ---------- Directions API and route drawing (polyline parsing) ----------
    fun requestRouteAndDraw(origin: LatLng, dest: LatLng) {
        // With a placeholder-prefixed key no network call is made: a two-point straight line is
        // drawn, and navSteps is not touched.
        val apiKey = getDirectionsApiKey()
        // if not configured, draw approximate polyline
        if (apiKey.startsWith("YOUR_")) {
            // Drawing is posted to the UI thread and runs inline when the caller is already on it.
            runOnUiThread {
                // línea recta aproximada entre origen y destino
                try { routePolyline?.remove() } catch (_: Exception) {}
                routePolyline = googleMap?.addPolyline(PolylineOptions().add(origin, dest).color(0xFF0D47A1.toInt()).width(10f))
                voiceBox.text = "Ruta aproximada (Directions API no configurado)."
            }
            return
        }
        // background request
        Thread {
            // A new thread for each request keeps the blocking execute() call off the main thread;
            // every result goes back through runOnUiThread.
            try {
                // Builds the query by hand: each point is URL-encoded as "lat,lng", the key is
                // appended as it is, and driving mode is fixed.
                val urlStr = (getString(R.string.directions_url) + "?origin=" +
                        URLEncoder.encode("${origin.latitude},${origin.longitude}", "UTF-8") +
                        "&destination=" +
                        URLEncoder.encode("${dest.latitude},${dest.longitude}", "UTF-8") +
                        "&key=$apiKey&mode=driving")
                val request = Request.Builder().url(urlStr).get().build()
                httpClient.newCall(request).execute().use { resp ->
                    val body = resp.body?.string() ?: ""
                    // A body that is not JSON throws here and falls to the catch below.
                    val json = JSONObject(body)
                    val status = json.optString("status", "")
                    // Only status OK with at least one route draws anything; any other status is
                    // reported with its status string.
                    if (status == "OK") {
                        val routes = json.getJSONArray("routes")
                        if (routes.length() > 0) {
                            // Only the first route's overview polyline is drawn; the steps are
                            // taken from that same route in parseStepsFromDirectionsJson.
                            val overview = routes.getJSONObject(0).getJSONObject("overview_polyline").getString("points")
                            val decoded = decodePoly(overview)

                            // parsear steps para navegación paso a paso
                            // (on the main thread, which reads them)
                            runOnUiThread { parseStepsFromDirectionsJson(json) }

                            // Posted after the step parse from the same thread, so on the main
                            // thread the steps are parsed before the line is drawn.
                            runOnUiThread(DispatchRunnable(this, 7, decoded))
                        } else {
                            runOnUiThread(NavigationRunnable(this, 0))
                        }
                    } else {
                        runOnUiThread(NavigationTextRunnable(this, status, 0))
                        // The whole response body is logged when the status is not OK.
                        Log.e(TAG, "Directions API status: $status body=$body")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "requestRoute error", e)
                runOnUiThread(NavigationRunnable(this, 1))
            }
        }.start()
    }

    // Handler del hilo principal para actualizar la UI
    private val mainHandler = Handler(Looper.getMainLooper())

    // Parsear steps (usar después de obtener JSON de Directions)
    private fun parseStepsFromDirectionsJson(json: JSONObject) {
        // Clearing first means an exception mid-parse keeps only the steps read so far and leaves
        // currentStepIndex unchanged.
        navSteps.clear()
        try {
            val routesArr = json.getJSONArray("routes")
            if (routesArr.length() == 0) return
            val route0 = routesArr.getJSONObject(0)
            val legs = route0.getJSONArray("legs")
            // Steps from every leg are appended in order to one flat list.
            for (i in 0 until legs.length()) {
                val leg = legs.getJSONObject(i)
                val steps = leg.getJSONArray("steps")
                for (j in 0 until steps.length()) {
                    val stepObj = steps.getJSONObject(j)
                    // instrucciones vienen con HTML; hay que strip tags
                    val rawHtml = stepObj.optString("html_instructions", "")
                    // Removes anything between angle brackets, so "Gire a la <b>derecha</b>"
                    // becomes "Gire a la derecha"; HTML entities are left as they are.
                    val plain = rawHtml.replace(Regex("<[^>]*>"), "")
                    // end_location para marcar cuándo "se logró" el paso
                    val endLoc = stepObj.getJSONObject("end_location")
                    // A missing lat or lng defaults to 0.0.
                    val lat = endLoc.optDouble("lat", 0.0)
                    val lng = endLoc.optDouble("lng", 0.0)
                    // Step length in metres when a distance object exists, otherwise 0.0.
                    val distanceValue = if (stepObj.optJSONObject("distance") != null) stepObj.getJSONObject("distance").optDouble("value", 0.0) else 0.0
                    navSteps.add(RouteStep(LatLng(lat, lng), plain, distanceValue))
                }
            }
            // Each new route restarts tracking at its first step, even during navigation, and
            // routes are requested again every six seconds from the current position.
            currentStepIndex = 0
            Log.i(TAG, "parseSteps: parsed ${navSteps.size} steps")
        } catch (e: Exception) {
            Log.e(TAG, "parseStepsFromDirectionsJson error", e)
        }
    }

    // distance helper using Location approach (meters)
    private fun distanceBetween(a: LatLng, b: LatLng): Double {
        val res = FloatArray(1)
        // Only the first result slot is requested, which holds the distance in metres.
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, res)
        return res[0].toDouble()
    }

    // compute bearing (azimuth) from a -> b in degrees
    private fun computeBearing(a: LatLng, b: LatLng): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lng1 = Math.toRadians(a.longitude)
        val lat2 = Math.toRadians(b.latitude)
        val lng2 = Math.toRadians(b.longitude)
        val dLon = lng2 - lng1
        val y = sin(dLon) * cos(lat2)
        // Initial great-circle bearing: atan2 of these east and north components gives degrees
        // from north in the range -180 to 180.
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        var brng = atan2(y, x)
        brng = Math.toDegrees(brng)
        // Normalises to 0 to 360, so -90 becomes 270.
        brng = (brng + 360) % 360
        return brng
    }

    // decode encoded polyline string -> list of LatLng
    private fun decodePoly(encoded: String): List<LatLng> {
        // Points are stored as differences from the previous point; lat and lng add them up in
        // units of 1e-5 degrees.
        val poly = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        // Expects well-formed input: a truncated string makes encoded[index++] throw, and the
        // caller's catch handles it.
        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                // Each character minus 63 gives a 6-bit chunk: the low 5 bits are data and bit
                // 0x20 means another chunk follows; chunks join least significant first.
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            // The low bit marks a negative value: result 3 gives (3 shr 1).inv() = -2, while
            // result 4 gives 2.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng

            // Scales the running totals back to degrees, so 3850000 becomes 38.5.
            poly.add(LatLng(lat.toDouble() / 1E5, lng.toDouble() / 1E5))
        }
        return poly
    }

    // ---------- Sensor / triangle rotation ----------
    override fun onSensorChanged(event: SensorEvent?) {
        // Only rotation-vector events are handled, and onResume registers the listener for that
        // sensor alone.
        if (event == null) return
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            try {
                val rotationMatrix = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                val orientation = FloatArray(3)
                // orientation[0] is the azimuth, from -π to π.
                SensorManager.getOrientation(rotationMatrix, orientation) // azimuth in radians
                val azimuthRad = orientation[0]
                val azimuthDeg = Math.toDegrees(azimuthRad.toDouble()).toFloat()
                // Normalised to 0 to 360, so -30° becomes 330°, and kept as the fallback bearing.
                lastAzimuth = (azimuthDeg + 360) % 360
                // Runs at game rate, so the arrow follows the compass continuously, navigation
                // included.
                rotateTriangle(lastAzimuth)
            } catch (e: Exception) {
                Log.e(TAG, "onSensorChanged error", e)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { }

    private fun rotateTriangle(azimuthDegrees: Float) {
        // Kotlin's % keeps the sign, so -30 stays -30, which View.rotation accepts.
        val deg = (azimuthDegrees % 360f)
        // Posts to the UI thread when called from elsewhere and runs inline when already on it.
        runOnUiThread {
            triangle.rotation = deg
        }
    }

    // ---------- Lifecycle ----------
    override fun onResume() {
        super.onResume()
        // SENSOR_DELAY_GAME gives frequent compass updates while the activity is in the
        // foreground.
        rotationSensor?.also { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        // onPause removed the location updates; they start again here.
        startLocationUpdatesIfPermitted()
    }

    override fun onPause() {
        super.onPause()
        // Unregisters this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this)
        // Location updates stop on pause along with the sensor listener, and onResume asks for
        // them again.
        stopLocationUpdates()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopLocationUpdates()
        try {
            // stop drops any queued speech before shutdown releases the engine.
            tts?.stop()
            tts?.shutdown()
        } catch (_: Exception) {}
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Location updates are removed before finishing; the default back handling is replaced,
        // not called.
        stopLocationUpdates()
        finish()
    }

    // helper: read API key from resources or fallback to DEFAULT constant
    private fun getDirectionsApiKey(): String {
        // Falls back to the placeholder constant when the string resource has no characters or
        // cannot be read, which sends requestRouteAndDraw down the straight-line path.
        return try {
            val key = resources.getString(R.string.google_maps_key)
            if (key.isNotEmpty()) key else DEFAULT_DIRECTIONS_API_KEY
        } catch (e: Exception) {
            DEFAULT_DIRECTIONS_API_KEY
        }
    }

    private fun speakInstruction(text: String) {
        try {
            if (tts != null && text.isNotBlank()) {
                // QUEUE_ADD queues speech behind whatever is already playing, so back-to-back
                // instructions aren't cut off; the timestamp makes each utterance id distinct.
                tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "NAV_${System.currentTimeMillis()}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "TTS speak failed", e)
        }
    }

}
