/*
 * Tests LocationForegroundService, BootReceiver, LocationAlarmReceiver and LocationAlarms against
 * session data in the "mcddealer_prefs" preferences. A StandInServer on port 8765 answers status
 * polls from its statuses map and records posted fixes in its locations list. The service starts
 * with ACTION_REEVALUATE_LOCATION_MODE and reads the stored user and status. Its polling then
 * moves it between posting fixes, standby and stopping itself. The receivers are judged by the
 * service start and the alarm they leave behind.
 */
package com.selvaren.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.location.LocationAlarms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(8765);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void session(int userId, String status) {
        // commit rather than apply, so the values are written before the code under test reads
        // them.
        app.getSharedPreferences("mcddealer_prefs", 0).edit().putInt("user_id", userId).putString("status", status).commit();
    }

    /**
     * Runs up to 300 rounds of 100 ms of looper time plus 10 ms of real sleep, giving the polling
     * thread and posted callbacks time to run. The final assert fails the test if the condition
     * never held.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private ServiceController<LocationForegroundService> startService() {
        Intent intent = new Intent(app, LocationForegroundService.class).setAction(LocationForegroundService.ACTION_REEVALUATE_LOCATION_MODE);
        // Calls create and then one startCommand with start id 1, as for a first start.
        return Robolectric.buildService(LocationForegroundService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void tracksWhileWorkingStandsByOnStatusChangeAndStopsWithoutSession() throws Exception {
        server.statuses.put(7, "2");
        session(7, "2");
        LocationForegroundService service = startService().get();
        // The service must have moved to the foreground with its notification attached.
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        fix(10.69, -71.63);
        until(() -> server.locations.size() == 1);
        // The posted body carries the user id, the fix and the status in this key order, and the
        // assert compares the exact JSON text.
        assertEquals("{\"user_id\":7,\"lat\":10.69,\"lng\":-71.63,\"status\":\"2\"}", server.locations.get(0).toString());

        // Changing the server's status for user 7 makes the polling switch the service's mode to
        // "0".
        server.statuses.put(7, "0");
        until(() -> "0".equals(service.currentMode));
        assertTrue(service.standbyStatusPolling);
        fix(10.70, -71.63);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // In mode "0", with standby polling on, a new fix is not posted: after a second of looper
        // time the server still holds one location.
        assertEquals(1, server.locations.size());

        app.getSharedPreferences("mcddealer_prefs", 0).edit().remove("user_id").commit();
        // Removing user_id ends the session; the service stops itself, and its status checker
        // stops running.
        until(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(service.statusCheckerRunning);
    }

    @Test
    public void status4TracksOncePerMinuteAndAFailedPollIsStoredWhilePollingGoesOn() throws Exception {
        session(8, "4");
        LocationForegroundService service = startService().get();
        // With no status set for user 8, the poll gets HTTP 404. The error is stored in the prefs
        // while polling keeps running in mode "4".
        until(() -> app.getSharedPreferences("mcddealer_prefs", 0).contains("last_service_error"));
        assertEquals("statusChecker: HTTP 404", app.getSharedPreferences("mcddealer_prefs", 0).getString("last_service_error", ""));
        assertTrue(service.statusCheckerRunning);
        assertEquals("4", service.currentMode);
        server.statuses.put(8, "4");
        fix(10.69, -71.63);
        until(() -> server.locations.size() == 1);
        // After 30 s of looper time, a new fix is still inside the minute since the first post, so
        // the locations list stays at one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        fix(10.70, -71.63);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(300);
        assertEquals(1, server.locations.size());
    }

    @Test
    public void bootRestartsTrackingForWorkingStatusesOnly() {
        // The status " 4 " with surrounding spaces still starts the service with the reevaluate
        // action on boot.
        session(7, " 4 ");
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("ACTION_REEVALUATE_LOCATION_MODE", shadowOf(app).getNextStartedService().getAction());
        // without background location, the next alarm is scheduled as well
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        session(7, "3");
        // Each of the following leaves no started service: status "3", status "1", user id 0, and
        // denied location permission.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedService());
        session(7, "1");
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
        session(0, "1");
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        session(7, "1");
        shadowOf(app).denyPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        new BootReceiver().onReceive(app, new Intent("android.intent.action.LOCKED_BOOT_COMPLETED"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void alarmStartsTrackingWithASessionAndIsScheduledOnceAMinuteAhead() {
        // Without a session, the alarm receiver starts nothing; with user 7 it starts
        // LocationForegroundService even though the status is empty.
        new LocationAlarmReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
        session(7, "");
        new LocationAlarmReceiver().onReceive(app, new Intent());
        assertEquals(LocationForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        LocationAlarms.scheduleNextAlarm(app);
        // After two calls only one alarm remains, so the second replaces the first rather than
        // adding one. It fires 60000 ms after now in elapsed-realtime time, with request code
        // 7001, aimed at LocationAlarmReceiver.
        LocationAlarms.scheduleNextAlarm(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 60000L, alarm.getTriggerAtMs());
        assertEquals(7001, shadowOf(alarm.operation).getRequestCode());
        assertEquals(LocationAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
