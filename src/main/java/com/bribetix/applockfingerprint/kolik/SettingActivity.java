/*
 * Shows and edits the lock settings. initViews reads each stored value into its row and makes
 * every row clickable, and onClick routes a tap by view id to a toggle, a dialog or another
 * screen. Switch rows toggle first and then store isChecked, so the stored value follows the
 * visible state. A relock change goes through one or two dialogs that end in switchLockMode, which
 * stores the mode, broadcasts it and redraws the summary through showRelockMode. onResume
 * refreshes the two rows whose values are changed elsewhere.
 */
package com.bribetix.applockfingerprint.kolik;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.fingerprint.FingerprintAuthHelper;
import com.bribetix.applockfingerprint.kolik.receiver.AdminReceiver;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;

/**
 * Settings. Each row shows its stored value; a tap changes it, stores it and, where LockService
 * keeps its own copy, tells it through a local broadcast.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Relock delays offered for lock mode 2, in the order of R.array.setting_relock_delays.
     */
    private static final long[] DELAYS = {30 * 1000L, 60 * 1000L, 5 * 60 * 1000L, 10 * 60 * 1000L};

    /**
     * Summary of the relock mode, rebuilt by showRelockMode from the stored mode and delay rather
     * than from a dialog choice.
     */
    private TextView relockText;
    /**
     * Shows PIN or pattern, set in onResume from the stored lock mode.
     */
    private TextView passwordTypeText;
    private SwitchCompat vibrateSwitch;
    private SwitchCompat stealthSwitch;
    private SwitchCompat randomKeyboardSwitch;
    private SwitchCompat fingerprintSwitch;
    private SwitchCompat lockNewAppsSwitch;
    private SwitchCompat lockscreenSwitch;
    private SwitchCompat lockscreenPasswordSwitch;
    /**
     * Mirrors whether device admin is active rather than a stored preference; onResume and the
     * uninstall row set it.
     */
    private SwitchCompat uninstallSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_setting);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText(R.string.setting_title);

        relockText = (TextView) findViewById(R.id.tv_relock);
        passwordTypeText = (TextView) findViewById(R.id.tv_password_type);
        vibrateSwitch = (SwitchCompat) findViewById(R.id.sc_vibrate);
        stealthSwitch = (SwitchCompat) findViewById(R.id.sc_stealth);
        randomKeyboardSwitch = (SwitchCompat) findViewById(R.id.sc_random_keyboard);
        fingerprintSwitch = (SwitchCompat) findViewById(R.id.sc_fingerprint);
        lockNewAppsSwitch = (SwitchCompat) findViewById(R.id.sc_lock_new_apps);
        lockscreenSwitch = (SwitchCompat) findViewById(R.id.sc_lockscreen);
        lockscreenPasswordSwitch = (SwitchCompat) findViewById(R.id.sc_lockscreen_password);
        uninstallSwitch = (SwitchCompat) findViewById(R.id.sc_uninstall);

        showRelockMode();
        vibrateSwitch.setChecked(AppPreferences.isVibrate(this));
        stealthSwitch.setChecked(AppPreferences.isInStealthMode(this));
        randomKeyboardSwitch.setChecked(AppPreferences.isRandomKeyboard(this));
        fingerprintSwitch.setChecked(AppPreferences.isFingerprintEnabled(this));
        lockNewAppsSwitch.setChecked(AppPreferences.isLockInstallApp(this));
        lockscreenSwitch.setChecked(AppPreferences.isLockscreenEnabled(this));
        lockscreenPasswordSwitch.setChecked(AppPreferences.isLockscreenPassword(this));

        // Fingerprint unlock runs only where the helper found usable hardware, so the row is
        // hidden elsewhere.
        if (!FingerprintAuthHelper.getInstance(this).isEnabled()) {
            findViewById(R.id.ll_fingerprint).setVisibility(View.GONE);
        }

        // A row missing from this list gets no listener, and a row id must also have a case in
        // onClick to respond. The fingerprint row is listed even when it is gone, which has no
        // effect because a gone row receives no taps.
        int[] rows = {R.id.ll_relock, R.id.ll_vibrate, R.id.ll_stealth, R.id.ll_random_keyboard,
                R.id.ll_fingerprint, R.id.ll_lock_new_apps, R.id.ll_lockscreen,
                R.id.ll_lockscreen_password, R.id.ll_change_password, R.id.ll_uninstall};
        for (int row : rows) {
            findViewById(row).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Device admin and the password type are changed on other screens.
        uninstallSwitch.setChecked(AdminReceiver.isAdminActive(this));
        // Only mode 0 is shown as PIN; any other stored value is shown as pattern.
        passwordTypeText.setText(AppPreferences.getLockModePinPattern(this) == 0
                ? R.string.setting_password_pin : R.string.setting_password_pattern);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each case matches a row id registered in initViews; an id without a case does nothing.
        switch (v.getId()) {
            case R.id.ll_relock:
                showRelockDialog();
                break;
            case R.id.ll_vibrate:
                // toggle runs first so that isChecked gives the new value, which is then both
                // stored and broadcast.
                vibrateSwitch.toggle();
                AppPreferences.setVibrate(this, vibrateSwitch.isChecked());
                // Only vibrate and stealth are broadcast; the random keyboard, fingerprint,
                // new-app and lockscreen rows below are only stored.
                intent = new Intent("intent_vibrate_enabled");
                intent.putExtra("VibrateEnabled", vibrateSwitch.isChecked());
                sendLocalBroadcast(intent);
                break;
            case R.id.ll_stealth:
                stealthSwitch.toggle();
                AppPreferences.setInStealthMode(this, stealthSwitch.isChecked());
                intent = new Intent("intent_In_Stealth_Mode");
                intent.putExtra("InStealthMode", stealthSwitch.isChecked());
                sendLocalBroadcast(intent);
                break;
            case R.id.ll_random_keyboard:
                randomKeyboardSwitch.toggle();
                AppPreferences.setRandomKeyboard(this, randomKeyboardSwitch.isChecked());
                break;
            case R.id.ll_fingerprint:
                fingerprintSwitch.toggle();
                AppPreferences.setFingerprintEnabled(this, fingerprintSwitch.isChecked());
                break;
            case R.id.ll_lock_new_apps:
                lockNewAppsSwitch.toggle();
                AppPreferences.setLockInstallApp(this, lockNewAppsSwitch.isChecked());
                break;
            case R.id.ll_lockscreen:
                lockscreenSwitch.toggle();
                AppPreferences.setLockscreenEnabled(this, lockscreenSwitch.isChecked());
                break;
            case R.id.ll_lockscreen_password:
                lockscreenPasswordSwitch.toggle();
                AppPreferences.setLockscreenPassword(this, lockscreenPasswordSwitch.isChecked());
                break;
            case R.id.ll_change_password:
                intent = new Intent(this, ChangePasswordActivity.class);
                // The change screen opens in the current PIN or pattern mode, with intent_setUp
                // false. The theme flow in ThemesTest passes true when no password of that kind
                // exists.
                intent.putExtra("intent_mode", AppPreferences.getLockModePinPattern(this));
                intent.putExtra("intent_setUp", false);
                startActivity(intent);
                break;
            case R.id.ll_uninstall:
                // Turning it on waits for the system screen; onResume shows the outcome.
                if (AdminReceiver.isAdminActive(this)) {
                    // Removing admin takes effect here, so the switch is cleared at once without
                    // waiting for onResume.
                    AdminReceiver.removeAdmin(this);
                    uninstallSwitch.setChecked(false);
                } else {
                    AdminReceiver.requestAdmin(this);
                }
                break;
        }
    }

    private void showRelockDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.setting_relock)
                .setSingleChoiceItems(R.array.setting_relock_modes, AppPreferences.getLockMode(this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is dismissed first so the delay dialog does not open
                                // on top of it.
                                dialog.dismiss();
                                // Mode 2 is stored once a delay is chosen.
                                if (which == 2) {
                                    showDelayDialog();
                                } else {
                                    // Modes other than 2 pass a delay of 0, which switchLockMode
                                    // neither stores nor sends.
                                    switchLockMode(which, 0);
                                }
                            }
                        })
                .show();
    }

    private void showDelayDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.setting_relock_delay)
                .setSingleChoiceItems(R.array.setting_relock_delays, delayIndex(AppPreferences.getLockDelay(this)),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // which indexes DELAYS directly. For example, the third item gives
                                // 5 * 60 * 1000 = 300000 ms, so DELAYS and the array must have the
                                // same length and order.
                                switchLockMode(2, DELAYS[which]);
                            }
                        })
                .show();
    }

    /**
     * Stores the mode (and for mode 2 the delay) and sends it to LockService, which reads the
     * delay only in mode 2.
     */
    private void switchLockMode(int mode, long delay) {
        AppPreferences.setLockMode(this, mode);
        Intent intent = new Intent("intent_switch_lock_mode");
        intent.putExtra("intent_switch_lock_mode_key", mode);
        if (mode == 2) {
            AppPreferences.setLockDelay(this, delay);
            intent.putExtra("intent_delay_lock_time_key", delay);
        }
        sendLocalBroadcast(intent);
        // Redraws the summary from the values just stored.
        showRelockMode();
    }

    private void showRelockMode() {
        int mode = AppPreferences.getLockMode(this);
        if (mode == 2) {
            // For example, mode 2 with 600000 stored picks the fourth delay label and fills it
            // into setting_relock_after.
            String delay = getResources().getStringArray(R.array.setting_relock_delays)[delayIndex(AppPreferences.getLockDelay(this))];
            relockText.setText(getString(R.string.setting_relock_after, delay));
        } else {
            // The stored mode indexes the modes array directly, so it must lie within that array.
            relockText.setText(getResources().getStringArray(R.array.setting_relock_modes)[mode]);
        }
    }

    /**
     * Index of a stored delay in DELAYS; delays are only stored from DELAYS, and the default
     * (one minute) is one of them.
     */
    private int delayIndex(long delay) {
        for (int i = 0; i < DELAYS.length; i++) {
            if (DELAYS[i] == delay) {
                return i;
            }
        }
        // An unmatched value falls back to index 1, so a stored 45000 ms would show and be
        // preselected as one minute.
        return 1;
    }

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
