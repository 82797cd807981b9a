/*
 * Exercises the password flow under Robolectric: first-time setup of a pattern or four-digit PIN,
 * unlocking with it, pattern rules, fingerprint unlock, and the follow-on screen that offers
 * installed apps to lock. Input is simulated: draw turns cell indices into touch events at
 * computed cell centres, and type finds the key whose text is each digit and clicks it. Stored
 * secrets are compared with Md5Utils.md5 of the cell-index or digit string. Navigation is read by
 * popping the activity's queue of started intents. enrollFinger and dropFingerprintHelper are
 * package-private static helpers that reset the FingerprintAuthHelper singleton by reflection.
 */
package com.bribetix.applockfingerprint.kolik;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.fingerprint.FingerprintAuthHelper;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.Md5Utils;
import com.bribetix.applockfingerprint.kolik.view.LockPatternView;
import com.bribetix.applockfingerprint.kolik.view.LockPatternView.PatternCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupPasswordActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs create through resume; idling the main looper then runs whatever the activity
     * posted during start-up before the test touches it.
     */
    private static SetupPasswordActivity start() {
        SetupPasswordActivity activity = Robolectric.buildActivity(SetupPasswordActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Drags a finger over the cells (index row * 3 + column) of the activity's pattern view. */
    private static void draw(Activity activity, int... cells) {
        View v = activity.findViewById(R.id.lockPatternView);
        int pad = v.getPaddingLeft();
        // Assumes a 3 by 3 grid in a square centred in the view, each cell a third of the padded
        // shorter side; for example, a 300 by 400 view with no padding gives side 100, and cell 5
        // (row 1, column 2) lands at x = 150 + 100 × 1 = 250, y = 200 + 100 × 0 = 200.
        float side = Math.min(v.getWidth() - 2 * pad, v.getHeight() - 2 * pad) / 3f;
        // side is zero before layout, and then every touch would land on the centre cell.
        assertTrue(side > 0);
        // Declared outside the loop so the final ACTION_UP lifts at the last cell.
        float x = 0, y = 0;
        for (int i = 0; i < cells.length; i++) {
            x = v.getWidth() / 2f + side * (cells[i] % 3 - 1);
            y = v.getHeight() / 2f + side * (cells[i] / 3 - 1);
            // The event time is the step index, and only the first event is DOWN; events go
            // straight to the view's dispatchTouchEvent.
            v.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, cells.length, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Clicks the keys showing these digits. */
    static void type(View pinView, String digits) {
        // A digit with no matching key makes key return null, and performClick then throws
        // NullPointerException.
        for (char c : digits.toCharArray()) {
            key(pinView, String.valueOf(c)).performClick();
        }
    }

    /**
     * Depth-first, parent before children, returning the first TextView (buttons included, as
     * Button extends TextView) whose whole text equals text; the loop condition gives any
     * non-ViewGroup no children.
     */
    private static View key(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = key(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String guide(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_guide)).getText().toString();
    }

    /**
     * Pops the next started intent, so each call sees a later one; null means nothing was started
     * since the last call.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void setUpThenUnlockWithPatternAndPin() {
        SetupPasswordActivity activity = start();
        // Cells 0, 1, 2, 4 are the top row then the centre, giving the pattern string 0124.
        draw(activity, 0, 1, 2, 4);
        assertEquals(app.getString(R.string.draw_to_confirm), guide(activity));
        draw(activity, 0, 1, 2, 4);
        // The second, matching draw stores the MD5 of the cell-index string.
        assertEquals(Md5Utils.md5("0124"), AppPreferences.getLockPatternPassword(app));
        // Advances the main-looper clock by 800 ms before checking that setup went on to
        // RecommendLockActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(RecommendLockActivity.class.getName(), next(activity));

        // With a pattern now stored, a new activity unlocks on a single matching draw, goes to
        // MainActivity and finishes itself.
        activity = start();
        draw(activity, 0, 1, 2, 4);
        assertEquals(MainActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());

        // Mode 0 switches the activity to the PIN pad; PIN setup asks for confirmation and then
        // goes straight to MainActivity, with no wait and no recommend screen.
        AppPreferences.setLockModePinPattern(app, 0);
        activity = start();
        type(activity.findViewById(R.id.pinView), "1357");
        assertEquals(app.getString(R.string.confirm_four_pin), guide(activity));
        type(activity.findViewById(R.id.pinView), "1357");
        assertEquals(Md5Utils.md5("1357"), AppPreferences.getLockPinPassword(app));
        assertEquals(MainActivity.class.getName(), next(activity));

        // Preferences persist across activities within one test, so this instance checks against
        // the PIN just stored.
        activity = start();
        type(activity.findViewById(R.id.pinView), "1357");
        assertEquals(MainActivity.class.getName(), next(activity));
    }

    @Test
    public void patternRules() {
        SetupPasswordActivity activity = start();
        // Three dots are rejected with the at-least-4 hint and do not count as a first draw, as
        // the mismatch after the next two draws shows.
        draw(activity, 0, 1, 2);
        assertEquals(app.getString(R.string.pattern_least_4_dots), guide(activity));

        draw(activity, 0, 3, 6, 7);
        // Differs from 0367 only in the last cell, so confirmation fails: nothing is stored and
        // the reset link appears.
        draw(activity, 0, 3, 6, 4);
        assertEquals(app.getString(R.string.pattern_to_redraw), guide(activity));
        TextView reset = (TextView) activity.findViewById(R.id.tv_reset);
        assertEquals(View.VISIBLE, reset.getVisibility());
        assertEquals("", AppPreferences.getLockPatternPassword(app));
        // Reset restarts setup, so the next two draws are a fresh first draw and its confirmation.
        reset.performClick();
        assertEquals(app.getString(R.string.draw_locker_pattern), guide(activity));
        draw(activity, 0, 3, 6, 4);
        draw(activity, 0, 3, 6, 4);
        assertEquals(Md5Utils.md5("0364"), AppPreferences.getLockPatternPassword(app));

        activity = start();
        // Against the stored 0364, 0367 is wrong: the activity shows the hint, stays open and
        // starts nothing.
        draw(activity, 0, 3, 6, 7);
        assertEquals(app.getString(R.string.wrong_pattern), guide(activity));
        assertNull(next(activity));
        assertFalse(activity.isFinishing());

        // PatternCell takes row then column and maps to row * 3 + column: (0,0)=0, (1,1)=4,
        // (2,2)=8, (2,1)=7, concatenated to 0487.
        assertEquals("0487", LockPatternView.patternToString(Arrays.asList(new PatternCell(0, 0),
                new PatternCell(1, 1), new PatternCell(2, 2), new PatternCell(2, 1))));
    }

    @Test
    public void recognisedFingerOpensHome() throws Exception {
        // Stores a pattern hash directly, so the activity opens in unlock mode and skips setup.
        AppPreferences.setLockPatternPassword(app, Md5Utils.md5("0124"));
        // Must run before the first getInstance, so the helper is built under these device
        // conditions.
        ShadowFingerprintManager fingerprintShadow = enrollFinger(app);
        try {
            assertTrue(FingerprintAuthHelper.getInstance(app).isAvailable());
            SetupPasswordActivity activity = start();
            draw(activity, 0, 1, 2, 4);
            assertEquals(MainActivity.class.getName(), next(activity));
            // The pattern unlock leaves the sensor no longer listening.
            assertThrows(IllegalStateException.class, fingerprintShadow::authenticationSucceeds);

            // A new activity starts listening again and shows the fingerprint icon; the idle lets
            // the success reach the activity before next is read.
            activity = start();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_fingerprint).getVisibility());
            fingerprintShadow.authenticationSucceeds();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(MainActivity.class.getName(), next(activity));
        } finally {
            // This class has no @After reset, so the helper is dropped here even when an assertion
            // fails.
            dropFingerprintHelper();
        }
    }

    /** A secure device with one enrolled finger and the permission granted, and a fresh FingerprintAuthHelper. */
    static ShadowFingerprintManager enrollFinger(Application app) throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // Dropped last, so the next getInstance builds a helper that sees the conditions set above
        // rather than one cached earlier.
        dropFingerprintHelper();
        return fingerprints;
    }

    /** FingerprintAuthHelper is a singleton that keeps its first context and state. */
    static void dropFingerprintHelper() throws Exception {
        // Reflection on the static field instance; because the field is static, set takes a null
        // target.
        Field instance = FingerprintAuthHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void recommendListLocksTheTickedInstalledApps() {
        // Three installed packages, of which the list below is expected to show two.
        for (String pkg : new String[]{"com.whatsapp", "com.kakao.talk", "com.example.notes"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // An icon that is no BitmapDrawable, as adaptive and vector icons are.
        ShapeDrawable icon = new ShapeDrawable();
        // Gives the drawable a 48 by 48 size; the row must still end up showing a BitmapDrawable
        // with a real bitmap.
        icon.setIntrinsicWidth(48);
        icon.setIntrinsicHeight(48);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.whatsapp", icon);
        // Filled on the main thread once LocalBroadcastManager delivers, which happens during the
        // idle after the lock click.
        final List<Intent> syncs = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncs.add(intent);
            }
        }, new IntentFilter("intent_sync_locked_apps"));

        RecommendLockActivity activity = Robolectric.buildActivity(RecommendLockActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.lv_recommend);
        // Two of the three installed packages become rows.
        assertEquals(2, list.getAdapter().getCount());
        ImageView rowIcon = (ImageView) list.getChildAt(0).findViewById(R.id.iv_appsIcon);
        assertNotNull(((BitmapDrawable) rowIcon.getDrawable()).getBitmap());
        // One click on row 0, then Lock; the expected result is that only com.kakao.talk is
        // locked.
        list.performItemClick(list.getChildAt(0), 0, 0);
        activity.findViewById(R.id.btn_lock).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        HashSet<String> locked = new HashSet<>(Collections.singleton("com.kakao.talk"));
        assertEquals(locked, AppPreferences.getLockedApps(app));
        // The broadcast carries the same set as a Serializable extra, and Set equality compares
        // elements.
        assertEquals(locked, syncs.get(0).getSerializableExtra("intent_sync_locked_apps_key"));
        assertEquals(MainActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }
}
