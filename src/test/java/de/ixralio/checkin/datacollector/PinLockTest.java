/*
 * Walks the PIN lock through the settings switch, the PIN screen, the lock that follows time away,
 * and removal. The passcode lives in LockManager's AppLock and is shared by every activity, while
 * the enable flag lives in Settings. flipPinSwitch taps the switch and opens the PinCodeActivity
 * intent it started, after checking its type extra. enter fills the tagged input and presses OK
 * once for each PIN. result passes the PIN screen's result code back to the settings screen. away
 * pauses ScanActivity, advances the shadow clock and resumes it, returning whatever it started.
 */
package de.ixralio.checkin.datacollector;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

import de.ixralio.checkin.datacollector.activity.*;
import de.ixralio.checkin.datacollector.util.Settings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Issue 9, job 20: the PIN switch, the lock screen after 2 minutes away, unlock and removal. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    private final Settings settings = new Settings(RuntimeEnvironment.getApplication());
    private final AppLock lock = LockManager.getInstance().getAppLock();
    private SettingsActivity settingsScreen;

    @Before
    public void setUp() {
        Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, "0123456789abcdef");
    }

    /** Opens the settings screen, flips its PIN switch and opens the PIN screen it starts. */
    private Activity flipPinSwitch(int type) {
        settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settingsScreen.findViewById(R.id.enablePincode).performClick();
        return open(shadowOf(settingsScreen).getNextStartedActivity(), type);
    }

    private Activity open(Intent intent, int type) {
        // Joining class name and type checks both in one assert; a missing extra reads as -1. The
        // types used here are 0 when enabling, 1 when disabling and 4 for the lock screen.
        assertEquals(PinCodeActivity.class.getName() + type, intent.getComponent().getClassName() + intent.getIntExtra("type", -1));
        return Robolectric.buildActivity(PinCodeActivity.class, intent).setup().get();
    }

    private void enter(Activity pinScreen, String... pins) {
        View root = pinScreen.getWindow().getDecorView();
        for (String pin : pins) {
            ((TextView) root.findViewWithTag("pin_input")).setText(pin);
            root.findViewWithTag("pin_ok").performClick();
        }
    }

    /** Hands the PIN screen's result back to the settings screen and reads its PIN switch. */
    private CompoundButton result(Activity pinScreen) {
        shadowOf(settingsScreen).receiveResult(pinScreen.getIntent(), shadowOf(pinScreen).getResultCode(), null);
        shadowOf(getMainLooper()).idle();
        return settingsScreen.findViewById(R.id.enablePincode);
    }

    /** Leaves the scan screen for the given time and comes back; returns what it started. */
    private Intent away(Duration time) {
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup().pause();
        ShadowSystemClock.advanceBy(time);
        // Returns null when resuming started nothing, which means no lock was shown.
        return shadowOf(scan.resume().get()).getNextStartedActivity();
    }

    @Test
    public void pinIsSetAskedForAfterTimeoutAndRemoved() {
        Activity pinScreen = flipPinSwitch(0);
        // The PIN is typed twice: once to enter it and once to confirm it.
        enter(pinScreen, "1234", "1234");
        assertTrue(pinScreen.isFinishing() && lock.isPasscodeSet());
        CompoundButton pinSwitch = result(pinScreen);
        assertTrue(pinSwitch.isChecked());
        // A set PIN leaves the switch checked but disabled.
        assertFalse(pinSwitch.isEnabled());

        // 121 seconds is past the two-minute limit; the last test shows that 119 seconds is not.
        Activity lockScreen = open(away(Duration.ofSeconds(121)), 4);
        enter(lockScreen, "0000");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(lockScreen.isFinishing());
        // After a wrong try, the lock screen still accepts the correct PIN and closes.
        enter(lockScreen, "1234");
        assertTrue(lockScreen.isFinishing());

        settings.setDebug(true); // the switch is locked unless debug is on
        pinScreen = flipPinSwitch(1);
        // Removing the PIN takes one correct entry.
        enter(pinScreen, "1234");
        assertFalse(lock.isPasscodeSet());
        assertFalse(result(pinScreen).isChecked());
    }

    @Test
    public void cancelledPinScreenKeepsThePinSetting() {
        Activity pinScreen = flipPinSwitch(0);
        // Going back cancels, so the switch stays off and can still be tapped.
        pinScreen.onBackPressed();
        CompoundButton pinSwitch = result(pinScreen);
        assertFalse(settings.getEnablePinCode() || pinSwitch.isChecked());
        assertTrue(pinSwitch.isEnabled());

        lock.setPasscode("1234");
        settings.setEnablePinCode(true);
        settings.setDebug(true);
        pinScreen = flipPinSwitch(1);
        pinScreen.onBackPressed();
        assertTrue(settings.getEnablePinCode() && result(pinScreen).isChecked());
        // Cancelling the removal starts no further screen.
        assertNull(shadowOf(settingsScreen).getNextStartedActivity());
    }

    @Test
    public void wrongPinIsRefused() {
        Activity pinScreen = flipPinSwitch(0);
        // A confirmation that differs from the first entry is refused: the screen stays open and
        // nothing is stored.
        enter(pinScreen, "1234", "4321");
        assertFalse(pinScreen.isFinishing() || lock.isPasscodeSet());

        lock.setPasscode("1234");
        settings.setEnablePinCode(true);
        settings.setDebug(true);
        pinScreen = flipPinSwitch(1);
        enter(pinScreen, "0000");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(pinScreen.isFinishing());
        assertTrue(lock.isPasscodeSet());
    }

    @Test
    public void noLockBeforeTimeoutOrWithoutPin() {
        // Without a passcode, no lock appears even after five minutes.
        assertNull(away(Duration.ofMinutes(5)));
        lock.setPasscode("1234");
        assertNull(away(Duration.ofSeconds(119)));
    }
}
