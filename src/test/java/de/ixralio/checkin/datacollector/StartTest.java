/*
 * Starts the app the way a device launch would and reports what its main screen shows. The asserts
 * come last, after printing and the screenshot, so the output is written even when a check fails.
 * Native graphics mode lets decor.draw produce real pixels rather than an empty bitmap.
 */
package de.ixralio.checkin.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import de.ixralio.checkin.datacollector.activity.ScanActivity;
import de.ixralio.checkin.datacollector.application.DatacollectorApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * The start: Robolectric, as the host, creates DatacollectorApp from the manifest and then the
 * launcher activity, and this prints what the main screen shows and writes a screenshot to
 * target/scan_screen.png. Run it alone with: mvn -q test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startsTheLauncherActivity() throws Exception {
        // A phone always has an ANDROID_ID; Robolectric's device has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The application object is created from the manifest, so this proves the manifest names
        // DatacollectorApp.
        assertTrue(RuntimeEnvironment.getApplication() instanceof DatacollectorApp);

        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup().visible();
        ScanActivity activity = controller.get();

        // A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu. Only visible items
        // are collected, as a user would see them.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i).getTitle().toString());
            }
        }
        System.out.println("Title:    " + activity.getTitle());
        System.out.println("Subtitle: " + activity.getSupportActionBar().getSubtitle());
        System.out.println("Menu:     " + items);

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so drawing into it captures the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        // This is a relative path, resolved against the working directory of the test run.
        File png = new File("target/scan_screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        // A fresh app has no records, so the count subtitle reads zero.
        assertEquals("0 records", activity.getSupportActionBar().getSubtitle().toString());
        assertTrue(items.contains("Scan"));
        assertTrue(items.contains("Settings"));
    }
}
