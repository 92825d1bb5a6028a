/*
 * Exercises ScanActivity's export, per-scan file, database backup, import and share menu actions,
 * and asserts on the files written to the log folder under Downloads. setUp places the public
 * Downloads directory inside external storage and clears FileProvider's cached roots, so the
 * content URIs the activity builds resolve to that location. Expected file names combine today's
 * date with the last eight characters of the ANDROID_ID set in setUp. line() builds each expected
 * record from a code, the delimiter, the date and time of TS, and that same id suffix. The tap and
 * yes helpers idle the main looper so that posted work finishes before the asserts run.
 */
package de.ixralio.checkin.datacollector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.client.android.Intents;

import de.ixralio.checkin.datacollector.activity.ScanActivity;
import de.ixralio.checkin.datacollector.model.DataItem;
import de.ixralio.checkin.datacollector.model.Program;
import de.ixralio.checkin.datacollector.util.Config;
import de.ixralio.checkin.datacollector.util.DatabaseHelper;
import de.ixralio.checkin.datacollector.util.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LogBackupTest {
    /**
     * Epoch seconds. line() multiplies it by 1000 for formatting, so records saved with TS export
     * a known date and time.
     */
    private static final int TS = 1700000000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Settings settings = new Settings(app);
    /**
     * "%tF" yields a ten-character year-month-day prefix, which the date-folder case cuts back out
     * with substring(0, 10).
     */
    private final String name = String.format(Locale.ENGLISH, "%tF_89abcdef.txt", System.currentTimeMillis());
    private File dir;
    private ActivityController<ScanActivity> controller;
    private ScanActivity activity;

    @Before
    public void setUp() {
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Downloads inside the external storage root, as on a phone; FileProvider caches roots.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Without clearing, a root resolved in an earlier test would go on pointing at the
        // previous directory.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), Config.LOG_DIR);
    }

    private void start() {
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        activity = controller.get();
    }

    private void tap(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String line(String code, String d) {
        // "%2$s" reuses the delimiter, and "%3$tF" and "%3$tT" format TS * 1000 as date and time.
        // So line("A", ";") yields A;date;time;89abcdef.
        return String.format(Locale.ENGLISH, "%s%2$s%3$tF%2$s%3$tT%2$s89abcdef", code, d, TS * 1000L);
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    private Intent chooserTarget() {
        // The started activity is a chooser, and the intent that is actually offered is carried in
        // its EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void exportWritesAllLinesOffersOpenAndSendsByMailApp() throws Exception {
        new DataItem("A", TS).save();
        new DataItem("B", TS).save();
        start();
        tap(R.id.menuExportFile);
        // Both records appear in save order, and each one ends with a newline.
        assertEquals(line("A", ";") + "\n" + line("B", ";") + "\n", read(dir, name));
        TextView open = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Open", open.getText().toString());
        open.performClick(); // throws unless the FileProvider serves the log folder
        tap(R.id.menuSendLog);
        Intent send = chooserTarget();
        // The log goes out through SENDTO with a mailto URI, and the attachment is the exported
        // file.
        assertEquals("android.intent.action.SENDTO mailto", send.getAction() + " " + send.getData().getScheme());
        assertEquals(name, send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getLastPathSegment());

        settings.setDelimiterComma(true);
        settings.setLogfileDateDir(true);
        tap(R.id.menuExportFile);
        // With the comma delimiter and date folders turned on, the same file name is written into
        // a subfolder named after its date prefix.
        assertEquals(line("A", ",") + "\n" + line("B", ",") + "\n", read(new File(dir, name.substring(0, 10)), name));
    }

    @Test
    public void eachScanAddsItsLineToTheScanFile() throws Exception {
        settings.setWriteToFile(true);
        start();
        scan("A");
        scan("B");
        // The scan file holds exactly the lines getLogLines reports, one per scan, and ends with a
        // single newline.
        assertEquals(DataItem.getLogLines(app).trim() + "\n", read(dir, "scan_" + name));
    }

    private void scan(String code) {
        tap(R.id.menuScan);
        // Replays the scan screen's result with the code in the scanner library's result extra, as
        // a finished scan would return it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, code));
    }

    @Test
    public void exportEndsWithALineBreakSoTheNextLineStandsAlone() throws Exception {
        start();
        scan("X1");
        tap(R.id.menuExportFile);
        scan("X2");
        tap(R.id.menuExportFile);
        String[] x = DataItem.getLogLines(app).trim().split("\n");
        // The first export writes X1's line, and the second appends both lines after it, so X1
        // appears twice. The trailing newline keeps the appended lines from joining the last line.
        assertEquals(x[0] + "\n" + x[0] + "\n" + x[1] + "\n", read(dir, name));

        new Program(7, "P7", "Program", TS, TS).save();
        settings.setWriteToFileByProgram(true);
        settings.setEnableProgramCheckin(true);
        settings.setProgram(7);
        scan("Y1");
        tap(R.id.menuExportFile);
        scan("Y2");
        String[] y = DataItem.getLogLines(app, ";", 7).trim().split("\n");
        // With per-program files and check-in enabled, exports go to a file named after program
        // 7's short name, and only that program's lines are written there.
        assertEquals(y[0] + "\n" + y[0] + "\n" + y[1] + "\n", read(dir, "P7_89abcdef.txt"));
    }

    @Test
    public void importBringsTheExportedRecordsBackAndSendDbShares() {
        new DataItem("A", TS).save();
        new DataItem("B", TS).save();
        start();
        tap(R.id.menuExportDB);
        yes();
        tap(R.id.menuClear);
        yes();
        // Clearing removes every record, and the action bar subtitle shows the count.
        assertEquals("0 records", activity.getSupportActionBar().getSubtitle().toString());
        tap(R.id.menuImportDB);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Pausing before the result and resuming afterwards follows the lifecycle of a return from
        // the document picker.
        controller.pause();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(DatabaseHelper.getBackupFile())));
        controller.resume();
        assertEquals("2 records", activity.getSupportActionBar().getSubtitle().toString());

        tap(R.id.menuSendDB);
        Uri stream = chooserTarget().getParcelableExtra(Intent.EXTRA_STREAM);
        // The backup is shared through the app's content provider authority and not as a plain
        // file URI.
        assertEquals("content://de.ixralio.checkin.datacollector.provider", stream.getScheme() + "://" + stream.getAuthority());
    }

    @Test
    public void perProgramExportIsNamedAfterTheProgram() throws Exception {
        new Program(7, "P7", "Program", TS, TS).save();
        new DataItem("A", TS, 7).save();
        new DataItem("B", TS, 8).save();
        settings.setWriteToFileByProgram(true);
        settings.setProgram(7);
        start();
        tap(R.id.menuExportFile);
        // Only the record tagged with program 7 is exported; the one for program 8 is left out.
        assertEquals(line("A", ";") + "\n", read(dir, "P7_89abcdef.txt"));
    }
}
