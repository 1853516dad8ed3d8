/*
 * Reacts to boot and package-replaced broadcasts by reading the stored user id and status from the
 * "mcddealer_prefs" preferences. When there is a session and a location permission is granted, it
 * restarts LocationForegroundService with the re-evaluate action. On Android 10 and later without
 * background location permission, it first schedules the next alarm through LocationAlarms. Each
 * branch that ends without a start attempt logs why, except an unlisted action with a session,
 * which returns silently.
 */
package com.selvaren.express;

import app.location.BootReceiverCompanion;
import app.location.LocationAlarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BootReceiver extends BroadcastReceiver {
   private static final String TAG = "BootReceiver";
   public static final BootReceiverCompanion Companion = new BootReceiverCompanion();

   public void onReceive(Context context, Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if (action != null) {
            Context appContext = context.getApplicationContext();
            Intrinsics.checkNotNull(appContext);
            // A user id of 0, the default when the key is absent, counts as no session in the
            // check below.
            int userId = appContext.getSharedPreferences("mcddealer_prefs", Context.MODE_PRIVATE).getInt("user_id", 0);
            String storedStatus = appContext.getSharedPreferences("mcddealer_prefs", Context.MODE_PRIVATE).getString("status", "");
            String status = storedStatus;
            // A null status becomes an empty string, so the trim and the status comparisons below
            // never see null.
            if (storedStatus == null) {
               status = "";
            }

            // Trimming lets a stored value such as " 2 " still match "2" in the relaunch check.
            String rawStatus = StringsKt.trim((CharSequence) status).toString();
            Log.d("BootReceiver", "Broadcast recibido: " + action + " userId=" + userId + " status=" + rawStatus);
            String message;
            // With no session, the warning is logged for every action, including ones the switch
            // below would ignore.
            if (userId <= 0) {
               message = "No hay sesi\u00f3n al recibir broadcast ";
            } else {
               // Only these three actions go on; any other action returns without the warning log.
               switch (action) {
                  case "android.intent.action.LOCKED_BOOT_COMPLETED":
                  case "android.intent.action.BOOT_COMPLETED":
                  case "android.intent.action.MY_PACKAGE_REPLACED":
                     break;
                  default:
                     return;
               }

               boolean hasFine = ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
               boolean hasCoarse = ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
               // Either fine or coarse permission is enough to continue; with neither, control
               // falls through to the permission warning at the end.
               if (hasFine || hasCoarse) {
                  // Background location permission exists only from Android 10 (Q). Without it,
                  // the alarm is scheduled in addition to the service start below, and a
                  // scheduling failure is ignored so the start still runs.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                     boolean hasBg = ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
                     if (!hasBg) {
                        try {
                           LocationAlarms.scheduleNextAlarm(appContext);
                        } catch (Exception ignored) {
                        }
                     }
                  }

                  try {
                     // Only status "1", "2" or "4" relaunches the service; any other value,
                     // including an empty one, is logged and the method returns.
                     if (Intrinsics.areEqual(rawStatus, "1") || Intrinsics.areEqual(rawStatus, "2") || Intrinsics.areEqual(rawStatus, "4")) {
                        Intent startIntent = new Intent(appContext, LocationForegroundService.class);
                        startIntent.setAction("ACTION_REEVALUATE_LOCATION_MODE");
                        // Any exception from the start is caught below and logged, so the receiver
                        // returns normally.
                        ContextCompat.startForegroundService(appContext, startIntent);
                        Log.d("BootReceiver", "Servicio relanzado por broadcast: " + action + " status=" + rawStatus);
                     } else {
                        Log.d("BootReceiver", "No se relanza servicio por broadcast porque status=" + rawStatus);
                     }
                     return;
                  } catch (Exception error) {
                     Log.e("BootReceiver", "Error relanzando servicio", error);
                     return;
                  }
               }

               // Reached only with a session, a listed action and neither location permission
               // granted.
               message = "Sin permisos de ubicaci\u00f3n al recibir broadcast ";
            }

            Log.w("BootReceiver", message + action);
         }
      }

   }
}
