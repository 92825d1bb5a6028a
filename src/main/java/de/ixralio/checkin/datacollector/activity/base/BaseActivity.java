/*
 * Shared base for the app's PIN-locked activities. It rebuilds the Settings object on create and
 * resume and applies the keep-screen-on choice from it. Subclasses call its helpers for an about
 * dialog, snackbars, permission checks and a log directory. Snackbars find their anchor through
 * getRootView, and getLogDir reads settings, so it needs onCreate to have run first. Static
 * helpers build an HTTP client with long timeouts and show a one-button confirm dialog from any
 * Context.
 */
package de.ixralio.checkin.datacollector.activity.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.google.android.material.snackbar.Snackbar;

import de.ixralio.checkin.datacollector.R;
import de.ixralio.checkin.datacollector.util.Config;
import de.ixralio.checkin.datacollector.util.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class BaseActivity extends PinCompatActivity {
    public static final String UPDATE = "de.ixralio.checkin.datacollector.UPDATE";

    /**
     * Replaced on every onCreate and onResume, so subclasses read preferences as they stood when
     * the activity last came to the front.
     */
    protected Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settings = new Settings(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Built again here rather than reused, so a keep-screen-on change made on another screen
        // takes effect when the user returns to this one.
        this.settings = new Settings(getApplicationContext());

        if(this.settings.getKeepOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    protected void about() {
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // From API 28 the long version code is read and cast to int, because older releases
            // only have the int field. Any failure, such as the package not being found, is
            // swallowed and no dialog appears.
            int version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                    (int) info.getLongVersionCode() :
                    info.versionCode;
            String versionName = getString(R.string.version) + " " + info.versionName + " ("+ version + ")";

            new AlertDialog.Builder(BaseActivity.this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(versionName)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> dialog.dismiss())
                    .setIcon(R.mipmap.ic_info)
                    .show();
        }
        catch(Exception ignored) {}
    }

    /**
     * Prefers the first child of the content frame, which is the layout the activity set, and
     * falls back to the window's decor root when there is none yet.
     */
    private View getRootView() {
        ViewGroup contentViewGroup = findViewById(android.R.id.content);
        View rootView = null;
        if (contentViewGroup != null){
            rootView = contentViewGroup.getChildAt(0);
        }

        return rootView != null ? rootView : getWindow().getDecorView().getRootView();
    }

    protected void showSnackbar(int resid) {
        showSnackbar(getString(resid));
    }

    protected void showSnackbar(String text) {
        // Null or empty text shows nothing, so callers may pass a message they have not checked.
        if(text != null && !text.isEmpty()) {
            Snackbar.make(this.getRootView(), text, Snackbar.LENGTH_LONG).show();
        }
    }

    protected void showSnackbar(String text, String buttonText, View.OnClickListener buttonClick) {
        if(text != null && !text.isEmpty()) {
            Snackbar.make(this.getRootView(), text, Snackbar.LENGTH_LONG).setAction(buttonText, buttonClick).show();
        }
    }

    protected boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the builder unchanged; getNewHttpClient passes every client through it before build.
     */
    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        return client;
    }

    public static OkHttpClient getNewHttpClient() {
        // Sets 180 second timeouts for connect, write and read, turns off the response cache,
        // follows redirects (including between HTTP and HTTPS) and retries on connection failure.
        // Each call makes a new client.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null)
                .connectTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS);

        return enableTls12OnPreLollipop(builder).build();
    }

    protected File getLogDir() {
        java.util.Date date = new java.util.Date(System.currentTimeMillis());
        // The fixed ENGLISH locale keeps the year-month-day folder name in ASCII digits whatever
        // the device language.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String currentDate = sdf.format(date);

        // Below API 30 logs go under the external storage root, which must be writable or null is
        // returned. From API 30 they go under the public Downloads folder, with no writability
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            final File expDir = Environment.getExternalStorageDirectory();
            // Create the path for the logfile
            if (!expDir.canWrite()) {
                return null;
            }

            File logDirectory = new File(expDir, Config.LOG_DIR);

            // With the date-folder setting on, a subfolder named for today is added and created if
            // missing, and null is returned if creation fails. With the setting off, the base
            // LOG_DIR folder is returned without being created, so callers must create it
            // themselves.
            if(settings.getLogfileDateDir()) {
                logDirectory = new File(logDirectory, currentDate);
                if (!logDirectory.exists()) {
                    if (!logDirectory.mkdirs()) {
                        return null;
                    }
                }
            }

            return logDirectory;
        } else {
            File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File logDirectory = new File(downloadDirectory, Config.LOG_DIR);

            if(settings.getLogfileDateDir()) {
                logDirectory = new File(logDirectory, currentDate);
                if (!logDirectory.exists()) {
                    if (!logDirectory.mkdirs()) {
                        return null;
                    }
                }
            }

            return logDirectory;
        }
    }

    public static void showDialog(Context context, String message, Runnable yes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Only the positive button is wired; it runs yes and then dismisses the dialog.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if(yes != null) {
                        yes.run();
                        dialog.dismiss();
                    }
                    break;
            }
        };

        builder.setMessage(message).setTitle(R.string.app_name);

        // With no yes action the dialog has no buttons and closes only when it is cancelled.
        if(yes != null) {
            builder.setPositiveButton(context.getText(android.R.string.yes), dialogClickListener);
        }

        builder.show();
    }
}
