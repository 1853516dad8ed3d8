/*
 * Registers broadcast receivers by turning export flags into either a permission guard or a flags
 * argument, and starts foreground services through the Context method.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

public abstract class ContextReceivers {

    public static Intent registerReceiver(Context context,
            BroadcastReceiver receiver, IntentFilter filter,
            String broadcastPermission, Handler scheduler,
            int exportedFlag) {
        // A not-exported request with no permission becomes a permission check. The app must hold
        // its own package name plus the suffix shown, and the receiver is then registered under
        // that permission through the overload that takes no flags.
        if ((exportedFlag & Context.RECEIVER_NOT_EXPORTED) != 0) {
            // Error when apps are missing permission to register receiver anyway
            if (broadcastPermission == null) {
                String permissionString = context.getPackageName() +
                        ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
                if (ContextCompat.checkSelfPermission(context, permissionString)
                        != PackageManager.PERMISSION_GRANTED) {
                    throw new RuntimeException("Permission " + permissionString
                            + " is required by your application to receive broadcasts, please add it to your manifest");
                }
                return context.registerReceiver(receiver, filter, permissionString,
                        scheduler);
            }
        }
        // Only the visible-to-instant-apps bit is passed on, and the exported and not-exported
        // bits are dropped here. For example, exported plus visible-to-instant-apps arrives as
        // visible-to-instant-apps alone.
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler,
                exportedFlag & Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
    }
    public static ComponentName startForegroundService(Context context,
            Intent service) {
        return context.startForegroundService(service);
    }
}
