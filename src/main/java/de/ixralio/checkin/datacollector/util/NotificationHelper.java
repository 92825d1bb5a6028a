/*
 * Builds the notification the sync service shows while it runs in the foreground, first creating
 * the channel it posts to on Android 8 and later.
 */
package de.ixralio.checkin.datacollector.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import de.ixralio.checkin.datacollector.R;
import de.ixralio.checkin.datacollector.activity.ScanActivity;
import de.ixralio.checkin.datacollector.application.DatacollectorApp;

public class NotificationHelper {
    /**
     * Channel id shared by the channel and every notification built here.
     */
    private static final String CHANNEL_ID = "datacollector";

    /**
     * The app name as title and DatacollectorApp.message as text; a tap opens the scan screen.
     */
    public static Notification getNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android 8 on; creating one whose id already exists is
            // allowed, so each call can repeat it.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Request code 0 and an equal intent on each call, so each call gets back the same pending
        // intent, with flags from the application class.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, ScanActivity.class), DatacollectorApp.getPendingIntentFlagUpdateCurrent());
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(DatacollectorApp.message)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();
    }
}
