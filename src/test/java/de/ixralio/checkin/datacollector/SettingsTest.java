/*
 * Exercises SettingsActivity under Robolectric. Switches write their setting at once, and the save
 * menu writes all of them again, then starts or stops SyncService and finishes. It also covers the
 * hidden debug toggle on the general header and the two reset dialogs. A separate Settings
 * instance over the same application reads back what the screen stored. setUp idles the main
 * looper so that work the screen posted has run before any test touches a view.
 */
package de.ixralio.checkin.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.switchmaterial.SwitchMaterial;

import de.ixralio.checkin.datacollector.activity.SettingsActivity;
import de.ixralio.checkin.datacollector.model.DataItem;
import de.ixralio.checkin.datacollector.model.Program;
import de.ixralio.checkin.datacollector.service.SyncService;
import de.ixralio.checkin.datacollector.util.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Settings settings;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        settings = new Settings(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickPositive() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive action may post further work, which must finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesAreStoredAtOnceAndSaveStartsTheSyncServiceAndCloses() {
        ((SwitchMaterial) activity.findViewById(R.id.vibrate)).setChecked(true);
        // Checking a switch stores its setting immediately, with no save needed.
        assertTrue(settings.getVibrate());
        ((SwitchMaterial) activity.findViewById(R.id.syncOnWifi)).setChecked(true);

        // the e-mail tab opens too
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Idling lets the pager finish building page 1 before the view on that page is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.test_config));

        // The stored value is overwritten behind the screen, so only save writing back the shown
        // switch can restore true.
        settings.setVibrate(false);
        shadowOf(activity).clickMenuItem(R.id.menuSave);
        assertTrue("save stores every switch again", settings.getVibrate());
        // Sync on wifi was switched on above, so save starts the service rather than stopping it.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveAfterRotationStoresTheShownSwitches() {
        // recreate() rebuilds the activity as a rotation would, and save in the new instance must
        // still read the switches it shows.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((SwitchMaterial) activity.findViewById(R.id.vibrate)).setChecked(true);
        settings.setVibrate(false);
        shadowOf(activity).clickMenuItem(R.id.menuSave);
        assertTrue(settings.getVibrate() && activity.isFinishing());
    }

    @Test
    public void saveWithSyncOnWifiOffStopsTheService() {
        shadowOf(activity).clickMenuItem(R.id.menuSave);
        // Sync on wifi is never switched on in this test, so save stops the service instead of
        // starting it.
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(SyncService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tenTapsOnTheGeneralHeaderToggleDebugMode() {
        View header = activity.findViewById(R.id.header_general);
        assertEquals(View.GONE, activity.findViewById(R.id.debug_off).getVisibility());
        for (int i = 0; i < 9; i++) {
            header.performClick();
        }
        // Nine taps are not enough, and the tenth is the one that switches debug on.
        assertFalse(settings.isDebug());
        header.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isDebug());
        // Debug mode shows the debug_off view and the reset-settings menu item.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.debug_off).getVisibility());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menuResetSettings).isVisible());

        // After a toggle, ten further taps are needed to switch debug off again.
        for (int i = 0; i < 10; i++) {
            activity.findViewById(R.id.header_general).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isDebug());
        assertEquals(View.GONE, activity.findViewById(R.id.debug_off).getVisibility());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menuResetSettings).isVisible());
    }

    @Test
    public void saveStoresFlashAlwaysOnAfterResetSettings() {
        ((SwitchMaterial) activity.findViewById(R.id.scanview_flash)).setChecked(true);
        ((SwitchMaterial) activity.findViewById(R.id.scanview_flash_always_on)).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.menuResetSettings);
        clickPositive();
        // Resetting settings cleared the stored value, but the switches on screen still show true.
        assertFalse(settings.getScanviewFlashAlwaysOn());
        shadowOf(activity).clickMenuItem(R.id.menuSave);
        // Save therefore writes the shown state back over the reset.
        assertTrue(settings.getScanviewFlashAlwaysOn());
    }

    @Test
    public void resetClearsRecordsProgramsAndFlagsAndResetSettingsClearsAll() {
        new Program(7, "P", "Program", 0, 0).save();
        new DataItem("A").save();
        settings.setProgram(7);
        settings.setUrl("http://127.0.0.1:8080/");
        settings.setVibrate(true);
        settings.setEnablePinCode(true);

        shadowOf(activity).clickMenuItem(R.id.menuReset);
        clickPositive();
        // Reset clears programs, records, the chosen program and the PIN flag.
        assertFalse(settings.getEnablePinCode());
        assertEquals(0, Program.count(Program.class));
        assertEquals(0, DataItem.count(DataItem.class));
        assertEquals(0, settings.getProgram());
        // Ordinary settings such as vibrate survive the plain reset, and only the settings reset
        // clears them.
        assertTrue(settings.getVibrate());

        shadowOf(activity).clickMenuItem(R.id.menuResetSettings);
        clickPositive();
        assertFalse(settings.getVibrate());
    }
}
