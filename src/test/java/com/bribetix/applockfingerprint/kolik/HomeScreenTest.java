/*
 * Tests for the home screen, its permission prompts, start-count dialogs, the accessibility
 * hand-off to LockService and UpdateChecker. Usage access is set through the shadow AppOpsManager
 * before each screen opens, since MainActivity checks it on start and on resume. open() runs the
 * main looper after setup so posted work has run, and click() returns the next activity the home
 * screen started, or null. The update test runs UpdateChecker against a local MockWebServer and
 * waits for its callback on a blocking queue.
 */
package com.bribetix.applockfingerprint.kolik;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.bribetix.applockfingerprint.kolik.dialog.PromoDialog;
import com.bribetix.applockfingerprint.kolik.dialog.RateDialog;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;
import com.bribetix.applockfingerprint.kolik.update.UpdateChecker;
import com.bribetix.applockfingerprint.kolik.update.UpdateModel;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the usage-stats app op for this app's own uid and package; MODE_IGNORED stands for a
     * refusal.
     */
    private void setUsageAccess(boolean granted) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    private ActivityController<MainActivity> open() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * A null dialog means the view is looked up on the home screen itself.
     */
    private Intent click(Dialog dialog, MainActivity home, int id) {
        (dialog == null ? home.findViewById(id) : dialog.findViewById(id)).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void homeEntriesOpenTheirScreens() {
        setUsageAccess(true);
        MainActivity home = open().get();
        assertNull(ShadowDialog.getLatestDialog());
        // Set to -1 so the check after the theme click shows the screen storing the current theme
        // count.
        AppPreferences.setLastThemeCount(home, -1);

        assertEquals(AppListActivity.class.getName(), screen(click(null, home, R.id.ll_apps)));
        assertEquals(ThemeActivity.class.getName(), screen(click(null, home, R.id.ll_theme)));
        assertEquals(ThemeManager.getInstance().getThemes().size(), AppPreferences.getLastThemeCount(home));
        assertEquals(MemoryCleanActivity.class.getName(), screen(click(null, home, R.id.ll_clean)));
        assertEquals(SettingActivity.class.getName(), screen(click(null, home, R.id.ll_setting)));
        assertEquals(HelpActivity.class.getName(), screen(click(null, home, R.id.iv_help)));
    }

    @Test
    public void usageDialogClosesOnResumeOnceGrantedThenOverlayPrompt() {
        setUsageAccess(false);
        ActivityController<MainActivity> home = open();
        Dialog usage = ShadowDialog.getLatestDialog();
        assertTrue(usage.isShowing());
        // Resuming without the grant must leave the usage dialog open.
        home.pause().resume();
        assertTrue(usage.isShowing());

        setUsageAccess(true);
        // Once granted, resume closes the usage dialog and opens a separate overlay-permission
        // dialog.
        home.pause().resume();
        assertFalse(usage.isShowing());
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertNotSame(usage, overlay);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, click(overlay, home.get(), R.id.tv_go).getAction());
        assertFalse(overlay.isShowing());
        assertTrue(AppPreferences.isPermitWindow(app));
    }

    @Test
    public void goPollsUsageAccessOrFallsBackToAccessibility() {
        setUsageAccess(false);
        ActivityController<MainActivity> first = open();
        Dialog usage = ShadowDialog.getLatestDialog();
        // No usage-access settings screen answers here.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, click(usage, first.get(), R.id.tv_go).getAction());
        // The setting is a colon-separated list; another entry comes first so the check must find
        // this app's service anywhere in it, and resume then closes the dialog.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "a.b/.C:" + new ComponentName(app, AccessibilityHelperService.class).flattenToShortString());
        first.pause().resume();
        assertFalse(usage.isShowing());

        // Turns accessibility off again and registers a settings activity for usage access, so the
        // second screen's "go" can open it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "UsageAccess";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), settings);
        MainActivity second = open().get();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, click(ShadowDialog.getLatestDialog(), second, R.id.tv_go).getAction());
        // A full second of looper time with access still refused must start nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(second).getNextStartedActivity());
        setUsageAccess(true);
        // After the grant, polling must reopen MainActivity within 200 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), screen(shadowOf(second).getNextStartedActivity()));
    }

    /**
     * Sets the stored start count, clears Robolectric's record of dialogs, opens the home screen
     * and runs 3 s of looper time so delayed dialogs show; returns every dialog shown in that run.
     */
    private List<Dialog> dialogsAtStart(int count) {
        AppPreferences.setStartCount(app, count);
        ShadowDialog.reset();
        open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return ShadowDialog.getShownDialogs();
    }

    /**
     * Start 1 shows nothing; start 4 shows the promo and then a dialog whose enable button turns
     * the lock screen on. With the notice switched back on by that, start 5 shows nothing. After
     * setNoticeLockscreen(false), start 20 shows one dialog; rating there means start 12 shows
     * nothing.
     */
    @Test
    public void promoOn4th12th20thUnlessRatedNoticeOnceWhileLockscreenOff() {
        setUsageAccess(true);
        assertTrue(dialogsAtStart(1).isEmpty());
        List<Dialog> shown = dialogsAtStart(4);
        assertEquals(2, shown.size());
        assertTrue(shown.get(0) instanceof PromoDialog);
        assertTrue(shown.get(1) instanceof RateDialog);
        shown.get(1).findViewById(R.id.tv_enable).performClick();
        assertTrue(AppPreferences.isLockscreenEnabled(app));

        assertTrue(dialogsAtStart(5).isEmpty());
        AppPreferences.setNoticeLockscreen(app, false);
        shown = dialogsAtStart(20);
        assertEquals(1, shown.size());
        shown.get(0).findViewById(R.id.tv_rate).performClick();
        assertTrue(AppPreferences.hasRated(app));
        assertTrue(dialogsAtStart(12).isEmpty());
    }

    @Test
    public void windowStateChangeReachesLockService() {
        // A click event must not start anything; only a window-state change does.
        AccessibilityHelperService service = Robolectric.setupService(AccessibilityHelperService.class);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED));
        assertNull(shadowOf(service).getNextStartedService());
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.mail");
        // The changed window's package travels to LockService in the accessibility_packageName
        // extra.
        service.onAccessibilityEvent(event);
        Intent sent = shadowOf(service).getNextStartedService();
        assertEquals(LockService.class.getName(), screen(sent));
        assertEquals("accessibility__window_action", sent.getAction());
        assertEquals("com.example.mail", sent.getStringExtra("accessibility_packageName"));
    }

    /**
     * The callback may run on another thread, so the model or exception goes through a blocking
     * queue; poll waits up to 10 s and returns null if neither arrives.
     */
    private Object check(MockWebServer server) throws InterruptedException {
        final LinkedBlockingQueue<Object> result = new LinkedBlockingQueue<>();
        new UpdateChecker(server.url("/update.json").toString(), new UpdateChecker.UpdateCallback() {
            @Override
            public void onResponse(Call call, UpdateModel model) {
                result.add(model);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                result.add(e);
            }
        }, app).start();
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void updateCheckerHandsModelOrFailure() throws Exception {
        MockWebServer server = new MockWebServer();
        // The three responses are served in order, one per check: a valid body, a 500 and a
        // non-JSON body.
        server.enqueue(new MockResponse().setBody("{\"versionCode\":160}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("not json"));
        server.start();
        try {
            assertEquals(160, ((UpdateModel) check(server)).getVersionCode());
            // Both the 500 and the unparsable body are expected to reach onFailure as an
            // IOException.
            assertTrue(check(server) instanceof IOException);
            assertTrue(check(server) instanceof IOException);
        } finally {
            // Runs even when an assertion fails, so the server's port is released.
            server.shutdown();
        }
    }
}
