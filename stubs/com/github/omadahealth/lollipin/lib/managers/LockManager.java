// Stand-in for the lollipin library (com.github.omadahealth.lollipin), written for this app.
// This is NOT the real library; it only provides the small part of the API that the app uses.
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

/**
 * Singleton holding the app's single {@link AppLock}.
 */
public class LockManager {
    private static LockManager instance;

    private AppLock appLock;

    public static synchronized LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }
        return instance;
    }

    /**
     * Turns the lock on with the given PIN screen. Each call builds a fresh AppLock bound to the
     * application context; the stored PIN and timestamps live in SharedPreferences and survive.
     */
    public synchronized void enableAppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        appLock = new AppLock(context.getApplicationContext(), activityClass);
    }

    /** True when a lock is configured, switched on and has a PIN. */
    public synchronized boolean isAppLockEnabled() {
        return appLock != null && appLock.isEnabled() && appLock.isPasscodeSet();
    }

    /** The lock set up by {@link #enableAppLock}, or null before that. */
    public synchronized AppLock getAppLock() {
        return appLock;
    }
}
