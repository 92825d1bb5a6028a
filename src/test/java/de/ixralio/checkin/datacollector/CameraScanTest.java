/*
 * Robolectric tests of the camera scan paths of ScanActivity. The first checks that a code
 * returned by the library's capture screen is stored and listed, and that the flash setting
 * changes which screen is launched. The second drives the torch button of CustomScannerActivity.
 * The third follows the continuous scan mode from the permission request to a decode. Each test
 * writes the settings it needs before building the activity it checks.
 */
package de.ixralio.checkin.datacollector;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import de.ixralio.checkin.datacollector.activity.CustomScannerActivity;
import de.ixralio.checkin.datacollector.activity.ScanActivity;
import de.ixralio.checkin.datacollector.util.Settings;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraScanTest {
    private Application app;
    private Settings settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives the secure settings a fixed device id before any activity starts.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
        settings = new Settings(app);
        settings.setShowLog(true);
    }

    /**
     * setup runs the activity through create, start and resume, so its views and menu exist.
     */
    private ScanActivity start() {
        return Robolectric.buildActivity(ScanActivity.class).setup().get();
    }

    /**
     * Reads a private field declared on the given class, for state the libraries do not expose.
     */
    private static Object field(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void assertListed(ScanActivity activity, String code) {
        // Runs the tasks posted to the main looper so the log text and the record count are
        // updated before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) activity.findViewById(R.id.log)).getText().toString().contains(code));
        // The subtitle must show exactly one record after the single scan.
        assertEquals("1 records", activity.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void cameraScanStoresAndListsTheReturnedCode() {
        settings.setOpenBarcodescanner(true);
        ScanActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menuScan);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        // Delivers the result the capture screen would send: RESULT_OK and the code under
        // Intents.Scan.RESULT.
        shadowOf(activity).receiveResult(capture, RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "4006381333931"));
        assertListed(activity, "4006381333931");

        settings.setScanviewFlash(true);
        // With the flash setting on, tapping the intro view must launch the custom scanner
        // instead.
        activity.findViewById(R.id.intro).performClick();
        assertEquals(CustomScannerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void customScannerButtonSwitchesTheTorch() throws Exception {
        settings.setScanviewFlash(true);
        ScanActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menuScan);
        Intent capture = shadowOf(activity).getNextStartedActivity();

        // Started with the intent ScanActivity built, so the CaptureManager reads the same extras.
        CustomScannerActivity scanner = Robolectric.buildActivity(CustomScannerActivity.class, capture).setup().get();
        Button button = scanner.findViewById(R.id.switch_flashlight);
        // Off at first, because the always-on setting is still unset.
        assertTorch(scanner, false);
        button.performClick();
        assertTorch(scanner, true);
        button.performClick();
        assertTorch(scanner, false);

        settings.setScanviewFlashAlwaysOn(true);
        // A new activity is built because the setting is read in onCreate.
        assertTorch(Robolectric.buildActivity(CustomScannerActivity.class, capture).setup().get(), true);
    }

    private static void assertTorch(CustomScannerActivity scanner, boolean on) throws Exception {
        Button button = scanner.findViewById(R.id.switch_flashlight);
        BarcodeView view = ((DecoratedBarcodeView) scanner.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        assertEquals(scanner.getString(on ? R.string.turn_off_flashlight : R.string.turn_on_flashlight), button.getText().toString());
        // Checks the camera view's own torch flag as well as the label, so the label and the view
        // agree.
        assertEquals(on, field(CameraPreview.class, view, "torchOn"));
    }

    @Test
    public void continuousScanAsksForTheCameraAndDecodes() throws Exception {
        settings.setContniousScan(true);
        ScanActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menuScan);
        // The continuous mode must ask for a permission with request code 815 before any camera is
        // used.
        assertEquals(815, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers a camera with the shadow so the library has one to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Feeds the grant back directly, as the system would after the dialog.
        activity.onRequestPermissionsResult(815, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        BarcodeView view = ((DecoratedBarcodeView) activity.findViewById(R.id.barcodeview)).getBarcodeView();
        // The library opens the camera on its own thread and then reports the preview size.
        for (int i = 0; i < 200 && view.getPreviewSize() == null; i++) {
            // Up to 200 rounds of 25 ms, about 5 s, with the camera thread's posted tasks run in
            // each round.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getPreviewSize());

        // No public API hands in a decode: call the callback the app set.
        BarcodeCallback callback = (BarcodeCallback) field(BarcodeView.class, view, "callback");
        // A QR result with the text "123" and no raw bytes or points.
        callback.barcodeResult(new BarcodeResult(new Result("123", null, null, BarcodeFormat.QR_CODE), null));
        assertListed(activity, "123");
    }
}
