/*
 * Tests the email settings tab and the mail menu actions against a local GreenMail SMTP server on
 * a dynamic port, started before each test and stopped after it. Sends complete asynchronously, so
 * waitFor polls a condition and idles the main looper in between, letting posted toasts and
 * dialogs appear. The settings tests read all text fields through fields() in a fixed order. The
 * menu tests count the shown dialogs, with one more per send, and then inspect the received
 * messages and their attachments.
 */
package de.ixralio.checkin.datacollector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.view.Menu;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.client.android.Intents;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.ixralio.checkin.datacollector.activity.ScanActivity;
import de.ixralio.checkin.datacollector.activity.SettingsActivity;
import de.ixralio.checkin.datacollector.mail.TestConfig;
import de.ixralio.checkin.datacollector.model.DataItem;
import de.ixralio.checkin.datacollector.util.Settings;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeMultipart;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Settings settings = new Settings(app);
    private final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.createCopy("127.0.0.1").dynamicPort());
    private String port;
    private Activity activity;

    @Before
    public void setUp() {
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The account's login u/pw matches the user name and password every test saves, so
        // authenticated sends are accepted.
        greenMail.setUser("a@b.c", "u", "pw");
        greenMail.start();
        port = String.valueOf(greenMail.getSmtp().getPort());
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits up to 400 rounds of 25 ms, which is ten seconds. On timeout it returns quietly and
        // the caller's assert then fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void openEmailTab() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends TextView> T view(int id) {
        return activity.findViewById(id);
    }

    private String fields() {
        String text = "";
        // Fields are read in the order address, cc, server, port, user, password, each followed by
        // "|".
        for (int id : new int[]{R.id.email, R.id.email_cc, R.id.server, R.id.port, R.id.username, R.id.password}) {
            text += view(id).getText() + "|";
        }
        return text;
    }

    @Test
    public void storedValuesTlsSwitchesAndConfigCodes() {
        // Judging by fields(), the arguments are address, cc, server, port, STARTTLS on, SSL/TLS
        // off, user, password.
        settings.saveSettings("x@y.z", "cc@d.e", "localhost", "2525", true, false, "u", "pw");
        openEmailTab();
        assertEquals("x@y.z|cc@d.e|localhost|2525|u|pw|", fields());
        CompoundButton tls = view(R.id.starttls);
        CompoundButton ssl = view(R.id.ssltls);
        // The two switches exclude each other: checking one unchecks the other.
        ssl.performClick();
        assertEquals("false true", tls.isChecked() + " " + ssl.isChecked());
        tls.performClick();
        assertEquals("true false", tls.isChecked() + " " + ssl.isChecked());

        // The JSON code sets address, server, port and STARTTLS off, and leaves cc, user and
        // password as they were. "hello" is not a config code and produces the single toast.
        for (String code : new String[]{"{\"e\":\"a@b.c\",\"s\":\"127.0.0.1\",\"p\":\"3025\",\"t\":false}", "hello"}) {
            shadowOf(activity).clickMenuItem(R.id.menuScan);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra(Intents.Scan.RESULT, code));
        }
        assertEquals("a@b.c|cc@d.e|127.0.0.1|3025|u|pw|", fields());
        assertFalse(tls.isChecked());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Invalid config code", ShadowToast.getTextOfLatestToast());
    }

    private String testMail(int toasts) throws InterruptedException {
        view(R.id.test_config).performClick();
        // Each test send adds exactly one toast, so the caller passes the running count it
        // expects.
        waitFor(() -> ShadowToast.shownToastCount() == toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void testMailEnablesSaveWhichStores() throws Exception {
        settings.saveSettings("a@b.c", "cc@d.e", "127.0.0.1", "1", true, false, "u", "pw");
        openEmailTab();
        // Nothing listens on port 1, so the send fails, Save stays disabled and nothing is stored.
        assertEquals("The mail could not be sent", testMail(1));
        assertFalse(view(R.id.save_config).isEnabled() || settings.isMailConfigured());

        view(R.id.port).setText(port);
        assertEquals("Mail sent", testMail(2));
        // The server stores one copy for each recipient, the address and the cc.
        assertEquals(2, greenMail.getReceivedMessages().length); // one delivered to each address
        assertEquals("cc@d.e", greenMail.getReceivedMessages()[0].getHeader("Cc", null));

        view(R.id.save_config).performClick();
        // Save is enabled only after a successful test send; it stores the settings and closes the
        // screen.
        assertTrue(activity.isFinishing() && settings.isMailConfigured());
        assertEquals(port, settings.getPort());
    }

    @Test
    public void testConfigWithPortCopiesTheCcAddress() throws Exception {
        assertTrue(new TestConfig(app, "a@b.c", "cc@d.e", "127.0.0.1", port, "u", "pw").testConfig());
        assertEquals("cc@d.e", greenMail.getReceivedMessages()[0].getHeader("Cc", null));
    }

    private String mailAndWait(int item, int dialogs) throws InterruptedException {
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        waitFor(() -> ShadowAlertDialog.getShownDialogs().size() == dialogs);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private Part attachment(int mail) throws Exception {
        // Part 0 is the text body and part 1 is the attachment.
        return new MimeMultipart(greenMail.getReceivedMessages()[mail].getDataHandler().getDataSource()).getBodyPart(1);
    }

    @Test
    public void mailMenusSendLinesLogAndBackup() throws Exception {
        // An empty cc means each mail reaches one recipient, so message indexes match the send
        // order.
        settings.saveSettings("a@b.c", "", "127.0.0.1", port, false, false, "u", "pw");
        new DataItem("A").save();
        new DataItem("B").save();
        activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menuMail).isVisible() && menu.findItem(R.id.menuMail2).isVisible()
                && menu.findItem(R.id.menuSendDBEmail).isEnabled());
        String lines = DataItem.getLogLines(activity).trim();

        assertEquals("Mail sent", mailAndWait(R.id.menuMail2, 1));
        String body = GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]);
        // The mail body uses CRLF line ends and includes the device id.
        assertTrue(body.contains(lines.replace("\n", "\r\n")) && body.contains("0123456789abcdef"));

        // The export runs first so that the log file the menuMail action sends already exists.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuExportFile));
        assertEquals("Mail sent", mailAndWait(R.id.menuMail, 2));
        assertEquals(lines, new String(attachment(1).getInputStream().readAllBytes()).replace("\r", "").trim());

        assertEquals("Mail sent", mailAndWait(R.id.menuSendDBEmail, 3));
        assertEquals("datacollector.backup.db", attachment(2).getFileName());

        // With the server stopped, the fourth send fails, and its dialog reports the failure.
        greenMail.stop();
        assertEquals("The mail could not be sent", mailAndWait(R.id.menuMail2, 4));
    }
}
