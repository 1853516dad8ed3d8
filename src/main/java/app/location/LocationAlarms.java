package app.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.selvaren.express.LocationAlarmReceiver;

/**
 * LocationAlarmReceiver's companion: schedules the alarm that restarts tracking.
 */
public final class LocationAlarms {
    /**
     * One alarm INTERVAL_STATUS_4_MS ahead. The same request code replaces an earlier alarm.
     */
    public static void scheduleNextAlarm(Context context) {
        Intent intent = new Intent(context, LocationAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, LocationAlarmReceiver.ALARM_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + LocationAlarmReceiver.INTERVAL_STATUS_4_MS, pendingIntent);
    }
}
