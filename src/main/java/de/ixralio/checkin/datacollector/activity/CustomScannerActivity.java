/*
 * Barcode capture screen whose button switches the camera torch. onCreate wires the scanner view's
 * torch callbacks to this activity. It then hands the view to a CaptureManager that reads the
 * launching intent and starts decoding. Each lifecycle method forwards its event to that manager.
 * The torchOn flag and the button label change only in the torch callbacks, so the button toggles
 * from the state the view last reported, including a torch switched on by the always-on setting.
 */
package de.ixralio.checkin.datacollector.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import de.ixralio.checkin.datacollector.R;
import de.ixralio.checkin.datacollector.util.Settings;

/**
 * Capture screen with a flashlight button, chosen when the flash setting is on. The library's
 * CaptureManager decodes and returns the result to the caller as CaptureActivity does.
 */
public class CustomScannerActivity extends Activity implements DecoratedBarcodeView.TorchListener {
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    private Button switchFlashlightButton;
    /**
     * Mirrors the torch state; false until the view reports the torch on.
     */
    private boolean torchOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner);

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        barcodeScannerView.setTorchListener(this);

        switchFlashlightButton = findViewById(R.id.switch_flashlight);
        switchFlashlightButton.setOnClickListener(v -> {
            if (torchOn) {
                barcodeScannerView.setTorchOff();
            } else {
                barcodeScannerView.setTorchOn();
            }
        });

        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        // Done after decoding has started; turning the torch on fires onTorchOn, which sets the
        // flag and the label just as a tap would.
        if (new Settings(getApplicationContext()).getScanviewFlashAlwaysOn()) {
            barcodeScannerView.setTorchOn();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; only keys it does not consume go on to the default
        // handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTorchOn() {
        torchOn = true;
        switchFlashlightButton.setText(R.string.turn_off_flashlight);
    }

    @Override
    public void onTorchOff() {
        torchOn = false;
        switchFlashlightButton.setText(R.string.turn_on_flashlight);
    }
}
