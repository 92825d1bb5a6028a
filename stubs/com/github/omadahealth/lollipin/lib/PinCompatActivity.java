// Stand-in for the lollipin library (com.github.omadahealth.lollipin), written for this app.
// This is NOT the real library; it only provides the small part of the API that the app uses.
package com.github.omadahealth.lollipin.lib;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

/**
 * Base for activities behind the app lock: on resume it opens the PIN screen (type UNLOCK_PIN)
 * when a PIN is set and the timeout since the last pause has passed. The PIN screen itself does
 * not extend this class, so it never triggers the lock.
 */
public abstract class PinCompatActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (appLock != null && appLock.shouldLock()) {
            Intent intent = new Intent(this, appLock.getActivityClass());
            intent.putExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (appLock != null) {
            appLock.onActivityPaused();
        }
        super.onPause();
    }
}
