/*
 * Gathers codes from several sources and sends each one into scanCode. The sources are the camera
 * scanner started through ScanContract, a continuous decoder in the layout, NFC tag IDs delivered
 * by foreground dispatch, an EMDK scanner on isZebra devices, and ScanManager decode broadcasts on
 * isUrovo devices. scanCode filters and deduplicates the code, saves it as a DataItem, can append
 * it to a text file and trigger a sync, and then calls update(), which reloads the log text, the
 * record-count subtitle and the menu. onResume sets the views from settings, enables NFC dispatch,
 * starts or stops SyncService, registers receivers and opens the hardware scanner, and onPause
 * undoes these steps. Menu actions clear, export, import, share and mail data; mailing and syncing
 * run in static AsyncTasks that hold the activity only through a WeakReference.
 */
package de.ixralio.checkin.datacollector.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.device.ScanManager;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import de.ixralio.checkin.datacollector.R;
import de.ixralio.checkin.datacollector.activity.base.BaseActivity;
import de.ixralio.checkin.datacollector.application.DatacollectorApp;
import de.ixralio.checkin.datacollector.mail.Mail;
import de.ixralio.checkin.datacollector.model.DataItem;
import de.ixralio.checkin.datacollector.model.Program;
import de.ixralio.checkin.datacollector.service.SyncService;
import de.ixralio.checkin.datacollector.util.Barcode;
import de.ixralio.checkin.datacollector.util.Config;
import de.ixralio.checkin.datacollector.util.DatabaseHelper;
import de.ixralio.checkin.datacollector.util.NfcUtils;
import de.ixralio.checkin.datacollector.util.NotificationHelper;
import de.ixralio.checkin.datacollector.util.Online;
import de.ixralio.checkin.datacollector.util.SyncHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScanActivity extends BaseActivity {

    /**
     * Declared as a field initializer because registerForActivityResult has to be called before
     * the activity reaches STARTED. A cancelled camera scan returns null contents and is dropped
     * here, so scanCode never sees it.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(), result -> {
        if (result.getContents() != null) {
            this.scanCode(result.getContents());
        }
    });

    /**
     * Receives UPDATE broadcasts and calls update(). It is registered in onResume and unregistered
     * in onPause, and isRegistered keeps each of these from running twice.
     */
    private UpdateReceiver updateReceiver;

    private TextView log;
    private TextView lastcodelog;
    private ImageView intro;
    private RelativeLayout mainLayout;
    private TextView programTitle;
    private TextView programStart;
    private TextView scannerStatus;
    private DecoratedBarcodeView barcodeView;
    /**
     * Selects the length of the green flash in scanCode (500 ms when true, 125 ms when false) and
     * is reset to false after every accepted scan.
     */
    private boolean scanBarcode = false;
    /**
     * Works together with lastScanTime in the same-code delay check in scanCode. Both hold the
     * filtered code and the time of the last accepted scan.
     */
    private String lastCode = null;
    private MenuItem menuImport;
    private MenuItem menuSendDBEmail;
    /**
     * True while barcodeView is resumed. continiousScan flips it when it toggles the view, and
     * onPause clears it so that the next menuScan resumes decoding.
     */
    private boolean continiousScanRunning;
    private NotificationManager notificationManager;

    /**
     * Guards only updateReceiver. mReceiver, used for ScanManager broadcasts, is registered and
     * unregistered separately through registerReceiver(boolean).
     */
    private boolean isRegistered;
    private BroadcastReceiver mReceiver;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private Vibrator vibrator;

    private Handler handler;

    /**
     * The last saved item. If storage permission has to be requested, onRequestPermissionsResult
     * writes this item's log line once permission is granted. Earlier scans made while the request
     * was open are not written.
     */
    private DataItem currentScan;
    private long lastScanTime;

    /**
     * Broadcast action and extra keys read by the ScanManager receiver. ACTION_DECODE is used as
     * the action only when the scanner reports no action string of its own.
     */
    private static final String ACTION_CAPTURE_IMAGE = "scanner_capture_image_result";
    private static final String ACTION_DECODE = "android.intent.ACTION_DECODE_DATA";
    private static final String BARCODE_STRING_TAG = "barcode_string";
    private static final String BARCODE_LENGTH_TAG = "length";
    private static final String DECODE_DATA_TAG = "barcode";
    private static final String BARCODE_TYPE_TAG = "barcodeType";
    private ScanManager scanManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        mainLayout = findViewById(R.id.main_layout);

        log = findViewById(R.id.log);
        log.setMovementMethod(new ScrollingMovementMethod());

        lastcodelog = findViewById(R.id.lastcode);

        programTitle = findViewById(R.id.program_title);
        programTitle.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), ProgramActivity.class)));

        intro = findViewById(R.id.intro);

        programStart = findViewById(R.id.program_start);

        barcodeView = findViewById(R.id.barcodeview);
        scannerStatus = findViewById(R.id.scanner_status);

        // The intent points back at this activity with SINGLE_TOP, so a discovered tag reaches
        // onNewIntent of the running instance instead of opening a second copy.
        final Intent intent = new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The system fills tag extras into this PendingIntent when it dispatches. The flag value
        // comes from DatacollectorApp.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, DatacollectorApp.getPendingIntentMutableFlag(0));

        // Null on devices without NFC. Every later use checks for null first.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        final IntentFilter ndefFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // addDataType throws when the MIME pattern is malformed. Here the exception is swallowed,
        // and the NDEF filter is still added whether or not the type was set.
        try {
            ndefFilter.addDataType("*/*");
        } catch (Exception ignored) {
        }
        mFilters = new IntentFilter[]{ndefFilter, };
        // Each inner array is its own tech list. A tag matches when it supports every tech in any
        // one list, so five single-entry lists catch a tag that has any one of these five
        // technologies.
        mTechLists = new String[][]{new String[]{NfcA.class.getName()}, new String[]{NfcB.class.getName()}, new String[]{NfcV.class.getName()},
                new String[]{NfcF.class.getName()}, new String[]{MifareClassic.class.getName()}, };

        // Created on the main thread, so the delayed background reset posted in scanCode also runs
        // on the main thread.
        handler = new Handler();
        updateReceiver = new UpdateReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The title is hidden first and made visible again only when the stored program id
        // resolves to a Program.
        programTitle.setVisibility(View.GONE);
        // A program id of 0 or less means that no program is selected.
        if (settings.getEnableProgramCheckin() && settings.getProgram() > 0) {
            final Program program = Program.getProgramById(settings.getProgram());
            if (program != null) {
                programTitle.setText(program.getShortName());
                programTitle.setVisibility(View.VISIBLE);
                programStart.setText(program.getDateTimeStart());
                programStart.setVisibility(View.VISIBLE);
            }
        } else {
            programTitle.setVisibility(View.GONE);
            programStart.setVisibility(View.GONE);
        }

        // The intro image starts the camera scanner only while this setting is on. Otherwise its
        // listener is cleared, so a listener from an earlier resume does not stay active after the
        // setting changes.
        if (settings.getOpenBarcodescanner()) {
            intro.setOnClickListener(v -> callBarcodeScanner());
        } else {
            intro.setOnClickListener(null);
        }

        // Continuous mode shows the embedded decoder in place of the intro image. Decoding itself
        // starts only when menuScan calls continiousScan.
        if (settings.getContniousScan()) {
            barcodeView.setVisibility(View.VISIBLE);
            intro.setVisibility(View.GONE);
        } else {
            barcodeView.setVisibility(View.GONE);
            intro.setVisibility(View.VISIBLE);
        }

        if (settings.getShowLog()) {
            log.setVisibility(View.VISIBLE);
            lastcodelog.setVisibility(View.GONE);
        } else {
            log.setVisibility(View.GONE);
            lastcodelog.setVisibility(View.VISIBLE);
        }

        // Foreground dispatch may only be enabled while the activity is resumed. It is paired with
        // disableForegroundDispatch in onPause.
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, mFilters, mTechLists);
        }

        // Refreshes the log, the count and the menu each time the activity comes back, so database
        // changes made while it was paused become visible.
        update();

        final Intent syncService = new Intent(getApplicationContext(), SyncService.class);
        // From API 26 a service started this way must go through startForegroundService. When sync
        // is turned off, stopService ends a service that may still be running.
        if (settings.getSyncOnWifi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(syncService);
        } else if (settings.getSyncOnWifi()) {
            startService(syncService);
        } else {
            stopService(syncService);
        }

        if (!isRegistered) {
            // The receiver-flag overload exists from API 33. RECEIVER_NOT_EXPORTED means only this
            // app can deliver UPDATE to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(updateReceiver, new IntentFilter(UPDATE), RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(updateReceiver, new IntentFilter(UPDATE));
            }
            isRegistered = true;
        }

        // Both menu fields stay null until onCreateOptionsMenu has run once, so each is checked
        // before use.
        if (menuImport != null) {
            menuImport.setEnabled(DatabaseHelper.databaseBackupExists());
        }
        if (menuSendDBEmail!= null) {
            menuSendDBEmail.setEnabled(settings.isMailConfigured());
        }

        // Scanner status text is shown only on isZebra devices, and only while the show-status
        // setting is on.
        scannerStatus.setVisibility(isZebra() && settings.getShowScannerStatus() ? View.VISIBLE : View.GONE);
        if (isZebra()) {
            // onPause releases both the scanner and the EMDK manager, so they are requested again
            // on every resume.
            initZebra();
        }
        if (isUrovo()) {
            // initUrovo creates a new receiver and a new ScanManager. registerReceiver(true) needs
            // both, so it must come after this call.
            initUrovo();
            registerReceiver(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }

        // The camera is paused only if it is running. Clearing the flag makes the next menuScan
        // resume it instead of pausing it again.
        if (settings.getContniousScan() && continiousScanRunning) {
            barcodeView.pause();
            continiousScanRunning = false;
        }

        if (isRegistered) {
            unregisterReceiver(updateReceiver);
            isRegistered = false;
        }

        if (isZebra()) {
            try {
                // deInitScanner releases the scanner and sets it to null. The EMDK manager is also
                // released and set to null, so initZebra in onResume starts from a clean state.
                deInitScanner();
                if (scanner != null) {
                    scanner.release();
                }
                if (emdkManager != null) {
                    emdkManager.release();
                    emdkManager = null;
                }
            } catch (Exception e ) {
                e.printStackTrace();
            }
        }

        if (isUrovo()) {
            // Stops decoding and unregisters mReceiver, undoing registerReceiver(true) from
            // onResume.
            registerReceiver(false);
        }

    }

    @Override
    protected void onNewIntent(final Intent intent){
        super.onNewIntent(intent);

        // Only NFC dispatch intents carry EXTRA_TAG. Any other new intent is ignored.
        if (intent != null && intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                // The tag ID bytes become hex text using the global reverse setting. For ISO 14443
                // or ISO 15693 tags, the matching per-standard setting forces reversed order
                // instead. The raw ID then goes through scanCode like any other code.
                String code = NfcUtils.bin2hex(settings.getReverse(), tag.getId());
                if (settings.getReverseIso14443() && NfcUtils.isIso14443(tag)) {
                    code = NfcUtils.bin2hex(true, tag.getId());
                } else if (settings.getReverseIso15693() && NfcUtils.isIso15693(tag)) {
                    code = NfcUtils.bin2hex(true, tag.getId());
                }
                scanCode(code);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_menu, menu);
        menuImport = menu.findItem(R.id.menuImportDB);
        menuImport.setEnabled(DatabaseHelper.databaseBackupExists());
        menuSendDBEmail = menu.findItem(R.id.menuSendDBEmail);
        menuSendDBEmail.setEnabled(settings.isMailConfigured());
        if (settings.isDebug()) {
            menu.findItem(R.id.menuDebug).setVisible(true);
            menu.findItem(R.id.menuDebugExport).setVisible(true);
        }
        if (settings.getEnableProgramCheckin()) {
            menu.findItem(R.id.menuProgram).setVisible(true);
        }
        if (settings.isMailConfigured()) {
            menu.findItem(R.id.menuMail).setVisible(true);
            menu.findItem(R.id.menuMail2).setVisible(true);
        }
        if (settings.getProgram() > 0) {
            menu.findItem(R.id.menuClearForProgram).setVisible(true);
        }
        // The send-log item appears only when the export file for today exists. The name contains
        // the date, unless a program-based name applies.
        if (new File(getLogDir(), getLogfileName(false)).exists()) {
            menu.findItem(R.id.menuSendLog).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The method returns true for every item, including ids that this switch does not handle,
        // so all selections are treated as consumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuClear:
                clear();
                break;
            case R.id.menuClearForProgram:
                clearForProgram(settings.getProgram());
                break;
            case R.id.menuScan:
                if (settings.getContniousScan()) {
                    // The embedded decoder needs camera permission. 815 is the request code that
                    // onRequestPermissionsResult recognises, and on a grant it starts the same
                    // scan mode.
                    if (checkPermission(Manifest.permission.CAMERA)) {
                        continiousScan();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 815);
                    }
                } else {
                    callBarcodeScanner();
                }
                break;
            case R.id.menuExportDB:
                exportBackup(this);
                break;
            case R.id.menuExportFile:
                saveLogfile();
                break;
            case R.id.menuImportDB:
                // From API 30 a document picker opens at the Downloads folder, and the chosen file
                // arrives in onActivityResult with request code 2. On older versions importBackup
                // restores from DatabaseHelper's backup location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    openFile(Uri.parse("content://com.android.externalstorage.documents/document/primary:Download"));
                } else {
                    importBackup();
                }
                break;
            case R.id.menuSendDB:
                // A new export is made only when no backup exists, so an existing backup file is
                // shared as it is.
                if (!DatabaseHelper.databaseBackupExists()) {
                    DatabaseHelper.exportDB(this);
                }
                share();
                break;
            case R.id.menuSendDBEmail:
                // Unlike menuSendDB, this always exports first, so the mailed backup reflects the
                // current database.
                DatabaseHelper.exportDB(this);
                sendDBMail();
                break;
            case R.id.menuSendLog:
                sendLog();
                break;
            case R.id.menuDebug:
                // Creates a test code from the current time in tenths of a second. For example,
                // 1234567 ms becomes "12345", which then goes through the normal scanCode path.
                scanCode(String.valueOf(System.currentTimeMillis() / 100));
                break;
            case R.id.menuSync:
                final Intent intentSync = new Intent(this, SyncActivity.class);
                startActivity(intentSync);
                break;
            case R.id.menuMail:
                sendMail();
                break;
            case R.id.menuMail2:
                sendMail2();
                break;
            case R.id.menuSettings:
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                break;
            case R.id.menuInfo:
                about();
                break;
            case R.id.menuProgram:
                final Intent currentProgram = new Intent(getApplicationContext(), ProgramActivity.class);
                startActivity(currentProgram);
                break;
        }
        return true;
    }

    /**
     * Asks for confirmation, then deletes every DataItem whatever its program. One listener serves
     * both buttons, and only BUTTON_POSITIVE acts.
     */
    private void clear() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                DataItem.deleteAll(DataItem.class);
                update();
                showSnackbar(R.string.logCleared);
            }
        };

        builder.setMessage(getText(R.string.menuClear) + "?").setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), dialogClickListener)
                .setNegativeButton(getText(android.R.string.no), dialogClickListener).show();

    }

    /**
     * Deletes only the rows whose program_id equals the given id. The prompt shows programTitle's
     * current text, which stays empty if no program was found on resume.
     */
    private void clearForProgram(final int program) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                DataItem.deleteAll(DataItem.class, "program_id = ?", String.valueOf(program));
                update();
                showSnackbar(R.string.logCleared);
            }
        };

        builder.setMessage(getText(R.string.menuClearForProgram) + " (" + programTitle.getText().toString() + ")?").setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), dialogClickListener)
                .setNegativeButton(getText(android.R.string.no), dialogClickListener).show();

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 comes from openFile. The picked document is copied over the database
        // file, and a toast appears only when the copy succeeds; a failed copy shows nothing.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (data != null && DatabaseHelper.copyFile(this, data.getData(), DatabaseHelper.getDatabaseFile(this))) {
                Toast.makeText(getApplicationContext(), getString(android.R.string.ok), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 815 comes from menuScan and 816 from scanCode. They are handled together because each
        // result is dispatched by permission name, and the permissions and grantResults arrays are
        // walked by the same index.
        if (requestCode == 815 || requestCode == 816) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.CAMERA)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        if (settings.getContniousScan()) {
                            continiousScan();
                        } else {
                            callBarcodeScanner();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_permission), Toast.LENGTH_LONG).show();
                    }
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        if (currentScan != null) {
                            writeToLog(currentScan.getLogString(getApplicationContext(), settings.getDelimiter()));
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_permission), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (requestCode == 817) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        saveLogfile();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_permission), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Starts the camera scanner activity. Its result comes back through barcodeLauncher, which
     * passes non-null contents to scanCode. The flash setting chooses CustomScannerActivity in
     * place of the default capture activity.
     */
    private void callBarcodeScanner() {
        final ScanOptions options = new ScanOptions();
        options.setOrientationLocked(true);
        options.setBeepEnabled(settings.getBeep());
        options.setPrompt(getString(R.string.menuScan));
        if (settings.getScanviewFlash()) {
            options.setCaptureActivity(CustomScannerActivity.class);
        } else {
            options.setCaptureActivity(CaptureActivity.class);
        }
        barcodeLauncher.launch(options);
    }

    /**
     * Sets the decode callback on every call and then toggles the view: running becomes paused,
     * and paused becomes resumed. So menuScan both starts and stops continuous scanning. If pause
     * or resume throws, the flag keeps its old value.
     */
    private void continiousScan() {
        try {
            barcodeView.decodeContinuous(result -> scanCode(result.getText()));
            if (continiousScanRunning) {
                barcodeView.pause();
                continiousScanRunning = false;
            } else {
                barcodeView.resume();
                continiousScanRunning = true;
            }
        } catch (final Exception ignored) {
        }
    }

    /**
     * Every scan source ends up here. The order is: trim, filter prefix, drop repeats, check
     * program duplicates, give feedback, save, flash, write to file, record the last code, sync,
     * then refresh.
     */
    private void scanCode(String code) {
        // Null, empty or whitespace-only input is ignored before any state changes.
        if (code == null || code.trim().isEmpty()) {
            return;
        }
        code = code.trim();

        final Barcode barcode = new Barcode();

        // filterPrefix returns the code that is used for the duplicate checks and for storage. Any
        // prefix it found is left in barcode.prefix and saved separately. The toasts show the
        // unfiltered code.
        String filteredCode = barcode.filterPrefix(code);

        // Repeats of the same filtered code inside 5000 ms are dropped. Example: "A1" is accepted
        // at t=10000, so "A1" at 14000 is dropped (4000 < 5000) and "A1" at 15000 is accepted.
        // Dropped scans do not update lastScanTime, so the window always counts from the last
        // accepted scan.
        if (settings.getScanDelayForSameCode() && filteredCode.equals(lastCode) && (System.currentTimeMillis() - lastScanTime) < 5000L) {
            return;
        }

        // This check runs whenever a program id is set, whether or not getEnableProgramCheckin is
        // on. It asks the database whether the filtered code already exists for that program.
        if (settings.getProgramPreventDoubleCode() && settings.getProgram() > 0) {
            if (DataItem.codeExistsForProgram(filteredCode, settings.getProgram())) {
                Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.code_already_scanned), code), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (settings.getToast()) {
            Toast.makeText(getApplicationContext(), code, Toast.LENGTH_LONG).show();
        }
        if (settings.getVibrate()) {
            // VibrationEffect needs API 26. Older versions use the vibrate overload that takes
            // milliseconds, with the same 150 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(150);
            }
        }

        // The item is saved before the file write and the sync, so the database keeps the scan
        // even if either of those fails later.
        final DataItem item = new DataItem(filteredCode);
        if (barcode.prefix != null) {
            item.setPrefix(barcode.prefix);
        }
        if (settings.getEnableProgramCheckin() && settings.getProgram() > 0) {
            item.setProgramId(settings.getProgram());
        }
        item.save();
        currentScan = item;

        mainLayout.setBackgroundColor(Color.GREEN);
        // The background turns green and is reset to white after the delay chosen by scanBarcode.
        handler.postDelayed(() -> mainLayout.setBackgroundColor(Color.WHITE), scanBarcode ? 500 : 125);

        if (settings.getWriteToFile() || settings.getWriteToFileByProgram()) {
            // When permission is missing, the request goes out with code 816 and the line is
            // written later from currentScan. When permission is present, the line is appended to
            // the per-scan file at once.
            if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 816);
            } else {
                writeToLog(item.getLogString(getApplicationContext(), settings.getDelimiter()));
            }
        }

        lastCode = filteredCode;
        lastScanTime = System.currentTimeMillis();
        scanBarcode = false;
        // A sync is started for each accepted scan. DatacollectorApp.message is set before the
        // notification is built, and the fixed notification id 1 replaces the previous
        // notification instead of adding another.
        if (settings.getSyncOnWifi()) {
            syncOnWifi();
            DatacollectorApp.message = String.format(Locale.getDefault(), getString(R.string.last_code), filteredCode);
            notificationManager.notify(1, NotificationHelper.getNotification(getApplicationContext()));
        }

        lastcodelog.setText(String.format(Locale.getDefault(), getString(R.string.last_code), lastCode));

        update();
    }

    private void loadLog() {
        // Shows the lines for the currently selected program, using the configured delimiter. The
        // trim removes the final line break.
        log.setText(DataItem.getLogLines(getApplicationContext(), settings.getDelimiter(), settings.getProgram()).trim());
    }

    /**
     * Two modes share this method. With append true, the line goes to the per-scan file (the
     * "scan_" name). With append false, the whole text is written and a snackbar offers to open
     * the file. Either is followed by a newline. The writer is opened in append mode
     * in both cases, so a second export under the same file name adds to the existing file.
     * Returns false when the directory or file cannot be created or written.
     */
    private boolean saveLog(final String line, boolean append) {
        // getLogDir can return null, and saveLog then reports failure without touching the file
        // system.
        final File logDir = getLogDir();

        if (logDir == null) {
            return false;
        }

        if (!logDir.exists()) {
            if (!logDir.mkdirs()) {
                return false;
            }
        }

        final File log = new File(logDir, getLogfileName(append));
        if (!log.exists()) {
            try {
                if (!log.createNewFile()) {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
        }

        // The FileWriter is opened with append=true and an 8 KiB buffer. Try-with-resources
        // flushes and closes the writer, so the line is on disk before the snackbar offers to open
        // the file.
        try (BufferedWriter br = new BufferedWriter(new FileWriter(log, true), 8 * 1024)) {
            br.write(line.trim());
            br.newLine();
        } catch (IOException e) {
            return false;
        }

        if (!append) {
            if (log.exists()) {

                // The open action shares the file through the FileProvider authority with a read
                // grant. queryIntentActivities checks that a viewer exists before startActivity
                // runs, and a toast is shown instead when none does.
                showSnackbar(getString(R.string.exportFileDone) + ":\n " + log.getAbsolutePath(), getString(R.string.open), v -> {
                    Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "de.ixralio.checkin.datacollector.provider", log);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(fileUri, "text/plain");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    final PackageManager pm = getPackageManager();
                    final List<ResolveInfo> infos = pm.queryIntentActivities(i, 0);
                    if (!infos.isEmpty()) {
                        startActivity(i);
                    } else {
                        Toast.makeText(getApplicationContext(), "No app installed", Toast.LENGTH_LONG).show();
                    }
                });

                // Rebuilds the menu so that the send-log item, which depends on this file
                // existing, can appear.
                invalidateOptionsMenu();
            }
        }

        return true;
    }

    private void saveLogfile() {
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Exports all log lines for the current program as one block, in non-append mode, so
            // the snackbar is shown on success.
            if (!saveLog(DataItem.getLogLines(getApplicationContext(), settings.getDelimiter(), settings.getProgram()), false)) {
                showSnackbar(R.string.exportFileError);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 817);
        }
    }

    private String getLogfileName(boolean detailed) {
        // The device part is the second half of the device id. For example, "abcdef12" gives
        // "ef12", and a 15-character id gives its last 8 characters because 15/2 is 7.
        final String device = DatacollectorApp.getDeviceId(getApplicationContext()).substring(DatacollectorApp.getDeviceId(getApplicationContext()).length() / 2);
        final Date now = new Date(System.currentTimeMillis());
        // Locale.ENGLISH keeps the yyyy-MM-dd digits ASCII whatever the device locale is, giving
        // names such as "scan_<yyyy-MM-dd>_ef12.txt".
        final String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(now);
        String name = (detailed ? "scan_" : "") + date + "_" + device + ".txt";
        // The program name replaces the whole name, dropping both the date and the "scan_" prefix.
        // Per-scan lines and full exports then share one file, such as "<shortName>_ef12.txt".
        if (settings.getWriteToFileByProgram() && settings.getProgram() > 0) {
            final Program program = Program.getProgramById(settings.getProgram());
            if (program != null) {
                name = program.getShortName() + "_" + device + ".txt";
            }
        }
        return name;
    }

    private void writeToLog(String text) {
        saveLog(text, true);
    }

    private void updateSubtitle() {
        // If the count query throws, the subtitle still shows 0 instead of failing.
        long count = 0;
        try {
            if (settings.getProgram() > 0) {
                count = DataItem.count(DataItem.class, "program_id = ?", new String[]{String.valueOf(settings.getProgram())});
            } else {
                count = DataItem.count(DataItem.class);
            }
        } catch (Throwable ignored) {
        }
        if (getSupportActionBar() != null) {
            // The action bar can be absent, so the subtitle is set only when one exists.
            getSupportActionBar().setSubtitle(String.format(getString(R.string.num_records), count));
        }
    }

    /**
     * Offers today's export file by mail through a chooser. Nothing happens if the log directory
     * is null or the file is missing.
     */
    private void sendLog() {
        final File logDir = getLogDir();

        if (logDir == null) {
            return;
        }

        final File log = new File(logDir, getLogfileName(false));

        if (log.exists()) {
            final Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
            i.putExtra(Intent.EXTRA_SUBJECT, getLogfileName(false));
            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(log));
            startActivity(Intent.createChooser(i, getText(R.string.menuSendLog)));
        }
    }

    /**
     * Mails the database backup file in the background. The WeakReference lets a closed activity
     * be collected, and doInBackground returns null in that case, which onPostExecute treats as
     * nothing to do.
     */
    private static class SendDBMailAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ScanActivity> activityReference;

        SendDBMailAsyncTask(ScanActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        protected Boolean doInBackground(final Void... params) {
            final ScanActivity activity = activityReference.get();
            if (activity == null) {
                return null;
            }

            final File backupFile = DatabaseHelper.getBackupFile();
            final String title = activity.getString(R.string.app_name);
            String subject;

            // The device id is appended to the subject only when it is non-null, and it is also
            // passed on to Mail.
            if (DatacollectorApp.getDeviceId(activity) != null) {
                subject = title + ": " + DatacollectorApp.getDeviceId(activity);
            } else {
                subject = title;
            }

            return new Mail(activity).sendMail(subject, "", backupFile, DatacollectorApp.getDeviceId(activity));
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (result == null) {
                return;
            }
            final ScanActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            if (result) {
                showDialog(activity, activity.getString(R.string.test_email_success), () -> {
                });
            } else {
                showDialog(activity, activity.getString(R.string.test_email_error), () -> {
                });
            }
        }

    }

    private void sendDBMail() {
        new SendDBMailAsyncTask(this).execute();
    }

    /**
     * Mails the export file for today. If that file does not exist, it uses the per-scan file name
     * instead and passes that File to Mail even if it is missing too. The subject gets the program
     * short name when the stored id resolves to a program.
     */
    private static class SendMailAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ScanActivity> activityReference;

        SendMailAsyncTask(ScanActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        protected Boolean doInBackground(final Void... params) {
            final ScanActivity activity = activityReference.get();
            if (activity == null) {
                return null;
            }

            final File logDir = activity.getLogDir();
            if (logDir == null) {
                return false;
            }

            File log = new File(logDir, activity.getLogfileName(false));
            // fall back to the per-scan log file
            if (!log.exists()) {
                log = new File(logDir, activity.getLogfileName(true));
            }

            String subject = activity.getString(R.string.app_name);
            final Program program = Program.getProgramById(activity.settings.getProgram());
            if (program != null) {
                subject += ": " + program.getShortName();
            }
            return new Mail(activity).sendMail(subject, "", log, DatacollectorApp.getDeviceId(activity));
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (result == null) {
                return;
            }
            final ScanActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            // update() runs after both success and failure, so the log and menu are refreshed
            // before the result dialog is shown.
            if (result) {
                activity.update();
                showDialog(activity, activity.getString(R.string.test_email_success), () -> {
                });
            } else {
                activity.update();
                showDialog(activity, activity.getString(R.string.test_email_error), () -> {
                });
            }
        }

    }

    private void sendMail() {
        new SendMailAsyncTask(this).execute();
    }

    /**
     * Sends the log lines as the mail body instead of an attachment. The attachment argument is
     * null and the log text comes from DataItem.getLogLines(activity).
     */
    private static class SendMail2AsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ScanActivity> activityReference;

        SendMail2AsyncTask(ScanActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        protected Boolean doInBackground(final Void... params) {
            final ScanActivity activity = activityReference.get();
            if (activity == null) {
                return null;
            }

            String subject = activity.getString(R.string.app_name);
            final Program program = Program.getProgramById(activity.settings.getProgram());
            if (program != null) {
                subject += ": " + program.getShortName();
            }
            return new Mail(activity).sendMail(subject, DataItem.getLogLines(activity), null, DatacollectorApp.getDeviceId(activity));
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (result == null) {
                return;
            }
            final ScanActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            if (result) {
                activity.update();
                showDialog(activity, activity.getString(R.string.test_email_success), () -> {
                });
            } else {
                activity.update();
                showDialog(activity, activity.getString(R.string.test_email_error), () -> {
                });
            }
        }

    }

    private void sendMail2() {
        new SendMail2AsyncTask(this).execute();
    }

    /**
     * Runs SyncHelper.sync off the main thread and refreshes the view only when the sync reports
     * success.
     */
    private static class SyncAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ScanActivity> activityReference;

        SyncAsyncTask(ScanActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        protected Boolean doInBackground(final Void... params) {
            final ScanActivity activity = activityReference.get();
            if (activity == null) {
                return null;
            }
            final SyncHelper syncHelper = new SyncHelper(activity);
            return syncHelper.sync();
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (result == null) {
                return;
            }
            final ScanActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            if (result) {
                activity.update();
            }
        }

    }

    /**
     * Starts a sync only while the setting is on and Online.isOnline reports a connection.
     * Otherwise a scan is only stored locally.
     */
    private void syncOnWifi() {
        if (settings.getSyncOnWifi() && Online.isOnline(getApplicationContext())) {
            new SyncAsyncTask(this).execute();
        }
    }

    /**
     * Shared refresh used after scans, clears, mails, syncs and UPDATE broadcasts.
     * invalidateOptionsMenu makes onCreateOptionsMenu run its visibility checks again.
     */
    private void update() {
        loadLog();
        updateSubtitle();
        invalidateOptionsMenu();
    }

    /**
     * A non-static inner class, so onReceive can call update() on the enclosing activity instance.
     */
    protected class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            update();
        }
    }

    /**
     * Opens the system document picker for any openable file, starting at the given URI. The
     * result returns to onActivityResult under request code 2.
     */
    private void openFile(Uri pickerInitialUri) {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        startActivityForResult(intent, 2);
    }

    /**
     * The dialog and toast use the activity passed in, but the enabled state it updates is this
     * instance's menuImport. A successful export enables import, because a backup now exists.
     */
    public void exportBackup(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (DatabaseHelper.exportDB(activity)) {
                    if (menuImport != null) {
                        menuImport.setEnabled(DatabaseHelper.databaseBackupExists());
                    }
                    Toast.makeText(activity, activity.getString(android.R.string.ok) + ": " + DatabaseHelper.getBackupFile().getAbsolutePath(), Toast.LENGTH_LONG).show();
                }
            } else {
                dialog.dismiss();
            }
        };

        builder.setMessage(activity.getText(R.string.exportDB) + "?").setTitle(R.string.app_name)
                .setPositiveButton(activity.getText(android.R.string.yes), dialogClickListener)
                .setNegativeButton(activity.getText(android.R.string.no), dialogClickListener).show();
    }

    /**
     * Asks for confirmation, then restores through DatabaseHelper.importDB. A toast is shown only
     * when the import reports success.
     */
    private void importBackup() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (DatabaseHelper.importDB(this)) {
                    Toast.makeText(getApplicationContext(), getString(android.R.string.ok), Toast.LENGTH_LONG).show();
                }
            } else {
                dialog.dismiss();
            }
        };

        builder.setMessage(getText(R.string.importDB) + "?").setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), dialogClickListener)
                .setNegativeButton(getText(android.R.string.no), dialogClickListener).show();
    }

    /**
     * Shares the backup through a chooser with a temporary read grant. getUriForFile throws when
     * the file lies outside the provider's configured paths, and this catch block logs that and
     * any other exception.
     */
    private void share() {
        if (!DatabaseHelper.databaseBackupExists()) {
            return;
        }
        try {
            final File backupFile = DatabaseHelper.getBackupFile();
            final Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "de.ixralio.checkin.datacollector.provider", backupFile);
            if (fileUri != null) {
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, "datacollector.backup.db");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(fileUri, getContentResolver().getType(fileUri));
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                startActivity(Intent.createChooser(intent, getString(R.string.sendDB)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Zebra

    private EMDKManager emdkManager = null;
    private BarcodeManager barcodeManager = null;
    private Scanner scanner = null;

    /**
     * The EMDK manager arrives asynchronously in onOpened, which then sets up the barcode manager
     * and scanner. The returned status only shows whether the request was accepted.
     */
    private void initZebra() {
        EMDKResults results = EMDKManager.getEMDKManager(getApplicationContext(), new EMDKManager.EMDKListener() {
            @Override
            public void onOpened(EMDKManager emdkManager) {
                ScanActivity.this.emdkManager = emdkManager;
                initBarcodeManager();
                initScanner();
            }

            @Override
            public void onClosed() {
                // onClosed has no parameter, so emdkManager here is the activity field. It is
                // released and cleared so that the next resume requests a new one.
                if (emdkManager != null) {
                    emdkManager.release();
                    emdkManager = null;
                }
                updateStatus(getString(R.string.zebra_emdk_closed_unexpectedly));
            }
        });
        if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
            updateStatus(getString(R.string.zebra_emdk_object_request_failed));
        } else {
            updateStatus(getString(R.string.zebra_emdk_initialization_is_in_progress));
        }
    }

    /**
     * Called on every IDLE state before read(). It turns on haptic feedback for decodes only where
     * the scanner supports the parameter.
     */
    private void setConfig() {
        if (scanner != null) {
            try {
                // Get scanner config
                ScannerConfig config = scanner.getConfig();

                // Set decode haptic feedback to true if supported
                if (config.isParamSupported("config.scanParams.decodeHapticFeedback")) {
                    config.scanParams.decodeHapticFeedback = true;
                }

                // Set the new config
                scanner.setConfig(config);
            } catch (ScannerException e) {
                updateStatus("Set config: " + e.getMessage());
            }
        }
    }

    /**
     * Without the barcode feature, the status shows the reason and the activity finishes.
     */
    private void initBarcodeManager(){
        barcodeManager = (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
        if (barcodeManager == null) {
            updateStatus(getString(R.string.zebra_barcode_scanning_not_supported));
            finish();
        }
    }

    /**
     * Creates the scanner only when none exists, so repeated calls keep a single scanner with one
     * pair of listeners. The data listener sends codes to scanCode, and the status listener
     * re-arms reading.
     */
    private void initScanner() {
        if (scanner == null) {
            scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
            if (scanner != null) {
                scanner.addDataListener(scanDataCollection -> {
                    if (scanDataCollection != null) {
                        if (scanDataCollection.getResult() == ScannerResults.SUCCESS) {
                            // Each entry in one decoded collection becomes its own scanCode call,
                            // so each entry is filtered and saved on its own.
                            for (ScanDataCollection.ScanData data : scanDataCollection.getScanData()) {
                                final String decodedData = data.getData();
                                Log.e(Config.LOG_TAG, decodedData);
                                // scanCode touches views, so each code is posted to the UI thread.
                                runOnUiThread(() -> scanCode(decodedData));
                            }
                        }
                    }
                });

                scanner.addStatusListener(statusData -> {
                    StatusData.ScannerStates state = statusData.getState();

                    String statusStr = "";

                    switch (state) {
                        case IDLE:
                            statusStr = statusData.getFriendlyName() + getString(R.string.zebra_is_enabled_and_idle);
                            setConfig();
                            try {
                                // Each IDLE state submits a new read, so the scanner is armed
                                // again after every decode or cancelled read.
                                scanner.read();
                            } catch (ScannerException e) {
                                updateStatus("Read: " + e.getMessage());
                            }
                            break;
                        case WAITING:
                            statusStr = getString(R.string.zebra_is_waiting_for_trigger_press);
                            break;
                        case SCANNING:
                            statusStr = getString(R.string.zebra_scanning);
                            break;
                        case ERROR:
                            statusStr = getString(R.string.zebra_error_has_occurred);
                            break;
                        default:
                            break;
                    }
                    updateStatus(statusStr);
                });

                // A HARD trigger means reads start from the physical trigger button, not from
                // software calls.
                scanner.triggerType = Scanner.TriggerType.HARD;
                try {
                    scanner.enable();
                } catch (ScannerException e) {
                    updateStatus("Init scanner: " + e.getMessage());
                    e.printStackTrace();
                    try {
                        // When enable fails, the scanner and manager are torn down and initZebra
                        // asks for a new manager, so onOpened runs the whole setup again.
                        deInitScanner();
                        if (scanner != null) {
                            scanner.release();
                        }
                        if (emdkManager != null) {
                            emdkManager.release();
                            emdkManager = null;
                        }
                    } catch (Exception e2 ) {
                        e2.printStackTrace();
                    }
                    initZebra();
                }
            } else  {
                updateStatus(getString(R.string.zebra_failed_to_initialize));
            }
        }
    }

    /**
     * Releases the scanner and sets it to null, even if release throws, so that initScanner
     * creates a new one next time. Release errors go to the status line.
     */
    private void deInitScanner() {
        if (scanner != null)  {
            try{
                scanner.release();
            } catch (Exception e) {
                updateStatus(e.getMessage());
            }
            scanner = null;
        }
    }

    /**
     * Can be called from any thread, because both the log entry and the view update are posted to
     * the UI thread.
     */
    private void updateStatus(String status) {
        runOnUiThread(() -> {
            Log.e(Config.LOG_TAG, status);
            scannerStatus.setText(status);
        });
    }

    /**
     * Compares substrings of Build.MANUFACTURER. onResume and onPause both use it to decide
     * whether to set up or release the EMDK scanner.
     */
    public static boolean isZebra() {
        return Build.MANUFACTURER.contains("Zebra Technologies") || Build.MANUFACTURER.contains("Motorola Solutions");
    }

    // Urovo

    public static boolean isUrovo() {
        return Build.MANUFACTURER.contains("Urovo");
    }

    /**
     * Builds the receiver that turns decode broadcasts into scanCode calls, then creates the
     * ScanManager and makes sure the scanner is open.
     */
    private void initUrovo() {
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                LogE("Action: " + action);
                byte[] barcode = intent.getByteArrayExtra(DECODE_DATA_TAG);
                int barcodelen = intent.getIntExtra(BARCODE_LENGTH_TAG, 0);
                byte barcodeType = intent.getByteExtra(BARCODE_TYPE_TAG, (byte) 0);
                String barcodeStr = intent.getStringExtra(BARCODE_STRING_TAG);
                LogE("barcode type:" + barcodeType);

                // A broadcast without the byte extra, such as the image-capture action, is
                // ignored.
                if (barcode == null) {
                    return;
                }
                // A length below 0 or beyond the array is replaced with the full array length. For
                // example, a reported 20 with 12 bytes gives 12.
                if (barcodelen < 0 || barcodelen > barcode.length) {
                    barcodelen = barcode.length;
                }

                // The bytes are decoded with the platform default charset, and only the first
                // barcodelen bytes are used.
                String data = new String(barcode, 0, barcodelen);
                scanCode(data);

                String msg =" length："+barcodelen + "\n" +"barcode："+data +"\n"+"bytesToHexString："+bytesToHexString(barcode)+"\n"+"barcodeStr:"+barcodeStr;
                LogE(msg);
            }
        };

        scanManager = new ScanManager();
        initScan();
    }

    private void initScan(){
        boolean isScaning = scanManager.getScannerState();
        scanManager.switchOutputMode(0);

        // If the scanner is off, open it.
        if (!isScaning) {
            boolean result = scanManager.openScanner();
            if(!result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Scanner cannot be turned on!");
                builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Returns lower-case hex with two digits per byte. For example, {0x0A, (byte) 0xFF} gives
     * "0aff", while a null or empty array gives null.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length == 0) {
            return null;
        }

        for (byte b : src) {
            // Masking with 0xFF stops sign extension. Byte -1 becomes 255 and "ff" instead of
            // "ffffffff".
            int v = b & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    private void LogE(String errormsg){
        Log.e(Config.LOG_TAG,errormsg);
    }

    /**
     * True registers mReceiver for the decode action plus ACTION_CAPTURE_IMAGE, and false stops
     * decoding and unregisters it. Both branches need scanManager, so neither does anything before
     * initUrovo has run.
     */
    private void registerReceiver(boolean isRegister) {
        if (isRegister && scanManager != null) {
            IntentFilter filter = new IntentFilter();
            int[] idbuf = new int[] { 200000, 200002 };
            String[] value_buf = scanManager.getParameterString(idbuf);
            // The first string returned for these parameter ids becomes the decode action when it
            // is non-null and non-empty. Otherwise ACTION_DECODE is used.
            if(value_buf != null && value_buf[0] != null && !value_buf[0].equals("")) {
                filter.addAction(value_buf[0]);
            } else {
                filter.addAction(ACTION_DECODE);
            }

            filter.addAction(ACTION_CAPTURE_IMAGE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mReceiver, filter);
            }
        } else {
            if(scanManager != null) {
                // Decoding is stopped before the receiver is removed. This is paired with the
                // registration made in onResume.
                scanManager.stopDecode();
                unregisterReceiver(mReceiver);
            }
        }
    }

}
