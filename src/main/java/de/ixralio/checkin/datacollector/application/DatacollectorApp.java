/*
 * Application class that runs startup initialisation through SugarApp, the Sugar ORM base that the
 * model records rely on, and sets up the PIN app lock. It also offers static helpers, usable
 * across Android versions, for a device id, broadcasts and PendingIntent flags.
 */
package de.ixralio.checkin.datacollector.application;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.orm.SugarApp;

import de.ixralio.checkin.datacollector.R;
import de.ixralio.checkin.datacollector.activity.PinCodeActivity;

import java.util.List;

public class DatacollectorApp extends SugarApp {
    public static String message;

    @Override
    public void onCreate() {
        super.onCreate();

        LockManager lockManager = LockManager.getInstance();
        // PinCodeActivity is shown whenever the lock triggers. The 120000 ms timeout is two
        // minutes, counted only while the app is in the background, and the forgot-PIN option is
        // hidden.
        lockManager.enableAppLock(this, PinCodeActivity.class);
        lockManager.getAppLock().setLogoId(R.mipmap.logo);
        lockManager.getAppLock().setTimeout(120000);
        lockManager.getAppLock().setOnlyBackgroundTimeout(true);
        lockManager.getAppLock().setShouldShowForgot(false);
    }

    public static String getDeviceId(Context context) {
        // Returns ANDROID_ID; DataItem log lines use its second half as a device tag.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Android 8 and later do not deliver implicit broadcasts to most manifest-declared receivers.
     * So each matching receiver gets its own explicit copy of the intent with its component set.
     * With no matching receiver nothing is sent.
     */
    public static void sendImplicitBroadcast(Context ctx, Intent i) {
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);
        for (ResolveInfo resolveInfo : matches) {
            Intent explicit = new Intent(i);
            ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
            explicit.setComponent(cn);
            ctx.sendBroadcast(explicit);
        }
    }

    public static int getPendingIntentFlagUpdateCurrent() {
        return getPendingIntentImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static int getPendingIntentImmutableFlag(int flags) {
        // From API 31, above R, every PendingIntent must state its mutability. Older versions get
        // the flags unchanged.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    public static int getPendingIntentMutableFlag(int flags) {
        // Uses the same API 31 threshold as the immutable variant, for PendingIntents whose
        // contents must stay fillable after creation.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? flags | PendingIntent.FLAG_MUTABLE : flags;
    }
}
