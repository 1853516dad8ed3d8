/*
 * Runs the two navigation screens under Robolectric with location permissions granted and a
 * StandInServer on port 8765 answering directions requests. Each fix goes through the shadow
 * LocationManager, and the main looper is advanced past the screens' 2 s request interval so the
 * fix is delivered. The until helper polls for work finished on background threads. Map state is
 * read through ShadowMaps, spoken text through ShadowTextToSpeech and screen text through
 * TextViews, so the asserts compare exact strings.
 */
package com.selvaren.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.SupportMapFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ShadowMaps;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Binds port 8765 for each test; tearDown stops the server so the next test can bind the
        // port again.
        server = new StandInServer(8765);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    @After
    public void tearDown() {
        // The null check covers tests in which replyWith already stopped the server and cleared
        // the field.
        if (server != null) server.stop();
    }

    /**
     * Runs up to 200 rounds of 50 ms of looper time plus 10 ms of real sleep, about 10 s of looper
     * time in all, so network threads can post back to the main thread. The final assert fails the
     * test if the condition never held.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // Both the wall-clock time and the elapsed-realtime time are set to now, so the fix is
        // current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        // the screens ask for a fix every 2 s at most
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    private static ShadowMaps.ShadowGoogleMap map(FragmentActivity activity, int id) {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id);
        // The SupportMapFragment's shadow holds the map, and the map's own shadow records the
        // camera, markers and polylines.
        return Shadow.extract(((ShadowMaps.ShadowSupportMapFragment) Shadow.extract(fragment)).map);
    }

    private static List<String> spoken() {
        // Reads the most recently created TextToSpeech, so it relies on the activity having made
        // one and no later instance replacing it.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return shadowOf(tts).getSpokenTextList();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T open(Class<T> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Extras are read as key, value pairs, so an odd count makes extras[i + 1] fall out of
        // bounds.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what setup posted, so the map and the first screen state exist before the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void routeMapDrawsTheRouteThenSpeaksEachStepAndArrival() throws Exception {
        NavigationActivity activity = open(NavigationActivity.class, "order_number", "A-1", "dest_lat", "10.70", "dest_lng", "-71.62");
        ShadowMaps.ShadowGoogleMap map = map(activity, R.id.mapContainer);
        // Before any fix, the camera targets the destination and only the destination marker
        // exists.
        assertEquals(10.70, map.camera.target.latitude, 1e-9);
        assertEquals(1, map.markers.size());
        fix(10.69, -71.63, 5f);
        // The first fix triggers a directions request. The drawn polyline has three points, and a
        // second marker appears for the user.
        until(() -> map.polylines.size() == 1);
        assertEquals(3, ((ShadowMaps.ShadowPolyline) Shadow.extract(map.polylines.get(0))).points.size());
        assertEquals(2, map.markers.size());
        assertEquals("Ruta calculada. Mantente en la vía.", text(activity, R.id.textoVoz));

        activity.findViewById(R.id.btnStartNavigation).performClick();
        // Starting navigation sends a second directions request, and the status text shows the
        // route message again once the reply arrives.
        until(() -> server.requests.size() == 2);
        until(() -> "Ruta calculada. Mantente en la vía.".equals(text(activity, R.id.textoVoz)));
        assertEquals(View.VISIBLE, activity.triangle.getVisibility());
        // Two fixes, the first just south of the destination latitude and the second at the
        // destination. After them, three phrases were spoken in order and the triangle is hidden.
        fix(10.6999, -71.63, 5f);
        fix(10.70, -71.6201, 5f);
        assertEquals(List.of("Head north", "Turn right", "Has llegado a tu destino"), spoken());
        assertEquals("Llegaste al destino", text(activity, R.id.textoVoz));
        assertEquals(View.GONE, activity.triangle.getVisibility());

        activity.findViewById(R.id.btnStopNavigation).performClick();
        assertEquals("Navegación detenida.", text(activity, R.id.textoVoz));
    }

    @Test
    public void routeMapFollowsFixesAfterAPauseAndAfterStopThenStart() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra("dest_lat", "10.70").putExtra("dest_lng", "-71.62");
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        ShadowMaps.ShadowGoogleMap map = map(controller.get(), R.id.mapContainer);
        // Pausing and resuming before any fix checks that updates still arrive after resume; the
        // fix then adds the user marker.
        controller.pause().resume();
        fix(10.69, -71.63, 5f);
        assertEquals(2, map.markers.size());
        controller.get().findViewById(R.id.btnStopNavigation).performClick();
        controller.get().findViewById(R.id.btnStartNavigation).performClick();
        fix(10.695, -71.63, 5f);
        // After stop and start, a new fix moves the existing user marker at index 1 instead of
        // adding a third.
        assertEquals(10.695, ((ShadowMaps.ShadowMarker) Shadow.extract(map.markers.get(1))).position.latitude, 1e-9);
    }

    /**
     * Replaces StandInServer with a server that answers every path with this body and status 200.
     * stopFixed is set so the test can free the port before the next replyWith.
     */
    private void replyWith(String body) throws Exception {
        if (server != null) server.stop();
        server = null;
        HttpServer fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        fixed.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixed.start();
        stopFixed = () -> fixed.stop(0);
    }

    private Runnable stopFixed = () -> { };

    @Test
    public void routeMapShowsDirectionsFailures() throws Exception {
        // An OK status with an empty routes array shows "No se encontraron rutas".
        replyWith("{\"status\":\"OK\",\"routes\":[]}");
        NavigationActivity activity = open(NavigationActivity.class, "dest_lat", "10.70", "dest_lng", "-71.62");
        activity.requestRouteAndDraw(new com.google.android.gms.maps.model.LatLng(10.69, -71.63), new com.google.android.gms.maps.model.LatLng(10.7, -71.62));
        until(() -> "No se encontraron rutas".equals(text(activity, R.id.textoVoz)));
        stopFixed.run();
        replyWith("{\"status\":\"OVER_QUERY_LIMIT\"}");
        activity.requestRouteAndDraw(new com.google.android.gms.maps.model.LatLng(10.69, -71.63), new com.google.android.gms.maps.model.LatLng(10.7, -71.62));
        until(() -> "No se pudo calcular ruta (OVER_QUERY_LIMIT)".equals(text(activity, R.id.textoVoz)));
        stopFixed.run();
        // The fixed server is stopped and nothing listens on port 8765, so the request cannot
        // connect and the screen shows its generic error text.
        activity.requestRouteAndDraw(new com.google.android.gms.maps.model.LatLng(10.69, -71.63), new com.google.android.gms.maps.model.LatLng(10.7, -71.62));
        until(() -> "Error calculando ruta".equals(text(activity, R.id.textoVoz)));
    }

    @Test
    public void turnByTurnFollowsFixesAnnouncesStepsAndArrives() throws Exception {
        InAppNavigationActivity activity = open(InAppNavigationActivity.class,
                "dest_lat", "10.70", "dest_lng", "-71.62", "origin_lat", "10.69", "origin_lng", "-71.63");
        ShadowMaps.ShadowGoogleMap map = map(activity, R.id.nav_map);
        until(() -> map.polylines.size() == 1);
        assertEquals("Navegación iniciada", text(activity, R.id.tvPrimaryInstruction));
        assertEquals(List.of("Iniciando navegación"), spoken());
        // The turn-by-turn screen's first request asks for a walking route.
        assertTrue(server.requests.get(0).contains("mode=walking"));

        // After a fix with 80 m accuracy, the speed badge text is still empty.
        fix(10.6899, -71.63, 80f);
        assertEquals("", text(activity, R.id.tvSpeedBadge));
        fix(10.69, -71.63, 5f);
        assertEquals("Dirígete al norte", text(activity, R.id.tvPrimaryInstruction));
        assertEquals("Luego gira a la derecha", text(activity, R.id.tvSecondaryInstruction));
        // "1.1 km" is the distance shown for the first step at this fix.
        assertEquals("1.1 km", text(activity, R.id.tvPrimaryDistance));
        assertEquals(R.drawable.ic_nav_default, shadowOf(((ImageView) activity.findViewById(R.id.ivPrimaryManeuver)).getDrawable()).getCreatedFromResId());
        // Twelve fixes that alternate by 1e-5 degrees of latitude, about a metre, near 10.6999.
        // This keeps the position near the turn, across the announce and advance distances named
        // below.
        for (int i = 0; i < 12; i++) fix(10.6999 - i % 2 * 1e-5, -71.63, 5f);
        // announced from 45 m, advanced at 18 m
        assertTrue(spoken().get(1).matches("En \\d+ metros: Dirígete al norte"));
        assertEquals("Gira a la derecha", text(activity, R.id.tvPrimaryInstruction));
        assertEquals(R.drawable.ic_nav_turn_right, shadowOf(((ImageView) activity.findViewById(R.id.ivPrimaryManeuver)).getDrawable()).getCreatedFromResId());
        // Twelve fixes at the destination, alternating by 1e-5 degrees of longitude, so arrival is
        // reached and further fixes follow it.
        for (int i = 0; i < 12; i++) fix(10.70, -71.6201 + i % 2 * 1e-5, 5f);
        // arrival ends navigation: spoken once, and its texts stay through the later fixes
        assertEquals("Has llegado a tu destino", spoken().get(spoken().size() - 1));
        assertEquals("Has llegado a tu destino", text(activity, R.id.tvPrimaryInstruction));
    }

    @Test
    public void turnByTurnAsksANewRouteAfterTwoOffRouteFixes() throws Exception {
        InAppNavigationActivity activity = open(InAppNavigationActivity.class,
                "dest_lat", "10.70", "dest_lng", "-71.62", "origin_lat", "10.69", "origin_lng", "-71.63");
        until(() -> map(activity, R.id.nav_map).polylines.size() == 1);
        fix(10.69, -71.63, 5f);
        // A single off-route fix does not start a new request, so the server still holds one.
        fix(10.6905, -71.6295, 5f);
        assertEquals(1, server.requests.size());
        fix(10.6905, -71.6290, 5f);
        until(() -> server.requests.size() == 2);
        // The reroute request's origin starts with 10.69, taken from the latest fix.
        assertTrue(server.requests.get(1).contains("origin=10.69"));
    }

    @Test
    public void turnByTurnButtonsAndDirectionsError() throws Exception {
        replyWith("{\"status\":\"REQUEST_DENIED\"}");
        InAppNavigationActivity activity = open(InAppNavigationActivity.class, "dest_lat", "10.70", "dest_lng", "-71.62", "origin_lat", "10.69", "origin_lng", "-71.63");
        // The directions status appears in the primary instruction as "Error: " followed by the
        // status text.
        until(() -> "Error: REQUEST_DENIED".equals(text(activity, R.id.tvPrimaryInstruction)));
        stopFixed.run();
        // Muting swaps the button image to ic_volume_off; stopping then finishes the activity.
        activity.findViewById(R.id.btnMuteVoice).performClick();
        assertEquals(R.drawable.ic_volume_off, shadowOf(((ImageView) activity.findViewById(R.id.btnMuteVoice)).getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.btnStopInAppNav).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turnByTurnWithoutOriginNorFixSaysSo() throws Exception {
        // With no origin extras and no fix delivered, the screen reports that it could not get the
        // current location.
        InAppNavigationActivity activity = open(InAppNavigationActivity.class, "dest_lat", "10.70", "dest_lng", "-71.62");
        until(() -> "No se pudo obtener ubicación actual".equals(text(activity, R.id.tvPrimaryInstruction)));
    }
}
