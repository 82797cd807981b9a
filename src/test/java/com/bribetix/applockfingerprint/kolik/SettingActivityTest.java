/*
 * Drives SettingActivity under Robolectric and checks that each row click writes AppPreferences.
 * For lock mode, vibration and stealth, it also checks that the click sends a local broadcast,
 * which the listener collects into received. Before each test the FingerprintAuthHelper singleton
 * is cleared and a receiver is registered for the three actions, and after each test the singleton
 * is cleared again. LocalBroadcastManager delivers through the main looper, so tests idle it
 * before counting broadcasts. Dialog rows are picked through the latest AlertDialog's list, and
 * switch state is read from the SwitchCompat views.
 */
package com.bribetix.applockfingerprint.kolik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.fingerprint.FingerprintAuthHelper;
import com.bribetix.applockfingerprint.kolik.receiver.AdminReceiver;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread by the receiver registered in listen; JUnit makes a new instance
     * per test, so indices 0 and 1 are always the first and second broadcasts of the current test.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        // Runs the @After reset up front too, so each test starts with no cached
        // FingerprintAuthHelper, whatever ran earlier in the same process.
        resetFingerprintHelper();
        IntentFilter filter = new IntentFilter("intent_switch_lock_mode");
        filter.addAction("intent_vibrate_enabled");
        filter.addAction("intent_In_Stealth_Mode");
        // LocalBroadcastManager queues sendBroadcast and runs receivers from a main-looper
        // handler, so received stays empty until a test idles the main looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The helper is a singleton holding an earlier test's context and result. */
    @After
    public void resetFingerprintHelper() throws Exception {
        // Reflection ties this to a field named exactly instance; if it were renamed,
        // getDeclaredField would throw NoSuchFieldException and every test here would fail in
        // setup.
        Field instance = FingerprintAuthHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so set takes null as its target object.
        instance.set(null, null);
    }

    /**
     * Clicks row position of whichever AlertDialog was shown last; getView builds a row view
     * because performItemClick needs one, and the position doubles as the item id.
     */
    private static void chooseInDialog(int position) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    /**
     * Throws ClassCastException if the id does not name a SwitchCompat.
     */
    private static boolean checked(SettingActivity activity, int id) {
        return ((SwitchCompat) activity.findViewById(id)).isChecked();
    }

    @Test
    public void relockAfterADelayAndVibrateAreStoredAndSent() {
        // setupActivity runs create, start and resume, so the rows are laid out and clickable.
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        activity.findViewById(R.id.ll_relock).performClick();
        // The first pick sets lock mode 2; the second call again takes row 2 of the latest dialog,
        // and the asserts below expect that to give a 5-minute delay, 300000 ms.
        chooseInDialog(2);
        chooseInDialog(2);
        activity.findViewById(R.id.ll_vibrate).performClick();
        // Flushes the queued local broadcasts into received.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, AppPreferences.getLockMode(app));
        assertEquals(5 * 60 * 1000L, AppPreferences.getLockDelay(app));
        assertTrue(AppPreferences.isVibrate(app));
        assertEquals("After 5 minutes", ((TextView) activity.findViewById(R.id.tv_relock)).getText().toString());
        // Exactly two broadcasts: one switch_lock_mode carrying both the mode and the delay, then
        // one vibrate, so the mode pick sends nothing on its own before the delay is chosen.
        assertEquals(2, received.size());
        assertEquals(2, received.get(0).getIntExtra("intent_switch_lock_mode_key", -1));
        assertEquals(5 * 60 * 1000L, received.get(0).getLongExtra("intent_delay_lock_time_key", -1));
        assertEquals("intent_vibrate_enabled", received.get(1).getAction());
        assertTrue(received.get(1).getBooleanExtra("VibrateEnabled", false));
    }

    @Test
    public void eachSwitchShowsFlipsAndStoresItsSetting() {
        // Presets that differ from the fresh defaults, so the shown array can tell stored values
        // from defaults; lock mode 2 with no stored delay reads as After 1 minute.
        AppPreferences.setInStealthMode(app, true);
        AppPreferences.setLockInstallApp(app, false);
        AppPreferences.setLockscreenEnabled(app, true);
        AppPreferences.setLockMode(app, 2);
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        assertEquals("After 1 minute", ((TextView) activity.findViewById(R.id.tv_relock)).getText().toString());
        int[] switches = {R.id.sc_stealth, R.id.sc_random_keyboard, R.id.sc_lock_new_apps,
                R.id.sc_lockscreen, R.id.sc_lockscreen_password};
        // Expected starting states in the order of switches: the two presets stored as true read
        // true, and the rest read false.
        boolean[] shown = {true, false, false, true, false};
        for (int i = 0; i < switches.length; i++) {
            assertEquals(shown[i], checked(activity, switches[i]));
            ((View) activity.findViewById(switches[i]).getParent()).performClick();
            assertEquals(!shown[i], checked(activity, switches[i]));
        }
        activity.findViewById(R.id.ll_relock).performClick();
        // A single pick of row 1 is enough here; the second broadcast below already carries mode
        // 1.
        chooseInDialog(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppPreferences.isInStealthMode(app));
        assertTrue(AppPreferences.isRandomKeyboard(app));
        assertTrue(AppPreferences.isLockInstallApp(app));
        assertFalse(AppPreferences.isLockscreenEnabled(app));
        assertTrue(AppPreferences.isLockscreenPassword(app));
        assertEquals(1, AppPreferences.getLockMode(app));
        // Two broadcasts: first the stealth switch's, with InStealthMode false, then the lock
        // mode; the other four switches send none of the listened actions.
        assertEquals(2, received.size());
        assertFalse(received.get(0).getBooleanExtra("InStealthMode", true));
        assertEquals(1, received.get(1).getIntExtra("intent_switch_lock_mode_key", -1));
    }

    @Test
    public void fingerprintRowShownOnlyWithUsableHardware() {
        // Builds the singleton while the device still reports no fingerprint feature, so the first
        // activity hides the row.
        FingerprintAuthHelper.getInstance(app).isAvailable();
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_fingerprint).getVisibility());

        // Sets every condition the helper checks: feature, detected hardware, one enrolled finger,
        // secure keyguard and the permission; the assertTrue confirms the helper agrees before a
        // new activity is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        assertTrue(FingerprintAuthHelper.getInstance(app).isAvailable());
        // A second activity is built so the row's visibility is decided again under the new
        // conditions.
        activity = Robolectric.setupActivity(SettingActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_fingerprint).getVisibility());
        activity.findViewById(R.id.ll_fingerprint).performClick();
        // The click alone leaves fingerprint unlock off in the preferences.
        assertFalse(AppPreferences.isFingerprintEnabled(app));
    }

    @Test
    public void passwordAndUninstallProtectionRowsOpenTheirScreens() {
        // Mode 0 is expected back as the intent_mode extra of the change-password request.
        AppPreferences.setLockModePinPattern(app, 0);
        // buildActivity keeps the controller so the same activity can later be paused and resumed.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();
        activity.findViewById(R.id.ll_change_password).performClick();
        // getNextStartedActivity consumes the queued intent, so the later calls see only what is
        // started afterwards.
        Intent change = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        assertEquals(0, change.getIntExtra("intent_mode", -1));
        assertFalse(change.getBooleanExtra("intent_setUp", true));

        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        activity.findViewById(R.id.ll_uninstall).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        // Without an active admin, the row asks the system to add AdminReceiver and leaves the
        // switch off until admin is granted.
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertFalse(checked(activity, R.id.sc_uninstall));

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Grants admin behind the activity's back; the switch only shows it after pause and
        // resume, so the state is read again on resume.
        shadowOf(dpm).setActiveAdmin(admin);
        controller.pause().resume();
        assertTrue(checked(activity, R.id.sc_uninstall));
        activity.findViewById(R.id.ll_uninstall).performClick();
        // With admin active, the row click removes it directly, unchecks the switch and starts no
        // activity.
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(checked(activity, R.id.sc_uninstall));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
