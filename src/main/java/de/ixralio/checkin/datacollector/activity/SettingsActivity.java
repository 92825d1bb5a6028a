/*
 * Hosts a two-tab settings screen. A pager shows one fragment of scanner, file, sync, pin and
 * debug switches and a second fragment of mail server fields. Each switch is filled from the
 * inherited settings object and writes back on every change. The save menu item copies all switch
 * states once more, then starts or stops SyncService by the sync-on-Wi-Fi flag and closes the
 * screen. The mail tab fills its fields from settings, from typed input or from a scanned JSON
 * code, tests them on a background task and saves them on demand. Reset items wipe stored data
 * after a yes/no dialog, and the settings fragment is detached and reattached to redraw it after
 * debug or pin changes.
 */
package de.ixralio.checkin.datacollector.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import de.ixralio.checkin.datacollector.R;
import de.ixralio.checkin.datacollector.activity.base.BaseActivity;
import de.ixralio.checkin.datacollector.activity.base.BaseFragment;
import de.ixralio.checkin.datacollector.mail.TestConfig;
import de.ixralio.checkin.datacollector.model.DataItem;
import de.ixralio.checkin.datacollector.model.Program;
import de.ixralio.checkin.datacollector.service.SyncService;
import de.ixralio.checkin.datacollector.util.Config;

import java.lang.ref.WeakReference;

