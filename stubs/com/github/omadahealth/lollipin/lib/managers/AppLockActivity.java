// Stand-in for the lollipin library (com.github.omadahealth.lollipin), written for this app.
// This is NOT the real library; it only provides the small part of the API that the app uses.
package com.github.omadahealth.lollipin.lib.managers;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * PIN screen with views built in code. The intent extra "type" selects ENABLE_PINLOCK (new PIN,
 * entered twice), DISABLE_PINLOCK (current PIN, then removed) or UNLOCK_PIN (the default).
 * Tests find the views by tag: "pin_logo", "pin_prompt", "pin_input" and "pin_ok".
 */
public class AppLockActivity extends AppCompatActivity {
    public static final String TAG_LOGO = "pin_logo";
    public static final String TAG_PROMPT = "pin_prompt";
    public static final String TAG_INPUT = "pin_input";
    public static final String TAG_OK = "pin_ok";

    public static final String PROMPT_ENTER = "Enter your PIN";
    public static final String PROMPT_NEW = "Choose a 4-digit PIN";
    public static final String PROMPT_CONFIRM = "Enter the new PIN again";
    public static final String MSG_FORMAT = "The PIN must have 4 digits";
    public static final String MSG_WRONG = "Wrong PIN";
    public static final String MSG_MISMATCH = "The PINs do not match, please start again";

    private int type;
    private String firstPin;
    private TextView prompt;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);

        // The lollipin activity inflates its own layout with a dot indicator and an on-screen
        // keypad; this stub uses only a number field and an OK button, so only the tagged views
        // exist.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);

        AppLock appLock = LockManager.getInstance().getAppLock();
        if (appLock != null && appLock.getLogoId() != 0) {
            ImageView logo = new ImageView(this);
            logo.setTag(TAG_LOGO);
            logo.setImageResource(appLock.getLogoId());
            layout.addView(logo);
        }
        prompt = new TextView(this);
        prompt.setTag(TAG_PROMPT);
        prompt.setGravity(Gravity.CENTER);
        prompt.setText(type == AppLock.ENABLE_PINLOCK ? PROMPT_NEW : PROMPT_ENTER);
        layout.addView(prompt);

        input = new EditText(this);
        input.setTag(TAG_INPUT);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setGravity(Gravity.CENTER);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener((v, actionId, event) -> {
            submit();
            return true;
        });
        layout.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button ok = new Button(this);
        ok.setTag(TAG_OK);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> submit());
        layout.addView(ok);
        setContentView(layout);

        // Back on the unlock screen leaves the app instead of revealing what lies below.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(type == AppLock.UNLOCK_PIN) {
            @Override
            public void handleOnBackPressed() {
                moveTaskToBack(true);
            }
        });
    }

    private void submit() {
        String pin = input.getText().toString();
        input.setText("");
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (!pin.matches("[0-9]{4}")) {
            toast(MSG_FORMAT);
        } else if (appLock == null) {
            finish();
        } else if (type == AppLock.ENABLE_PINLOCK) {
            if (firstPin == null) {
                firstPin = pin;
                prompt.setText(PROMPT_CONFIRM);
            } else if (firstPin.equals(pin)) {
                appLock.setPasscode(pin);
                setResult(RESULT_OK);
                finish();
            } else {
                firstPin = null;
                prompt.setText(PROMPT_NEW);
                toast(MSG_MISMATCH);
            }
        } else if (!appLock.checkPasscode(pin)) {
            // In this stub a wrong PIN only shows a toast and allows another try. The lollipin
            // activity counts failed attempts and passes the count to its subclass's onPinFailure,
            // which has no counterpart here.
            toast(MSG_WRONG);
        } else {
            if (type == AppLock.DISABLE_PINLOCK) {
                appLock.removePasscode();
            } else {
                appLock.onUnlocked();
            }
            setResult(RESULT_OK);
            finish();
        }
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
