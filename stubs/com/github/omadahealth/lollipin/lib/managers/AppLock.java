// Stand-in for the lollipin library (com.github.omadahealth.lollipin), written for this app.
// This is NOT the real library; it only provides the small part of the API that the app uses.
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Lock configuration and state. The PIN is stored only as SHA-256(salt + PIN) with a random
 * per-install salt. Times use SystemClock.elapsedRealtime(); a stored time later than "now"
 * (e.g. after a reboot) counts as expired.
 */
public class AppLock {
    public static final int ENABLE_PINLOCK = 0;
    public static final int DISABLE_PINLOCK = 1;
    public static final int UNLOCK_PIN = 4;
    /** Intent extra (int) that selects one of the types above. */
    public static final String EXTRA_TYPE = "type";

    private static final String PREFS_NAME = "lollipin_standin_applock";
    private static final String KEY_SALT = "salt";
    private static final String KEY_HASH = "pin_hash";
    private static final String KEY_LAST_ACTIVE = "last_active";
    private static final String KEY_LOCK_PENDING = "lock_pending";

    private final SharedPreferences prefs;
    private final Class<? extends AppLockActivity> activityClass;
    private boolean enabled = true;
    private int logoId;
    private long timeout = 10000;
    private boolean onlyBackgroundTimeout;
    private boolean shouldShowForgot = true;

    AppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.activityClass = activityClass;
    }

    public Class<? extends AppLockActivity> getActivityClass() { return activityClass; }
    public boolean isEnabled() { return enabled; }
    public int getLogoId() { return logoId; }
    public void setLogoId(int logoId) { this.logoId = logoId; }
    public void setTimeout(long timeout) { this.timeout = timeout; }
    /** Stored only: the timeout is always measured from the last onPause of a locked activity. */
    public void setOnlyBackgroundTimeout(boolean only) { this.onlyBackgroundTimeout = only; }
    /** Stored only: the stand-in has no "forgot PIN" option. */
    public void setShouldShowForgot(boolean show) { this.shouldShowForgot = show; }

    /** Removes the PIN and all lock state and switches the lock off until the next enableAppLock. */
    public void disableAndRemoveConfiguration() {
        prefs.edit().remove(KEY_HASH).remove(KEY_LAST_ACTIVE).remove(KEY_LOCK_PENDING).apply();
        enabled = false;
    }

    public boolean isPasscodeSet() {
        return prefs.contains(KEY_HASH);
    }

    /** Stores a new PIN, switches the lock on and counts as an unlock. */
    public void setPasscode(String pin) {
        prefs.edit().putString(KEY_HASH, hash(pin)).apply();
        enabled = true;
        onUnlocked();
    }

    public boolean checkPasscode(String pin) {
        String stored = prefs.getString(KEY_HASH, null);
        return stored != null && pin != null && MessageDigest.isEqual(
                stored.getBytes(StandardCharsets.UTF_8), hash(pin).getBytes(StandardCharsets.UTF_8));
    }

    public void removePasscode() {
        prefs.edit().remove(KEY_HASH).remove(KEY_LOCK_PENDING).apply();
    }

    private long getLastActiveMillis() { return prefs.getLong(KEY_LAST_ACTIVE, -1); }
    private void setLastActiveMillis(long millis) { prefs.edit().putLong(KEY_LAST_ACTIVE, millis).apply(); }

    /** Called from onPause: the background time starts now, unless an unlock is still due. */
    public void onActivityPaused() {
        if (!prefs.getBoolean(KEY_LOCK_PENDING, false)) {
            setLastActiveMillis(SystemClock.elapsedRealtime());
        }
    }

    /** True when the PIN screen must be shown; marks the unlock as due in that case. */
    public boolean shouldLock() {
        if (!enabled || !isPasscodeSet()) {
            return false;
        }
        long last = getLastActiveMillis();
        long now = SystemClock.elapsedRealtime();
        boolean lock = prefs.getBoolean(KEY_LOCK_PENDING, false) || last < 0 || now < last
                || now - last >= timeout;
        if (lock) {
            prefs.edit().putBoolean(KEY_LOCK_PENDING, true).apply();
        } else {
            setLastActiveMillis(now);
        }
        return lock;
    }

    /** Records a successful unlock, so the lock does not show again right away. */
    public void onUnlocked() {
        prefs.edit().putBoolean(KEY_LOCK_PENDING, false)
                .putLong(KEY_LAST_ACTIVE, SystemClock.elapsedRealtime()).apply();
    }

    private String hash(String pin) {
        String salt = prefs.getString(KEY_SALT, null);
        if (salt == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            salt = toHex(bytes);
            prefs.edit().putString(KEY_SALT, salt).apply();
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest((salt + pin).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
