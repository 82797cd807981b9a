/*
 * Tests for LockService, the part that covers locked apps with an overlay until they are unlocked.
 * Most tests stop the polling timer and bring apps forward by sending the accessibility window
 * action to onStartCommand, then run the main looper. overlay() finds the lock cover among the
 * views added to the window manager, and enterPin taps digit keys in it by their text. The lock
 * modes, the sync and mode broadcasts, the new-app prompt and the fingerprint screen are each
 * driven through the service, and the last test lets the real poll read usage events.
 */
package com.bribetix.applockfingerprint.kolik;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.fingerprint.FakeFingerprintActivity;
import com.bribetix.applockfingerprint.kolik.fingerprint.FingerprintAuthHelper;
import com.bribetix.applockfingerprint.kolik.receiver.AppInstallReceiver;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.Md5Utils;
import com.bribetix.applockfingerprint.kolik.view.BackKeyRelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    /**
     * APP is in the locked set from setUp; OTHER starts unlocked.
     */
    private static final String APP = "com.example.mail";
    private static final String OTHER = "com.example.maps";

    private Application app;
    private LockService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The service compares against a stored MD5 hash, so the PIN is saved hashed, as the
        // set-up screens save it.
        AppPreferences.setLockPinPassword(app, Md5Utils.md5("1234"));
        AppPreferences.setLockedApps(app, new HashSet<>(Arrays.asList(APP)));
        // The PIN theme, as the set-up screen chooses it after a PIN is saved.
        ThemeManager.getInstance().switchTheme(0);
    }

    @Test
    public void lockedAppIsCoveredUntilTheRightPin() {
        // The first window action for a locked app must add the overlay with the PIN keypad
        // showing.
        startService();

        toFront(APP);
        View overlay = overlay();
        assertNotNull(overlay);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.lockPinView).getVisibility());

        enterPin(overlay, "1234");
        assertNull(overlay());
    }

    @Test
    public void wrongPinKeepsTheLockAndModeZeroLocksEveryEntry() {
        AppPreferences.setVibrate(app, true);
        startService();

        toFront(APP);
        enterPin(overlay(), "0000");
        assertNotNull(overlay());
        // A wrong PIN keeps the overlay, swaps the guide text and, with vibrate on, vibrates.
        assertEquals(app.getString(R.string.wrong_pincode), ((TextView) overlay().findViewById(R.id.tv_guide)).getText().toString());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        enterPin(overlay(), "1234");
        assertNull(overlay());
        toFront(OTHER);
        toFront(APP);
        assertNotNull(overlay());
    }

    @Test
    public void modeOneKeepsAnUnlockedAppOpenUntilScreenOff() {
        // Mode 1 keeps an unlocked app open while other apps come and go, until the screen-off
        // broadcast.
        AppPreferences.setLockMode(app, 1);
        startService();

        toFront(APP);
        enterPin(overlay(), "1234");
        toFront(OTHER);
        toFront(APP);
        assertNull(overlay());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        toFront(APP);
        assertNotNull(overlay());
    }

    @Test
    public void modeTwoLocksAgainOnlyAfterTheDelay() throws Exception {
        startService();
        // Mode and delay come over the local broadcast bus; 2000 ms is the relock delay.
        Intent mode = new Intent("intent_switch_lock_mode");
        mode.putExtra("intent_switch_lock_mode_key", 2);
        mode.putExtra("intent_delay_lock_time_key", 2000L);
        LocalBroadcastManager.getInstance(app).sendBroadcast(mode);
        idle();

        toFront(APP);
        enterPin(overlay(), "1234");
        toFront(OTHER);
        toFront(APP);
        assertNull(overlay());

        // The service reads the wall clock, so real time has to pass.
        Thread.sleep(2100);
        toFront(OTHER);
        toFront(APP);
        assertNotNull(overlay());
    }

    @Test
    public void syncBroadcastReplacesTheLockedSet() {
        startService();

        // The set in the extra replaces the stored one, so APP is no longer locked and OTHER is.
        Intent sync = new Intent("intent_sync_locked_apps");
        sync.putExtra("intent_sync_locked_apps_key", new HashSet<>(Arrays.asList(OTHER)));
        LocalBroadcastManager.getInstance(app).sendBroadcast(sync);
        idle();

        toFront(APP);
        assertNull(overlay());
        toFront(OTHER);
        assertNotNull(overlay());
    }

    @Test
    public void newAppPromptLocksTheAppOrLeavesIt() {
        startService();
        // An install broadcast for OTHER must open PackageAddedActivity; the same prompt intent is
        // then used twice, once to cancel and once to lock.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + OTHER));
        new AppInstallReceiver().onReceive(app, added);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageAddedActivity.class.getName(), prompt.getComponent().getClassName());

        PackageAddedActivity cancelled = Robolectric.buildActivity(PackageAddedActivity.class, prompt).setup().get();
        cancelled.findViewById(R.id.btn_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        // Cancelling leaves the locked set unchanged.
        assertEquals(new HashSet<>(Arrays.asList(APP)), AppPreferences.getLockedApps(app));

        PackageAddedActivity activity = Robolectric.buildActivity(PackageAddedActivity.class, prompt).setup().get();
        activity.findViewById(R.id.btn_lock).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Locking adds OTHER to the stored set and the running service covers it on its next
        // window action.
        assertEquals(new HashSet<>(Arrays.asList(APP, OTHER)), AppPreferences.getLockedApps(app));
        toFront(OTHER);
        assertNotNull(overlay());
    }

    @Test
    public void ownFingerprintScreenKeepsTheLockUntilAFingerUnlocks() throws Exception {
        // Enrolls a finger on the shadow FingerprintManager; the finally block drops the
        // fingerprint helper so later tests do not see its state.
        ShadowFingerprintManager fingerprints = SetupPasswordActivityTest.enrollFinger(app);
        try {
            FingerprintAuthHelper.getInstance(app).isAvailable(); // as the application's start does
            startService();
            toFront(APP);
            // Locking APP starts the fingerprint screen; building it makes it the active screen,
            // so this app's own package coming forward must not remove the overlay.
            Robolectric.buildActivity(FakeFingerprintActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            toFront(app.getPackageName());
            assertNotNull(overlay());

            // A successful scan, once the looper runs, removes the overlay.
            fingerprints.authenticationSucceeds();
            idle();
            assertNull(overlay());

            // A tap on the fingerprint screen closes it, and it no longer counts as active.
            toFront(OTHER);
            toFront(APP);
            FakeFingerprintActivity screen = Robolectric.buildActivity(FakeFingerprintActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            screen.findViewById(R.id.rl_root).performClick();
            assertTrue(screen.isFinishing());
            assertFalse(FakeFingerprintActivity.isActive());
        } finally {
            SetupPasswordActivityTest.dropFingerprintHelper();
        }
    }

    /**
     * Checks that a PIN typed for APP does not unlock OTHER when the poll has already moved on to
     * OTHER.
     */
    @Test
    public void pinTypedForOneAppDoesNotUnlockTheAppThePollSawNext() throws Exception {
        // Mode 1, both apps locked; the usage event for APP is what the poll finds first.
        AppPreferences.setLockMode(app, 1);
        AppPreferences.setLockedApps(app, new HashSet<>(Arrays.asList(APP, OTHER)));
        usageEvent(APP);
        // Built without stop_monitor, so the polling timer reads usage events; the loop waits up
        // to 60 × 50 ms, 3 s, for the overlay.
        service = Robolectric.buildService(LockService.class).create().get();
        for (int i = 0; i < 60 && overlay() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(overlay());

        // The poll sees the switch while the main thread is still busy with the typed PIN.
        service.onStartCommand(new Intent("stop_monitor"), 0, 0);
        // The poll is stopped while OTHER's event is added, restarted for 800 ms so it can see the
        // switch, then stopped before the PIN is typed.
        usageEvent(OTHER);
        service.onStartCommand(new Intent("start_monitor"), 0, 0);
        Thread.sleep(800);
        service.onStartCommand(new Intent("stop_monitor"), 0, 0);
        enterPin(overlay(), "1234");
        // The overlay stays, now for OTHER.
        assertNotNull(overlay());
    }

    /**
     * The 5 ms pause keeps each event's timestamp later than the one before, so the newest event
     * is OTHER's.
     */
    private void usageEvent(String packageName) throws InterruptedException {
        Thread.sleep(5);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /**
     * The tests bring apps to the front through the accessibility action, so the polling timer is
     * stopped.
     */
    private void startService() {
        // create() alone starts polling; stop_monitor turns it off so only the window actions
        // below move apps to the front.
        service = Robolectric.buildService(LockService.class).create().get();
        service.onStartCommand(new Intent("stop_monitor"), 0, 0);
    }

    private void toFront(String packageName) {
        Intent intent = new Intent("accessibility__window_action");
        intent.putExtra("accessibility_packageName", packageName);
        // Starting the service directly with the action that AccessibilityHelperService sends.
        service.onStartCommand(intent, 0, 0);
        idle();
    }

    private View overlay() {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // The lock cover is the one BackKeyRelativeLayout among the window manager's views; null
        // means no app is covered.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof BackKeyRelativeLayout) {
                return view;
            }
        }
        return null;
    }

    private void enterPin(View overlay, String pin) {
        for (char digit : pin.toCharArray()) {
            // Each digit key must be found and accept the click, or the test fails at that digit.
            assertTrue(clickKey(overlay.findViewById(R.id.lockPinView), String.valueOf(digit)));
        }
        idle();
    }

    /**
     * Depth-first search for a TextView with exactly this text; returns the click's result, or
     * false if none is found.
     */
    private static boolean clickKey(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickKey(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
