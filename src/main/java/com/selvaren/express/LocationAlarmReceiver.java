/*
 * Handles the location alarm broadcast. When the stored user id shows a session, it asks
 * LocationForegroundService to re-evaluate its location mode through a foreground-service start,
 * and if that start throws, it schedules the next alarm through LocationAlarms instead. Unlike
 * BootReceiver, it ignores the intent's action and checks neither location permissions nor the
 * stored status.
 */
package com.selvaren.express;

import app.location.LocationAlarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

public final class LocationAlarmReceiver extends BroadcastReceiver {
   private static final String TAG = "LocationAlarmReceiver";
   /**
    * 60000 ms is one minute.
    */
   public static final long INTERVAL_STATUS_4_MS = 60000L;
   public static final int ALARM_REQUEST_CODE = 7001;
   public static final LocationAlarms Companion = new LocationAlarms();

   public void onReceive(Context context, Intent intent) {
      Context appContext = context.getApplicationContext();
      Intrinsics.checkNotNull(appContext);
      int userId = appContext.getSharedPreferences("mcddealer_prefs", Context.MODE_PRIVATE).getInt("user_id", 0);
      String storedStatus = appContext.getSharedPreferences("mcddealer_prefs", Context.MODE_PRIVATE).getString("status", "");
      String status = storedStatus;
      if (storedStatus == null) {
         status = "";
      }

      // The status is only logged here and does not affect what follows.
      Log.e("LocationAlarmReceiver", "onReceive userId=" + userId + " status=" + status);
      // A user id of 0 or less means no session, so nothing starts and no alarm is scheduled.
      if (userId <= 0) {
         Log.e("LocationAlarmReceiver", "No se inicia servicio: no hay sesi\u00f3n");
      } else {
         try {
            Intent startIntent = new Intent(appContext, LocationForegroundService.class);
            startIntent.setAction("ACTION_REEVALUATE_LOCATION_MODE");
            ContextCompat.startForegroundService(appContext, startIntent);
            Log.e("LocationAlarmReceiver", "Servicio iniciado por alarma");
         } catch (Exception error) {
            Log.e("LocationAlarmReceiver", "Error iniciando servicio por alarma", error);

            // Errors from rescheduling are swallowed so that a second failure does not escape
            // onReceive.
            try {
               LocationAlarms.scheduleNextAlarm(appContext);
            } catch (Exception ignored) {
            }
         }
      }

   }
}
