/*
 * Tests LockScreenWindow, the lock screen view the app adds to the window manager. setUp resets
 * the static lastBoostTime and makes PIN theme 0 current. The open windows are read from
 * Robolectric's ShadowWindowManagerImpl, and idle advances the main looper's clock. showWindow
 * shows a new window and returns its view, and swipe, enterPin and pressKey stand for a finger on
 * it. The tests cover opening on screen-off, swipe unlock, the password page, PIN entry and
 * showing again after init. They also cover the battery display and the refusal of a second boost
 * inside the boost interval.
 */
package com.bribetix.applockfingerprint.kolik.lockscreen;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.LockApplication;
import com.bribetix.applockfingerprint.kolik.LockService;
import com.bribetix.applockfingerprint.kolik.MemoryCleanActivityTest;
import com.bribetix.applockfingerprint.kolik.R;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.Md5Utils;
import com.bribetix.applockfingerprint.kolik.util.ParallelAsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenWindowTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A static that outlives each test; zero keeps the first boost of a test from falling
        // inside an earlier test's interval.
        LockApplication.lastBoostTime = 0;
        // The password page shows the PIN pad of the PIN theme.
        ThemeManager.getInstance().switchTheme(0);
    }

    private List<View> windows() {
        // Views the window manager holds, in the order they were added; an empty list means every
        // lock screen has been removed.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private static void idle(long ms) {
        // Runs every task due within ms of the looper's clock, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger drag to the right, 10 px each 10 ms, low on the page where nothing is clickable. */
    private static void swipe(View root, float toX) {
        // At 90% of the height; example: toX 100 from x 40 sends moves at 50, 60 and so on up to
        // 100, six in all, then lifts at 100.
        float y = root.getHeight() * 0.9f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
        float x = 40;
        while (x < toX) {
            x += 10;
            t += 10;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // Half a second lets any settle or close animation finish before the caller checks.
        idle(500);
    }

    private View showWindow() {
        // Each call adds another window, so the last view in the list is the new one.
        new LockScreenWindow(app).show();
        idle(100);
        return windows().get(windows().size() - 1);
    }

    private static void enterPin(View view, String pin) {
        for (char digit : pin.toCharArray()) {
            pressKey(view, String.valueOf(digit));
        }
    }

    private static boolean pressKey(View view, String label) {
        // Depth-first, and it stops at the first view whose text matches exactly, so each digit
        // presses one key.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (pressKey(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void screenOffShowsTheLockScreenAndASwipeUnlocks() {
        AppPreferences.setLockscreenEnabled(app, true);
        // The lock screen has to be enabled and the service created before the screen-off
        // broadcast can show anything.
        Robolectric.buildService(LockService.class).create();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);

        assertEquals(1, windows().size());
        View root = windows().get(0);
        assertNotNull(root.findViewById(R.id.lockLayout));
        assertNotNull(root.findViewById(R.id.clockView));

        // A quarter of the width is too short and leaves the window; 60% unlocks and removes it.
        swipe(root, root.getWidth() * 0.25f);
        assertEquals(1, windows().size());
        swipe(root, root.getWidth() * 0.6f);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void passwordPageOnlyWithThePasswordSetting() {
        View root = showWindow();
        // Without the lock screen password setting there is no PIN view.
        assertNull(root.findViewById(R.id.lockPinView));

        AppPreferences.setLockscreenPassword(app, true);
        root = showWindow();
        ViewPager pager = (ViewPager) root.findViewById(R.id.viewPaper);
        // Pager item 1 is the main page, and the PIN page is visible beside it.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, root.findViewById(R.id.lockPinView).getVisibility());
        // The main page no longer unlocks on a swipe; the swipe turns to the password page.
        swipe(root, root.getWidth() * 0.6f);
        assertEquals(0, pager.getCurrentItem());
        // Two windows, because the first window from this test is still open.
        assertEquals(2, windows().size());
    }

    @Test
    public void rightPinUnlocksAndWrongPinShowsTheHint() {
        AppPreferences.setLockscreenPassword(app, true);
        AppPreferences.setLockPinPassword(app, Md5Utils.md5("1234"));
        View root = showWindow();
        View pinView = root.findViewById(R.id.lockPinView);
        TextView guide = (TextView) root.findViewById(R.id.tv_guide);

        // A wrong PIN shows the wrong_pincode hint and leaves the window open.
        enterPin(pinView, "1111");
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(app.getString(R.string.wrong_pincode), guide.getText().toString());
        // The hint is still visible at 1100 ms and gone by 1200 ms.
        idle(1100);
        assertEquals(View.VISIBLE, guide.getVisibility());
        idle(100);
        assertEquals(View.INVISIBLE, guide.getVisibility());
        assertEquals(1, windows().size());

        // The stored PIN removes the window.
        enterPin(pinView, "1234");
        idle(100);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void windowShownAgainAfterInitClosesOnAFinger() {
        LockScreenWindow window = new LockScreenWindow(app);
        window.show();
        idle(100);
        // hide, then init, then show must give exactly one window again.
        window.hide();
        window.init();
        window.show();
        idle(100);
        assertEquals(1, windows().size());
        // A successful authentication closes the window shown after init.
        window.onAuthSucceeded();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void batteryBroadcastShowsLevelAndChargingIcon() {
        View root = showWindow();
        View charging = root.findViewById(R.id.iv_charging);

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle(100);
        // Level 42 while charging shows "42" and an animated charging icon.
        assertEquals("42", ((TextView) root.findViewById(R.id.tv_percent3)).getText().toString());
        assertEquals(View.VISIBLE, charging.getVisibility());
        assertNotNull(charging.getAnimation());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 43)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        idle(100);
        assertEquals("43", ((TextView) root.findViewById(R.id.tv_percent3)).getText().toString());
        // When discharging, the icon is hidden and its animation cleared.
        assertEquals(View.INVISIBLE, charging.getVisibility());
        assertNull(charging.getAnimation());
    }

    @Test
    @Config(shadows = MemoryCleanActivityTest.PssShadow.class)
    public void boostIsRefusedInsideItsInterval() throws Exception {
        // With these memory figures and one running service, the panel starts at 60.
        MemoryCleanActivityTest.memory(3000, 1200);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Arrays.asList(MemoryCleanActivityTest.service("com.example.mail", 10050, 101, 300)));
        View root = showWindow();
        TextView percent = (TextView) root.findViewById(R.id.tv_percent);
        assertEquals("60", percent.getText().toString());
        // The running apps load on the task pool; wait for it to drain.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ParallelAsyncTask.THREAD_POOL_EXECUTOR;
        // Waits up to 500 times 10 ms, about 5 seconds, for the pool to drain; the main looper
        // then delivers the results.
        for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            Thread.sleep(10);
        }
        idle(100);

        root.findViewById(R.id.waveView).performClick();
        idle(3000);
        // The first boost cleans, drops the figure to 50 and records lastBoostTime.
        assertEquals("300M cleaned", ShadowToast.getTextOfLatestToast());
        assertEquals("50", percent.getText().toString());
        long boostTime = LockApplication.lastBoostTime;

        root.findViewById(R.id.waveView).performClick();
        idle(3000);
        assertEquals(app.getString(R.string.boosted), ShadowToast.getTextOfLatestToast());
        // A second boost inside the interval shows the boosted toast and leaves lastBoostTime as
        // it was.
        assertEquals(boostTime, LockApplication.lastBoostTime);
    }
}
