/*
 * Runs as a location-type foreground service that re-reads the saved session from mcddealer_prefs
 * on every start. It stops at once when no user id is stored; otherwise it switches into the
 * stored mode and posts the status checker once on the main-thread handler. switchToMode is the
 * one place that drops and re-requests fused location updates, and each fix that arrives is posted
 * with the user id and currentMode. stopAllLoops and stopNow undo that setup, and onDestroy runs
 * stopAllLoops.
 */
package com.selvaren.express;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.location.StatusChecker;
import app.location.TokenSender;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import org.json.JSONObject;


/**
 * Tracks the dealer while the back end says they work. Statuses "1", "2" and "4" send each fix to
 * the back end ("4" once a minute); any other status is standby. StatusChecker polls the status.
 */
public final class LocationForegroundService extends Service {
    private static final String TAG = "LocationForegroundSvc";
    public static final String ACTION_REEVALUATE_LOCATION_MODE = "ACTION_REEVALUATE_LOCATION_MODE";
    private static final String CHANNEL_ID = "location_tracking";
    private static final int NOTIFICATION_ID = 1001;
    private static final long TRACKING_INTERVAL_MS = 5000L;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last mode passed to switchToMode; sendLocation sends it as the status of each fix.
     */
    public String currentMode = "";
    public boolean standbyStatusPolling = true;
    /**
     * Keeps the checker from being posted twice when onStartCommand runs again on a live service;
     * stopAllLoops clears it so the next start posts the checker again.
     */
    public boolean statusCheckerRunning = false;

    private final StatusChecker statusChecker = new StatusChecker(this);
    private FusedLocationProviderClient fusedClient;
    /**
     * Updates are requested on the main looper, so this runs on the main thread; one result may
     * carry several fixes, and each is posted in turn.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult result) {
            for (Location location : result.getLocations()) {
                sendLocation(location);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entered before the session check so that a start made with startForegroundService
        // reaches the foreground as the platform requires, even on the path that stops straight
        // away.
        startInForeground();
        int userId = getSharedPreferences("mcddealer_prefs", MODE_PRIVATE).getInt("user_id", 0);
        // A missing key gives the default 0, so no stored session and a non-positive id both stop
        // the service; START_NOT_STICKY keeps the system from restarting it.
        if (userId <= 0) {
            Log.e(TAG, "Sin sesión, deteniendo servicio");
            stopAllLoops();
            stopNow();
            return START_NOT_STICKY;
        }
        String status = getSharedPreferences("mcddealer_prefs", MODE_PRIVATE).getString("status", "");
        // The intent and its action are not read: any start, including a sticky restart with a
        // null intent, re-reads the preferences, so a mode change arrives by saving the status and
        // starting the service again.
        switchToMode(status == null ? "" : status.trim());
        if (!statusCheckerRunning) {
            statusCheckerRunning = true;
            handler.post(statusChecker);
        }
        return START_STICKY;
    }

    private void startInForeground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Ubicación", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Selva Ren Express")
                .setContentText("Compartiendo ubicación")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .build();
        // The startForeground overload that takes a service type exists from API 29; earlier
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * "1", "2" and "4" track; anything else is standby, which stops the fixes and polls faster.
     */
    public void switchToMode(String mode) {
        currentMode = mode;
        // Removed first so standby really stops the fixes and a tracking mode registers again with
        // its own interval; for example, going from "2" to "4" drops the 5000 ms request.
        fusedClient.removeLocationUpdates(locationCallback);
        boolean tracking = mode.equals("1") || mode.equals("2") || mode.equals("4");
        standbyStatusPolling = !tracking;
        Log.e(TAG, "Modo " + mode + (tracking ? " rastreando" : " en espera"));
        if (!tracking) {
            return;
        }
        // Either fine or coarse location is enough; with both missing the mode stays tracking but
        // no updates are requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Sin permisos de ubicación");
            return;
        }
        // Mode "4" takes the alarm receiver's interval, while "1" and "2" take
        // TRACKING_INTERVAL_MS, which is 5000 ms.
        long interval = mode.equals("4") ? LocationAlarmReceiver.INTERVAL_STATUS_4_MS : TRACKING_INTERVAL_MS;
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval).build();
        fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
    }

    private void sendLocation(Location location) {
        // JSONObject.put can throw the checked JSONException, and failures from TokenSender also
        // land here; the fix is then only logged and is not sent again. user_id is read afresh for
        // each fix.
        try {
            TokenSender.post(this, "dealer/location", new JSONObject()
                    .put("user_id", getSharedPreferences("mcddealer_prefs", MODE_PRIVATE).getInt("user_id", 0))
                    .put("lat", location.getLatitude())
                    .put("lng", location.getLongitude())
                    .put("status", currentMode));
        } catch (Exception e) {
            Log.e(TAG, "Error enviando ubicación", e);
        }
    }

    public void stopAllLoops() {
        statusCheckerRunning = false;
        // Drops any queued run of the checker and the location callback, so neither keeps working
        // once the service is stopped.
        handler.removeCallbacks(statusChecker);
        fusedClient.removeLocationUpdates(locationCallback);
    }

    public void stopNow() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopAllLoops();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
