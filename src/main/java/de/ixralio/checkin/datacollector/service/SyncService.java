package de.ixralio.checkin.datacollector.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.ixralio.checkin.datacollector.activity.base.BaseActivity;
import de.ixralio.checkin.datacollector.util.NotificationHelper;
import de.ixralio.checkin.datacollector.util.Online;
import de.ixralio.checkin.datacollector.util.SyncHelper;

/**
 * Runs in the foreground while sync on Wi-Fi is on. Each start syncs once when online and then
 * tells the open screens to refresh.
 */
public class SyncService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1, NotificationHelper.getNotification(getApplicationContext()));
        new Thread(() -> {
            if (Online.isOnline(getApplicationContext())) {
                new SyncHelper(getApplicationContext()).sync();
            }
            sendBroadcast(new Intent(BaseActivity.UPDATE).setPackage(getPackageName()));
        }).start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
