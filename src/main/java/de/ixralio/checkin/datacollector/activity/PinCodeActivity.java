package de.ixralio.checkin.datacollector.activity;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;

/**
 * The app's PIN screen, registered with the LockManager in the application class.
 */
public class PinCodeActivity extends AppLockActivity {
}
