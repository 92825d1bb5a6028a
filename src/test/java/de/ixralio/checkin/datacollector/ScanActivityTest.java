/*
 * Drives ScanActivity under Robolectric through its menu, NFC intents, broadcasts and lifecycle,
 * and checks which DataItem records get stored. Records are read back through codes() by their
 * "bc" field, in listAll order. Each test gets a fresh activity from setUp. Settings written
 * during a test change how the following scans behave. scan() plays the camera screen answering
 * with RESULT_OK, so the activity receives the code as a scan result.
 */
package de.ixralio.checkin.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.view.WindowManager.LayoutParams;

import com.google.zxing.client.android.Intents;

import de.ixralio.checkin.datacollector.activity.ScanActivity;
import de.ixralio.checkin.datacollector.activity.base.BaseActivity;
import de.ixralio.checkin.datacollector.model.DataItem;
import de.ixralio.checkin.datacollector.util.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * Tests change the activity's behaviour through this object rather than through the settings
     * screen.
     */
    private Settings settings;
    /**
     * Kept so tests can deliver new intents and run pause/resume on the same activity instance.
     */
    private ActivityController<ScanActivity> c;
    private ScanActivity a;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The device id is written before setup(), which runs the activity through create, start,
        // resume and visible straight away.
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "0123456789abcdef");
        settings = new Settings(app);
        c = Robolectric.buildActivity(ScanActivity.class).setup();
        a = c.get();
    }

    /** Menu "Scan", answered by the camera screen. */
    private void scan(String code) {
        // The scan menu starts another activity, and getNextStartedActivity takes that intent so
        // the result can be delivered against it.
        shadowOf(a).clickMenuItem(R.id.menuScan);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, code));
    }

    private static List<String> codes() {
        List<String> codes = new ArrayList<>();
        // The asserts compare whole lists, so they rely on listAll returning records in the order
        // they were saved.
        DataItem.listAll(DataItem.class).forEach(i -> codes.add(i.getJsonObject().get("bc").getAsString()));
        return codes;
    }

    private String subtitle() {
        return a.getSupportActionBar().getSubtitle().toString();
    }

    /** Nothing is deleted before "yes". */
    private void clearAfterYes(int menuId, int count) {
        // The menu only opens a confirmation dialog, and the count check proves that nothing was
        // removed yet.
        shadowOf(a).clickMenuItem(menuId);
        assertEquals(count, DataItem.count(DataItem.class));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the positive button finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tag with id 01 02 0A FF and one tech: 1 = NfcA (ISO 14443), 5 = NfcV (ISO 15693). */
    private void nfc(int tech) {
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 0x0A, (byte) 0xFF}, new int[]{tech}, new Bundle[]{new Bundle()}, 0L);
        // newIntent hands the tag to the running activity as a fresh ACTION_TAG_DISCOVERED intent.
        c.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    @Test
    public void nfcTagIdStoredAsHexReversedPerSetting() {
        nfc(1);
        settings.setReverseIso14443(true);
        nfc(1);
        nfc(5);
        settings.setReverseIso15693(true);
        nfc(5);
        // Trace: with reversing off, the id bytes 01 02 0A FF are stored as 01020AFF, and with the
        // matching flag on they are stored as FF0A0201. Each flag covers only its own tech, so
        // NfcV still stores 01020AFF after ISO 14443 reversing is switched on.
        assertEquals(List.of("01020AFF", "FF0A0201", "01020AFF", "FF0A0201"), codes());
    }

    @Test
    public void debugMenuScansCodeFromTheClock() {
        // The value is in units of 100 ms, and the stored code must lie between the values taken
        // before and after the click.
        long before = System.currentTimeMillis() / 100;
        shadowOf(a).clickMenuItem(R.id.menuDebug);
        long code = Long.parseLong(codes().get(0));
        assertTrue(code >= before && code <= System.currentTimeMillis() / 100);
    }

    @Test
    public void clearsAfterYesAndCountFollowsProgram() {
        scan("A");
        settings.setEnableProgramCheckin(true);
        settings.setProgram(7);
        scan("B");
        // Two records exist, but the subtitle counts only B, which was scanned while program 7 was
        // active.
        assertEquals("1 records", subtitle());
        // Clearing for the program removes only B and leaves A, and the plain clear then removes
        // the rest.
        clearAfterYes(R.id.menuClearForProgram, 2);
        assertEquals(List.of("A"), codes());
        clearAfterYes(R.id.menuClear, 1);
        assertEquals(0, DataItem.count(DataItem.class));
    }

    @Test
    public void updateBroadcastRefreshesTheScreen() {
        // The record is saved without the activity knowing, so the screen can only learn of it
        // from the broadcast.
        new DataItem("X").save();
        a.sendBroadcast(new Intent(BaseActivity.UPDATE).setPackage(a.getPackageName()));
        // The broadcast is queued and not yet handled, so the old count still shows until the
        // looper idles.
        assertEquals("0 records", subtitle());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 records", subtitle());
    }

    @Test
    public void keepScreenOnFollowsItsSetting() {
        settings.setKeepOn(true);
        // The keep-on flag is applied on resume, so each change needs a pause/resume cycle before
        // the window flags reflect it.
        c.pause().resume();
        assertTrue((a.getWindow().getAttributes().flags & LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        settings.setKeepOn(false);
        c.pause().resume();
        assertEquals(0, a.getWindow().getAttributes().flags & LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void infoShowsVersionNameAndCode() {
        shadowOf(a).clickMenuItem(R.id.menuInfo);
        // The message holds the build's version name followed by the version code in parentheses.
        assertEquals("Version 2025-02-27 (2)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void prefixIsSplitOffAndBlankCodeIgnored() {
        scan("  ");
        scan("VIP:123");
        scan(":9");
        // A blank code is dropped. "VIP:123" is split at the colon into prefix VIP and code 123.
        // ":9" has nothing before its colon and is stored whole.
        assertEquals(List.of("123", ":9"), codes());
        assertEquals("VIP", DataItem.first(DataItem.class).getJsonObject().get("prefix").getAsString());
    }

    @Test
    public void codeStoredForProgramRefusedWithToast() {
        settings.setEnableProgramCheckin(true);
        settings.setProgramPreventDoubleCode(true);
        settings.setProgram(7);
        scan("C1");
        scan("C1");
        // With double-code prevention on, the second C1 for program 7 is refused and a toast names
        // it.
        assertEquals(List.of("C1"), codes());
        assertEquals("Code C1 was already scanned for this program", ShadowToast.getTextOfLatestToast());
        settings.setProgram(8);
        scan("C1");
        // The refusal applies per program, so C1 is stored again once program 8 is active.
        assertEquals(List.of("C1", "C1"), codes());
    }

    @Test
    public void prefixedCodeIsComparedAsStoredByBothRules() {
        settings.setScanDelayForSameCode(true);
        scan("VIP:55");
        scan("VIP:55");
        settings.setScanDelayForSameCode(false);
        settings.setEnableProgramCheckin(true);
        settings.setProgramPreventDoubleCode(true);
        settings.setProgram(7);
        scan("VIP:T-9");
        scan("VIP:T-9");
        // Both duplicate rules compare the code without its prefix: the second VIP:55 falls inside
        // the same-code delay, and the second VIP:T-9 is refused for program 7.
        assertEquals(List.of("55", "T-9"), codes());
        // The toast quotes the scanned text, prefix included, even though the stored code lacks
        // it.
        assertEquals("Code VIP:T-9 was already scanned for this program", ShadowToast.getTextOfLatestToast());
    }

    // instrumented: ScanActivity's System.currentTimeMillis() follows ShadowSystemClock
    @Test
    @Config(instrumentedPackages = "de.ixralio.checkin.datacollector.activity.ScanActivity")
    public void sameCodeWithinFiveSecondsIsIgnored() {
        settings.setScanDelayForSameCode(true);
        scan("D");
        scan("D");
        scan("E");
        ShadowSystemClock.advanceBy(Duration.ofMillis(4900));
        scan("E");
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        scan("E");
        // Trace for E: stored at time t, ignored at t+4900 ms, stored again at t+5100 ms. The
        // window runs from the stored E and not from the ignored rescan, since 200 ms after that
        // rescan would still fall inside it. D is kept once, and switching to E is never blocked.
        assertEquals(List.of("D", "E", "E"), codes());
    }
}
