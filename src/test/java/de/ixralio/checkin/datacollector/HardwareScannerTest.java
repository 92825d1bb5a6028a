/*
 * Drives ScanActivity with two different device manufacturers set and checks that each hardware
 * scanner path turns a read into a stored DataItem. Setting the manufacturer before the activity
 * is built decides which path it takes. The first test attaches a text watcher to the status view
 * before the activity starts, so it records every status text, and then presses the trigger
 * through the scanner library's last created instance. The other two tests send decode broadcasts
 * and read the stored codes back through codes().
 */
package de.ixralio.checkin.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.symbol.emdk.barcode.Scanner;

import de.ixralio.checkin.datacollector.activity.ScanActivity;
import de.ixralio.checkin.datacollector.model.DataItem;
import de.ixralio.checkin.datacollector.util.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/** Robolectric resets Build.MANUFACTURER after each test. */
@RunWith(RobolectricTestRunner.class)
public class HardwareScannerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives every test the same device id, so the device id the app reads is the same on every
        // run.
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "0123456789abcdef");
    }

    private static List<String> codes() {
        List<String> codes = new ArrayList<>();
        // Collects the "bc" field of every saved DataItem in list order; an item without that
        // field would fail here instead of being skipped.
        DataItem.listAll(DataItem.class).forEach(i -> codes.add(i.getJsonObject().get("bc").getAsString()));
        return codes;
    }

    /** The Urovo scanner's decode broadcast, as the device sends it to the app. */
    private void decode(byte[] barcode, int length) {
        // setPackage limits the broadcast to this app, and the extras carry the raw bytes plus a
        // separate length, as the receiver expects.
        app.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").setPackage(app.getPackageName())
                .putExtra("barcode", barcode).putExtra("length", length));
        // Idling the main looper runs the receiver before the caller asserts on the stored codes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void zebraShowsScannerStatesAndStoresTriggerPress() {
        ShadowBuild.setManufacturer("Zebra Technologies");
        new Settings(app).setShowScannerStatus(true);
        // Only create() runs here, so the watcher is in place before start and resume produce the
        // first status texts.
        ActivityController<ScanActivity> c = Robolectric.buildActivity(ScanActivity.class).create();
        TextView status = c.get().findViewById(R.id.scanner_status);
        List<String> shown = new ArrayList<>();
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        c.start().postCreate(null).resume().visible();
        assertEquals(View.VISIBLE, status.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // the stand-in reports WAITING from inside the IDLE callback, so only the set is fixed
        assertEquals(Set.of("EMDK initialization is in progress…", "Scanner stand-in is enabled and idle", "Waiting for a trigger press"), Set.copyOf(shown));
        // The assert needs pressTrigger to report that the press was delivered; the read code is
        // then expected as the only stored item.
        assertTrue(Scanner.getLastInstance().pressTrigger("A-100"));
        assertTrue(shown.contains("Scanning…"));
        assertEquals(List.of("A-100"), codes());
    }

    @Test
    public void urovoDecodeBroadcastStoresCodeUntilPause() {
        ShadowBuild.setManufacturer("Urovo");
        ActivityController<ScanActivity> c = Robolectric.buildActivity(ScanActivity.class).setup();
        // The length 5 matches the five bytes of "B-200". After pause the receiver no longer
        // stores anything, so "B-201" is dropped.
        decode("B-200".getBytes(), 5);
        c.pause();
        decode("B-201".getBytes(), 5);
        assertEquals(List.of("B-200"), codes());
    }

    @Test
    public void urovoLengthOutsideTheBytesTakesTheWholeArray() {
        ShadowBuild.setManufacturer("Urovo");
        Robolectric.buildActivity(ScanActivity.class).setup();
        // Trace: -1 and 99 both fall outside 0 to the array length, so "C-1" and "C-22" are stored
        // whole, while 3 fits inside "C-333" and keeps only its first three bytes, "C-3".
        decode("C-1".getBytes(), -1);
        decode("C-22".getBytes(), 99);
        decode("C-333".getBytes(), 3);
        assertEquals(List.of("C-1", "C-22", "C-3"), codes());
    }
}
