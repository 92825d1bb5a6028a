/*
 * Runs SyncActivity, SyncService and the sync that follows a scan against a MockWebServer rule.
 * The tests check the request that was sent, what is stored from the reply, and the error texts.
 * setUp seeds one old program and two records, then builds the activity. sync() queues one reply,
 * enters an address and presses the button. waitFor then polls, because the sync completes
 * asynchronously and re-enables the button only at its end. request() condenses the recorded
 * request into the request line, the X-Requested-With header and the number of records in the
 * body.
 */
package de.ixralio.checkin.datacollector;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.*;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.widget.TextView;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.zxing.client.android.Intents;

import de.ixralio.checkin.datacollector.activity.*;
import de.ixralio.checkin.datacollector.model.*;
import de.ixralio.checkin.datacollector.service.SyncService;
import de.ixralio.checkin.datacollector.util.Settings;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Issue 6: jobs 16-18 and 22. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The text view inside a shown Snackbar, which is where error messages are read.
     */
    private static final int SNACKBAR = com.google.android.material.R.id.snackbar_text;
    /**
     * The start of what request() returns, and tests append the expected record count to it.
     */
    private static final String POST = "POST /datacollector/ HTTP/1.1 XMLHttpRequest ";
    /**
     * A successful reply carrying one program with short name P7, one category and a transfered
     * list.
     */
    private static final String REPLY = "{\"success\":true,\"data\":[{\"short\":\"P7\"}],\"category\":[{}],\"transfered\":[1,2]}";
    @Rule public final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Settings settings = new Settings(app);
    private String url;
    private SyncActivity sync;

    @Before
    public void setUp() {
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "0123456789abcdef");
        new Program(1, "OLD", "Old", 1, 2).save();
        new DataItem("A1").save();
        new DataItem("B2").save();
        // Points at the mock server on the port it picked for this test.
        url = "http://127.0.0.1:" + server.getPort() + "/";
        sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
    }

    private boolean waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 400 rounds of 25 ms, about ten seconds, idling the main looper each round so
        // posted callbacks run.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    private void sync(String address, String body) throws Exception {
        server.enqueue(new MockResponse().setBody(body));
        ((TextView) sync.findViewById(R.id.url)).setText(address);
        sync.findViewById(R.id.sync).performClick();
        assertTrue(waitFor(() -> sync.findViewById(R.id.sync).isEnabled()));
    }

    private String request() throws Exception {
        RecordedRequest r = server.takeRequest(1, TimeUnit.SECONDS);
        // Counts records by splitting the URL-encoded body on the quoted "bc" key. Two records
        // give three pieces, hence the minus one.
        return r.getRequestLine() + " " + r.getHeader("X-Requested-With") + " " + (r.getBody().readUtf8().split("%22bc%22").length - 1);
    }

    private String text(int id) {
        return "" + ((TextView) sync.findViewById(id)).getText();
    }

    private String programs() {
        // Gives the first program's short name followed by the program count, so "P71" means a
        // single program, P7.
        return Program.first(Program.class).getShortName() + Program.count(Program.class);
    }

    private String failedSync(String body) throws Exception {
        sync(url, body);
        return text(SNACKBAR) + " " + programs();
    }

    private boolean configured() {
        // Reads the "configured" flag straight from the default shared preferences.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("configured", false);
    }

    private void onWifi() {
        settings.setUrl(url);
        settings.setSyncOnWifi(true);
        // Reports a connected wifi network as active, so the sync-on-wifi condition holds.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Queues the reply for the sync that the test then triggers without pressing the button.
        server.enqueue(new MockResponse().setBody(REPLY));
    }

    @Test
    public void syncScreen() throws Exception {
        settings.setDeleteRecordAfterSync(true);
        sync("not a url", REPLY);
        // An invalid address is rejected locally with a field error, and no request reaches the
        // server.
        assertEquals("Invalid URL", ((TextView) sync.findViewById(R.id.url)).getError());
        assertEquals(0, server.getRequestCount());
        sync(url, REPLY);
        assertEquals(POST + 2, request());
        // P7 replaces OLD, one category is stored, and delete-after-sync removes both records.
        assertEquals("P71 1 0", programs() + " " + Category.count(Category.class) + " " + DataItem.count(DataItem.class));
        // A successful sync marks the app configured and closes the screen.
        assertTrue(configured() && sync.isFinishing());
    }

    @Test
    public void unparseableReply() throws Exception {
        // A failed sync shows its error and keeps the old program list, OLD with count 1.
        assertEquals("Data error OLD1", failedSync("garbage"));
    }

    @Test
    public void refusedSync() throws Exception {
        assertEquals("No event OLD1", failedSync("{\"success\":false,\"message\":\"No event\"}"));
    }

    @Test
    public void configCode() {
        // The scan menu is used with the camera permission already granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // The JSON code fills the URL field, and the plain text code then shows an error without
        // replacing the URL.
        for (String code : new String[]{"{\"u\":\"" + url + "\"}", "hello"}) {
            shadowOf(sync).clickMenuItem(R.id.menuScan);
            shadowOf(sync).receiveResult(shadowOf(sync).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(url, text(R.id.url));
        assertEquals("Invalid config code", text(SNACKBAR));
    }

    @Test
    public void reset() {
        settings.setProgram(1);
        settings.setConfigured(true);
        settings.setEnablePinCode(true);
        LockManager.getInstance().getAppLock().setPasscode("1234");
        shadowOf(sync).clickMenuItem(R.id.menuReset);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The program count and the chosen program must both be back to zero.
        assertEquals(0, Program.count(Program.class) + settings.getProgram());
        // Reset also clears the configured flag, the PIN setting and the app lock.
        assertFalse(configured() || settings.getEnablePinCode() || LockManager.getInstance().isAppLockEnabled());
    }

    @Test
    public void syncAfterScan() throws Exception {
        onWifi();
        settings.setDebug(true);
        // The debug scan adds a third record, and with wifi sync on, a sync posting all three
        // follows.
        shadowOf(Robolectric.buildActivity(ScanActivity.class).setup().get()).clickMenuItem(R.id.menuDebug);
        assertTrue(waitFor(this::configured));
        assertEquals(POST + 3, request());
    }

    @Test
    public void syncService() throws Exception {
        onWifi();
        // Starting the service must put it in the foreground with a notification.
        assertNotNull(shadowOf(Robolectric.buildService(SyncService.class).create().startCommand(0, 1).get()).getLastForegroundNotification());
        // The UPDATE broadcast marks the end of the service's sync, before its request is
        // inspected.
        assertTrue(waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty()));
        assertEquals("de.ixralio.checkin.datacollector.UPDATE", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(POST + 2, request());
        assertTrue(configured());
    }
}