/**
 * Owns the two fragment instances that the pager adapter hands out, and routes the menu items for
 * save, reset and navigation.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Not final, because instantiateItem may replace it with the instance the pager restored.
     */
    private SettingsFragment settingsFragment = new SettingsFragment();

    /**
     * Handed to the pager only through getItem. Unlike the settings fragment, it is never
     * reassigned.
     */
    private final EmailFragment emailFragment = new EmailFragment();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        final ViewPager viewPager = findViewById(R.id.pager);
        // With this behavior only the visible tab reaches RESUMED. The other tab's fragment stays
        // attached but no further than STARTED.
        final SectionPagerAdapter sectionsPagerAdapter = new SectionPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(sectionsPagerAdapter);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        setTitle(R.string.settings);
        // The action bar can be absent, depending on the theme. The home-as-up arrow is handled as
        // a back press in onOptionsItemSelected, so it leaves without saving.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every switch writes to settings as soon as it changes, so a backup is requested on each
        // pause, not only after an explicit save.
        BackupManager bm = new BackupManager(getApplicationContext());
        bm.dataChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.settings_menu, menu);
        // The reset-settings item is made visible only in debug mode. Otherwise it keeps whatever
        // visibility the menu resource gives it.
        if (settings.isDebug()) {
            menu.findItem(R.id.menuResetSettings).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Returning false for unknown ids lets the fragments' own menu items, such as the mail
        // tab's scan item, be dispatched to them.
        switch (item.getItemId()) {
            case R.id.menuReset:
                reset();
                return true;
            case R.id.menuResetSettings:
                resetSettings();
                return true;
            case R.id.menuSave:
                saveSettings();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result from any started activity leads to a redraw, including the pin screen the
        // settings fragment opens. super runs first and routes the result to that fragment, so the
        // pin flag is stored before the new view reads it.
        rebuild(getSupportFragmentManager(), settingsFragment);
    }

    /**
     * Detaches and reattaches the fragment so its view is built anew. Since AndroidX Fragment 1.3
     * a detach and an attach in one transaction cancel out and keep the old view, so each runs on
     * its own. The options menu is rebuilt too, so the reset-settings entry follows debug mode.
     */
    static void rebuild(FragmentManager fragmentManager, Fragment fragment) {
        // commitNow runs each transaction at once. The old view is therefore destroyed before the
        // attach builds a new one through onCreateView and onViewCreated, which reloads every
        // switch from settings.
        fragmentManager.beginTransaction().detach(fragment).commitNow();
        fragmentManager.beginTransaction().attach(fragment).commitNow();
        fragment.requireActivity().invalidateOptionsMenu();
    }

    private void saveSettings() {
        // Switch states are copied into settings first, because the service choice below reads the
        // sync flag from settings.
        settingsFragment.saveSettings();
        final Intent serviceIntent = new Intent(getApplicationContext(), SyncService.class);
        // On API 26 and later a service started from the app must use startForegroundService. For
        // example, sync on at API 30 takes this branch, sync on at API 24 uses startService, and
        // sync off stops the service at any API level.
        if (settings.getSyncOnWifi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else if (settings.getSyncOnWifi()) {
            startService(serviceIntent);
        } else {
            stopService(serviceIntent);
        }
        // Closes the whole settings screen, including the mail tab.
        finish();
    }

    /**
     * After confirmation, this deletes all programs and data items, clears the program, URL, debug,
     * configured and pin flags, and removes the app lock configuration. The negative button shares
     * the listener but matches no case, so it only closes the dialog.
     */
    private void reset() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // This runs on the UI thread inside the dialog callback, so the deletes finish
                    // before the dialog closes.
                    Program.deleteAll(Program.class);
                    DataItem.deleteAll(DataItem.class);
                    settings.setProgram(0);
                    settings.setUrl(null);
                    settings.setDebug(false);
                    settings.setConfigured(false);
                    settings.setEnablePinCode(false);
                    // Clears the lock library's stored pin configuration, to match the pin flag
                    // cleared just above.
                    LockManager.getInstance().getAppLock().disableAndRemoveConfiguration();
                    break;
            }
        };
        // The message is the menu item's title with a question mark appended. Both buttons share
        // the one listener.
        builder.setMessage(getText(R.string.menuReset) + "?").setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), dialogClickListener)
                .setNegativeButton(getText(android.R.string.no), dialogClickListener).show();
    }

    private void resetSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // Only the yes button reaches this call. The whole wipe is left to the
                    // settings object's clear method.
                    settings.clear();
                    break;
            }
        };
        builder.setMessage(getText(R.string.menuResetSettings) + "?").setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), dialogClickListener)
                .setNegativeButton(getText(android.R.string.no), dialogClickListener).show();
    }

    /**
     * Shows one switch per setting and writes each change straight into settings. The lint
     * suppression covers switching on resource ids in onActivityResult.
     */
    @SuppressLint("NonConstantResourceId")
    public static class SettingsFragment extends BaseFragment {

        /**
         * Counts taps on the General header. The field sits on the fragment, so the count survives
         * the view rebuilds, and it returns to 0 after the tenth tap.
         */
        int debugClickCounter;
        /**
         * Request codes for the pin screen. onActivityResult uses them to tell an enable request
         * from a disable request.
         */
        final static int REQUEST_CODE_ENABLE = 11;

        final static int REQUEST_CODE_DISABLE = 12;

        TextView headerZebra;
        TextView headerDebug;
        TextView headerGeneral;
        SwitchMaterial vibrate;
        SwitchMaterial beep;
        SwitchMaterial toast;
        SwitchMaterial debugOff;
        SwitchMaterial keepon;
        SwitchMaterial showLog;
        SwitchMaterial reverse;
        SwitchMaterial reverseIso15693;
        SwitchMaterial continiousScan;
        SwitchMaterial scanviewFlash;
        SwitchMaterial scanviewFlashAlwaysOn;
        SwitchMaterial writeToFile;
        SwitchMaterial delimiterComma;
        SwitchMaterial writeToFileByProgram;
        SwitchMaterial reverseIso14443;
        SwitchMaterial openBarcodescanner;
        SwitchMaterial enablePincode;
        SwitchMaterial enableProgramCheckin;
        SwitchMaterial logfileDateDir;
        SwitchMaterial enablePreventDoubleCode;
        SwitchMaterial scanDelayForSameCode;
        SwitchMaterial deleteRecordAfterSync;
        SwitchMaterial syncOnWifi;
        SwitchMaterial showScannerStatus;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(R.layout.fragment_settings, container, false);
        }

        @Override
        public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // loadViews must run before initViews, since initViews dereferences every field that
            // loadViews binds.
            loadViews(view);
            initViews();
        }

        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                // The pin setting only changes here, after PinCodeActivity returns, and not in the
                // switch listener. A cancelled pin screen leaves the setting as it was.
                case REQUEST_CODE_ENABLE:
                    settings.setEnablePinCode(resultCode == Activity.RESULT_OK);
                    break;
                // For example, a disable request answered with RESULT_OK stores false, and any
                // other result code stores true.
                case REQUEST_CODE_DISABLE:
                    settings.setEnablePinCode(resultCode != Activity.RESULT_OK);
                    break;
            }
        }

        /**
         * Binds every view field anew for each created view. findViewById returns null for an id
         * missing from fragment_settings, and initViews would then fail on it.
         */
        private void loadViews(final View view) {
            headerDebug = view.findViewById(R.id.header_debug);
            vibrate = view.findViewById(R.id.vibrate);
            beep = view.findViewById(R.id.beep);
            keepon = view.findViewById(R.id.keepon);
            showLog = view.findViewById(R.id.showLog);
            reverse = view.findViewById(R.id.reverse);
            reverseIso14443 = view.findViewById(R.id.reverse_iso14443);
            reverseIso15693 = view.findViewById(R.id.reverse_iso15693);
            continiousScan = view.findViewById(R.id.continious_scan);
            openBarcodescanner = view.findViewById(R.id.open_barcodescanner);
            scanviewFlash = view.findViewById(R.id.scanview_flash);
            scanviewFlashAlwaysOn = view.findViewById(R.id.scanview_flash_always_on);
            writeToFile = view.findViewById(R.id.writeToFile);
            delimiterComma = view.findViewById(R.id.delimiterComma);
            writeToFileByProgram = view.findViewById(R.id.writeToFileByProgram);
            logfileDateDir = view.findViewById(R.id.logfileDateDir);
            toast = view.findViewById(R.id.toast);
            enablePreventDoubleCode = view.findViewById(R.id.enablePreventDoubleCode);
            enableProgramCheckin = view.findViewById(R.id.enableProgramCheckin);
            scanDelayForSameCode = view.findViewById(R.id.scanDelayForSameCode);
            deleteRecordAfterSync = view.findViewById(R.id.deleteRecordAfterSync);
            syncOnWifi = view.findViewById(R.id.syncOnWifi);
            enablePincode = view.findViewById(R.id.enablePincode);
            headerGeneral = view.findViewById(R.id.header_general);
            debugOff = view.findViewById(R.id.debug_off);
            headerZebra = view.findViewById(R.id.header_zebra);
            showScannerStatus = view.findViewById(R.id.scanner_status);
        }

        /**
         * Each switch is set from settings before its listener is attached, so the first fill
         * writes nothing back. When this runs again on the same views after a debug toggle, the
         * old listeners are still attached. setChecked notifies them only on a real change, and
         * here the value set is the one just read.
         */
        private void initViews() {
            vibrate.setChecked(settings.getVibrate());
            // Writes through at once. saveSettings later copies the same state again.
            vibrate.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setVibrate(isChecked));
            beep.setChecked(settings.getBeep());
            beep.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setBeep(isChecked));
            keepon.setChecked(settings.getKeepOn());
            keepon.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setKeepOn(isChecked));
            showLog.setChecked(settings.getShowLog());
            showLog.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setShowLog(isChecked));
            reverse.setChecked(settings.getReverse());
            reverse.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setReverse(isChecked));
            reverseIso14443.setChecked(settings.getReverseIso14443());
            reverseIso14443.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setReverseIso14443(isChecked));
            reverseIso15693.setChecked(settings.getReverseIso15693());
            reverseIso15693.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setReverseIso15693(isChecked));
            continiousScan.setChecked(settings.getContniousScan());
            continiousScan.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setContniousScan(isChecked));
            openBarcodescanner.setChecked(settings.getOpenBarcodescanner());
            openBarcodescanner.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setOpenBarcodescanner(isChecked));
            scanviewFlash.setChecked(settings.getScanviewFlash());
            // Turning flash off also disables the always-on switch and unchecks it, and that
            // uncheck fires the always-on listener, which stores false. Turning flash on only
            // re-enables the switch and leaves it unchecked.
            scanviewFlash.setOnCheckedChangeListener((buttonView, isChecked) -> {
                settings.setScanviewFlash(isChecked);
                scanviewFlashAlwaysOn.setEnabled(isChecked);
                if (!isChecked) {
                    scanviewFlashAlwaysOn.setChecked(false);
                }
            });
            scanviewFlashAlwaysOn.setChecked(settings.getScanviewFlashAlwaysOn());
            scanviewFlashAlwaysOn.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setScanviewFlashAlwaysOn(isChecked));
            writeToFile.setChecked(settings.getWriteToFile());
            // The permission request goes through the host activity. The setting itself is stored
            // whether or not the permission is granted.
            writeToFile.setOnCheckedChangeListener((buttonView, isChecked) -> {
                settings.setWriteToFile(isChecked);
                if (isChecked && !checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && getActivity() != null) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            816);
                }
            });
            delimiterComma.setChecked(settings.getDelimiterComma());
            delimiterComma.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setDelimiterComma(isChecked));
            writeToFileByProgram.setChecked(settings.getWriteToFileByProgram());
            // Uses the same storage permission request as writeToFile, with the same request code.
            writeToFileByProgram.setOnCheckedChangeListener((buttonView, isChecked) -> {
                settings.setWriteToFileByProgram(isChecked);
                if (isChecked && !checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && getActivity() != null) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            816);
                }
            });
            logfileDateDir.setChecked(settings.getLogfileDateDir());
            logfileDateDir.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setLogfileDateDir(isChecked));
            toast.setChecked(settings.getToast());
            toast.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setToast(isChecked));
            enableProgramCheckin.setChecked(settings.getEnableProgramCheckin());
            // Unticking program check-in disables both dependent switches and stores false for
            // each. Ticking it again only re-enables them; for example, prevent-double-code stays
            // off until it is ticked again.
            enableProgramCheckin.setOnCheckedChangeListener((buttonView, isChecked) -> {
                settings.setEnableProgramCheckin(isChecked);
                writeToFileByProgram.setEnabled(isChecked);
                enablePreventDoubleCode.setEnabled(isChecked);
                if (!isChecked) {
                    writeToFileByProgram.setChecked(false);
                    settings.setWriteToFileByProgram(false);
                    enablePreventDoubleCode.setChecked(false);
                    settings.setProgramPreventDoubleCode(false);
                }
            });
            enablePreventDoubleCode.setChecked(settings.getProgramPreventDoubleCode());
            enablePreventDoubleCode.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setProgramPreventDoubleCode(isChecked));
            scanDelayForSameCode.setChecked(settings.getScanDelayForSameCode());
            scanDelayForSameCode.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setScanDelayForSameCode(isChecked));
            deleteRecordAfterSync.setChecked(settings.getDeleteRecordAfterSync());
            deleteRecordAfterSync.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setDeleteRecordAfterSync(isChecked));
            syncOnWifi.setChecked(settings.getSyncOnWifi());
            syncOnWifi.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setSyncOnWifi(isChecked));
            // The Zebra header is shown only when ScanActivity.isZebra() returns true.
            headerZebra.setVisibility(ScanActivity.isZebra() ? View.VISIBLE : View.GONE);
            enablePincode.setChecked(settings.getEnablePinCode());
            // checkDisablePin decides whether the switch can be used. For example, with the pin on
            // and debug off the switch is greyed out, so the pin cannot be turned off here.
            enablePincode.setEnabled(checkDisablePin());
            // The listener does not store the flag. It opens PinCodeActivity with type 0 when
            // ticked or 1 when unticked. Until the result arrives the switch shows the requested
            // state, then the activity's redraw resets it from the stored flag.
            enablePincode.setOnCheckedChangeListener((buttonView, isChecked) -> {
                final Intent intent = new Intent(getContext(), PinCodeActivity.class);
                if (isChecked) {
                    intent.putExtra("type", 0);
                    startActivityForResult(intent, REQUEST_CODE_ENABLE);
                } else {
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, REQUEST_CODE_DISABLE);
                }
            });
            showScannerStatus.setChecked(settings.getShowScannerStatus());
            // The lambda's second parameter shadows the field of the same name. Here it is the new
            // checked state, not the switch.
            showScannerStatus.setOnCheckedChangeListener((compoundButton, showScannerStatus) -> settings.setShowScannerStatus(showScannerStatus));
            // Hidden toggle for debug mode, with each tap logged. On the tenth tap debug flips and
            // the counter returns to 0, so the next flip needs another ten taps.
            headerGeneral.setOnClickListener(v -> {
                debugClickCounter++;
                Log.i(Config.LOG_TAG, getString(R.string.debug) + " " + debugClickCounter);
                if (debugClickCounter == 10) {
                    settings.setDebug(!settings.getDebug());
                    // initViews runs on the current views first, then rebuild replaces them. The
                    // second string and the lambda go to showSnackbar, and that lambda flips debug
                    // back and redraws the same way.
                    initViews();
                    if (getActivity() != null) {
                        // getActivity returns null once the fragment is detached, so the redraw is
                        // skipped in that case.
                        rebuild(getActivity().getSupportFragmentManager(), this);
                    }
                    showSnackbar(getString(settings.getDebug() ? R.string.debug_on : R.string.debug_off), getString(settings.getDebug() ? R.string.debug_off : R.string.debug_on), view -> {
                        settings.setDebug(!settings.getDebug());
                        initViews();
                        if (getActivity() != null) {
                            rebuild(getActivity().getSupportFragmentManager(), this);
                        }
                    });
                    debugClickCounter = 0;
                }
            });
            // The debug section is shown only while debug is on. Unticking debug_off stores false
            // and redraws, which hides the section again.
            if (settings.getDebug()) {
                headerDebug.setVisibility(View.VISIBLE);
                debugOff.setVisibility(View.VISIBLE);
                debugOff.setChecked(settings.getDebug());
                debugOff.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    settings.setDebug(isChecked);
                    initViews();
                    if (getActivity() != null) {
                        rebuild(getActivity().getSupportFragmentManager(), this);
                    }
                });
            }
        }

        /**
         * Copies every switch's current state into settings, regardless of the write-through
         * listeners. The views must be bound, so this can only run after onViewCreated. The
         * storage permission is requested again if either file option is ticked.
         */
        private void saveSettings() {
            settings.setVibrate(vibrate.isChecked());
            settings.setBeep(beep.isChecked());
            settings.setToast(toast.isChecked());
            settings.setKeepOn(keepon.isChecked());
            settings.setShowLog(showLog.isChecked());
            settings.setReverse(reverse.isChecked());
            settings.setReverseIso14443(reverseIso14443.isChecked());
            settings.setReverseIso15693(reverseIso15693.isChecked());
            settings.setContniousScan(continiousScan.isChecked());
            settings.setScanviewFlash(scanviewFlash.isChecked());
            settings.setScanviewFlashAlwaysOn(scanviewFlashAlwaysOn.isChecked());
            settings.setOpenBarcodescanner(openBarcodescanner.isChecked());
            settings.setWriteToFile(writeToFile.isChecked());
            settings.setEnableProgramCheckin(enableProgramCheckin.isChecked());
            settings.setScanDelayForSameCode(scanDelayForSameCode.isChecked());
            settings.setProgramPreventDoubleCode(enablePreventDoubleCode.isChecked());
            settings.setWriteToFileByProgram(writeToFileByProgram.isChecked());
            settings.setLogfileDateDir(logfileDateDir.isChecked());
            settings.setDelimiterComma(delimiterComma.isChecked());
            settings.setDeleteRecordAfterSync(deleteRecordAfterSync.isChecked());
            settings.setSyncOnWifi(syncOnWifi.isChecked());
            settings.setShowScannerStatus(showScannerStatus.isChecked());
            if ((writeToFile.isChecked() || writeToFileByProgram.isChecked()) && !checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && getActivity() != null) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        816);
            }
        }

        /**
         * Returns true when debug is on or the pin is off. For example, debug off with the pin on
         * gives false, while debug on with the pin on gives true.
         */
        private boolean checkDisablePin() {
            return settings.isDebug() || !settings.getEnablePinCode();
        }
    }

    /**
     * Edits the mail server settings. Values come from stored settings, from typing or from a
     * scanned JSON code, and a background test sets whether the save button is enabled.
     */
    public static class EmailFragment extends BaseFragment {

        private TextInputEditText email;
        private TextInputEditText email_cc;
        private TextInputEditText server;
        private TextInputEditText port;
        private SwitchMaterial starttls;
        private SwitchMaterial ssltls;
        private TextInputEditText username;
        private TextInputEditText password;
        Button saveConfig;

        /**
         * Hold the text read on the last test or save click. Each field is null when its EditText
         * returned no editable.
         */
        String sEmail = null;
        String sEmailCC = null;
        String sServer = null;
        String sPort = null;
        String sUsername = null;
        String sPassword = null;

        /**
         * Lets the fragment add its scan item to the activity's options menu. onCreate makes the
         * same call again.
         */
        public EmailFragment() {
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreate(final Bundle bundle) {
            super.onCreate(bundle);
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
            // The scan item is added next to the items the activity inflates from settings_menu.
            inflater.inflate(R.menu.fragent_email_menu, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
            // Only menuScan starts an action.
            switch (item.getItemId()) {
                case R.id.menuScan:
                    callBarcodeScanner();
                    return true;
            }
            return true;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_email, container, false);
        }

        @Override
        public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            email = view.findViewById(R.id.email);
            email_cc = view.findViewById(R.id.email_cc);
            server = view.findViewById(R.id.server);
            port = view.findViewById(R.id.port);
            starttls = view.findViewById(R.id.starttls);
            ssltls = view.findViewById(R.id.ssltls);
            username = view.findViewById(R.id.username);
            password = view.findViewById(R.id.password);

            // The fields are refilled from settings each time the view is created, which discards
            // any unsaved typing.
            email.setText(settings.getEmail());
            email_cc.setText(settings.getEmailCC());
            server.setText(settings.getServer());
            port.setText(settings.getPort());
            starttls.setChecked(settings.getStartTls());
            // Keeps STARTTLS and SSL/TLS from both being on, while still allowing both to be off.
            // For example, ticking SSL/TLS while STARTTLS is on unchecks STARTTLS, and the
            // listener that fires with false does nothing.
            starttls.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    ssltls.setChecked(false);
                }
            });
            ssltls.setChecked(settings.getSslTls());
            ssltls.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    starttls.setChecked(false);
                }
            });
            username.setText(settings.getUsername());
            password.setText(settings.getPassword());

            Button testConfig = view.findViewById(R.id.test_config);
            testConfig.setOnClickListener(v -> {

                // clear saved flag
                settings.setMailConfigured(false);

                // getText can return null, so each field is read into a String or stays null.
                sEmail = email.getText() != null ? email.getText().toString() : null;
                sEmailCC = email_cc.getText() != null ? email_cc.getText().toString() : null;
                sServer = server.getText() != null ? server.getText().toString() : null;
                sPort = port.getText() != null ? port.getText().toString() : null;
                sUsername = username.getText() != null ? username.getText().toString() : null;
                sPassword = password.getText() != null ? password.getText().toString() : null;

                // The test runs off the UI thread. Its result enables or disables the save button.
                testConfig(
                        sEmail,
                        sEmailCC,
                        sServer,
                        sPort,
                        starttls.isChecked(),
                        ssltls.isChecked(),
                        sUsername,
                        sPassword);
            });

            saveConfig = view.findViewById(R.id.save_config);
            // Save does not wait for a test. It stores whatever the fields hold at the moment of
            // the click.
            saveConfig.setOnClickListener(v -> {

                sEmail = email.getText() != null ? email.getText().toString() : null;
                sEmailCC = email_cc.getText() != null ? email_cc.getText().toString() : null;
                sServer = server.getText() != null ? server.getText().toString() : null;
                sPort = port.getText() != null ? port.getText().toString() : null;
                sUsername = username.getText() != null ? username.getText().toString() : null;
                sPassword = password.getText() != null ? password.getText().toString() : null;

                saveConfig(sEmail,
                        sEmailCC,
                        sServer,
                        sPort,
                        starttls.isChecked(),
                        ssltls.isChecked(),
                        sUsername,
                        sPassword);
            });
        }

        /**
         * Registered in a field initializer, because registerForActivityResult must be called
         * before the fragment is created. Keys are mapped as e to email, s to server, p to port, t
         * to STARTTLS, ssl to SSL/TLS, u to username and pwd to password, with no key for CC. One
         * known key is enough to make the code valid, and absent keys leave their fields
         * unchanged.
         */
        private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
                result -> {
                    // A null content means the scan was cancelled, so nothing is changed and no
                    // toast is shown.
                    if (result.getContents() != null) {
                        JsonObject obj;
                        try {
                            // Malformed text throws JsonParseException, and valid JSON that is not
                            // an object throws IllegalStateException. Either case ends with an
                            // empty object and the invalid-code toast.
                            obj = JsonParser.parseString(result.getContents()).getAsJsonObject();
                        } catch (JsonParseException | IllegalStateException e) {
                            // not a JSON config code
                            obj = new JsonObject();
                        }
                        boolean valid = false;
                        if (obj.has("e")) {
                            email.setText(obj.get("e").getAsString());
                            valid = true;
                        }
                        if (obj.has("s")) {
                            server.setText(obj.get("s").getAsString());
                            valid = true;
                        }
                        if (obj.has("p")) {
                            port.setText(obj.get("p").getAsString());
                            valid = true;
                        }
                        if (obj.has("t")) {
                            // These values go through the switch listeners. With
                            // {"t":true,"ssl":true}, STARTTLS is ticked first, then ticking
                            // SSL/TLS unticks it, so only SSL/TLS ends up on.
                            starttls.setChecked(obj.get("t").getAsBoolean());
                            valid = true;
                        }
                        if (obj.has("ssl")) {
                            ssltls.setChecked(obj.get("ssl").getAsBoolean());
                            valid = true;
                        }
                        if (obj.has("u")) {
                            username.setText(obj.get("u").getAsString());
                            valid = true;
                        }
                        if (obj.has("pwd")) {
                            password.setText(obj.get("pwd").getAsString());
                            valid = true;
                        }
                        if (!valid) {
                            Toast.makeText(getContext(), getString(R.string.invalid_config_code), Toast.LENGTH_LONG).show();
                        }
                    }
                });

        /**
         * Without the camera permission, the permission is requested through the activity and this
         * call does not launch the scanner.
         */
        private void callBarcodeScanner() {
            if (checkPermission(Manifest.permission.CAMERA)) {
                ScanOptions options = new ScanOptions();
                options.setOrientationLocked(true);
                options.setBeepEnabled(settings.getBeep());
                options.setPrompt(getString(R.string.menuScan));
                // The flash setting selects CustomScannerActivity; otherwise the library's
                // CaptureActivity is used. Orientation is locked either way.
                if (settings.getScanviewFlash()) {
                    options.setCaptureActivity(CustomScannerActivity.class);
                } else {
                    options.setCaptureActivity(CaptureActivity.class);
                }
                barcodeLauncher.launch(options);
            } else if (getActivity() != null) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 815);
            }
        }

        private void testConfig(final String email, final String email_cc, final String server, final String port, final boolean starttls, final boolean ssltls, final String username, final String password) {
            // Each click starts a new task with its own copies of the values, so editing the
            // fields afterwards does not change a test already running.
            new EmailFragment.TestConfigAsyncTask(this, email, email_cc, server, port, starttls, ssltls, username, password).execute();
        }

        private void saveConfig(final String email, final String email_cc, final String server, final String port, final boolean starttls, final boolean ssltls, final String username, final String password) {
            // All eight values are stored in one call, then the whole activity closes, not only
            // this tab.
            settings.saveSettings(email, email_cc, server, port, starttls, ssltls, username, password);
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        /**
         * Holds the fragment only weakly, so a running test does not keep a destroyed fragment
         * alive. A null result means the fragment was already gone, and onPostExecute then does
         * nothing.
         */
        private static class TestConfigAsyncTask extends AsyncTask<Void, Void, Boolean> {
            private final WeakReference<EmailFragment> fragmentReference;
            private final String email;
            private final String email_cc;
            private final String server;
            private final String port;
            private final boolean starttls;
            private final boolean ssltls;
            private final String username;
            private final String password;

            TestConfigAsyncTask(final EmailFragment fragment, final String email, final String email_cc, final String server, final String port, final boolean starttls, final boolean ssltls, final String username, final String password) {
                this.fragmentReference = new WeakReference<>(fragment);
                this.email = email;
                this.email_cc = email_cc;
                this.server = server;
                this.port = port;
                this.starttls = starttls;
                this.ssltls = ssltls;
                this.username = username;
                this.password = password;
            }

            @Override
            protected Boolean doInBackground(final Void... voids) {
                // Read on the worker thread. The fragment can be collected before the task starts.
                EmailFragment fragment = fragmentReference.get();
                if (fragment == null) {
                    return null;
                }

                // The boolean returned by TestConfig.testConfig becomes the status handed to
                // onPostExecute.
                return new TestConfig(fragment.getContext(), email, email_cc, server, port, starttls, ssltls, username, password).testConfig();
            }

            @Override
            protected void onPostExecute(final Boolean status) {
                if (status == null) {
                    return;
                }
                // The reference is read again, since the fragment may have been collected while
                // the test ran.
                final EmailFragment fragment = fragmentReference.get();
                if (fragment == null) {
                    return;
                }
                // Success enables the save button and failure disables it. A failed test after a
                // successful one therefore blocks saving again.
                if (status) {
                    Toast.makeText(fragment.getContext(), fragment.getString(R.string.test_email_success), Toast.LENGTH_LONG).show();
                    fragment.saveConfig.setEnabled(true);
                } else {
                    Toast.makeText(fragment.getContext(), fragment.getString(R.string.test_email_error), Toast.LENGTH_LONG).show();
                    fragment.saveConfig.setEnabled(false);
                }
            }
        }

    }

    /**
     * An inner class, because it returns the activity's fragment fields and calls the activity's
     * getSystemService.
     */
    private class SectionPagerAdapter extends FragmentPagerAdapter {
        SectionPagerAdapter(final FragmentManager fm, final int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(final int position) {
            // The pager calls getItem only when it has no fragment for that position yet. The
            // keyboard toggle therefore happens when a page is first created, not on every tab
            // switch.
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            switch (position) {
                case 0:
                    if (imm != null) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                    return settingsFragment;
                default:
                    if (imm != null) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                    return emailFragment;
            }
        }

        /**
         * After a rotation the pager hands back the fragments it restored, not those from getItem,
         * so the field that save and the pin result use is pointed at the one shown.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
            // super looks up an existing fragment by tag before calling getItem. Only page 0 is
            // copied back, and page 1 keeps whatever super returns.
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                settingsFragment = (SettingsFragment) fragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Position 1, and any other position, gets the email title.
            switch (position) {
                case 0:
                    return getText(R.string.settings);
                case 1:
                default:
                    return getText(R.string.email);
            }
        }

        @Override
        public int getCount() {
            // Two pages, so getItem and getPageTitle only see positions 0 and 1.
            return 2;
        }
    }

}
