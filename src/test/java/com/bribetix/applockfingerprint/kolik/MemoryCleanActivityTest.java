/*
 * Tests for the memory clean screen and MemoryHelper, with fixed memory totals and fake running
 * services. PssShadow replaces ActivityManager's per-process memory with values set by service(),
 * and its gate can hold the worker thread that lists running services. runningApps installs
 * labelled packages and gives each a service of known size, so the rows, the percentage and the
 * header colour before and after cleaning can be checked. Static state in PssShadow and
 * LockApplication is reset before every test.
 */
package com.bribetix.applockfingerprint.kolik;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Debug;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.process.MemoryHelper;
import com.bribetix.applockfingerprint.kolik.process.ProcessInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryCleanActivityTest.PssShadow.class)
public class MemoryCleanActivityTest {

    /** The stock shadow has no per-process memory; this one gives each pid the PSS set here. */
    @Implements(ActivityManager.class)
    public static class PssShadow extends ShadowActivityManager {
        /**
         * PSS in KB keyed by pid, filled by service().
         */
        static final Map<Integer, Integer> PSS_KB = new HashMap<>();
        /**
         * A count of 0 lets getRunningServices return at once; a test sets 1 to hold the loader
         * until countDown.
         */
        static CountDownLatch gate = new CountDownLatch(0);

        @Implementation
        protected List<ActivityManager.RunningServiceInfo> getRunningServices(int max) {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return super.getRunningServices(max);
        }

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // Only the first pid is read, and it must have been registered through service().
            info.otherPss = PSS_KB.get(pids[0]);
            return new Debug.MemoryInfo[]{info};
        }
    }

    private Application app;
    private ActivityManager am;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        am = activityManager();
        // These fields are static, so values from an earlier test would otherwise remain.
        PssShadow.PSS_KB.clear();
        PssShadow.gate = new CountDownLatch(0);
        // Zero last clean time makes the screen measure anew instead of showing a stored result.
        LockApplication.lastCleanTime = 0;
        LockApplication.usedMemory = 0;
    }

    private static ActivityManager activityManager() {
        return (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** Also used by the lock screen's boost test. */
    public static void memory(long totalMb, long availMb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // MB to bytes by shifting 20 bits: 3000 becomes 3000 × 1048576 bytes.
        info.totalMem = totalMb << 20;
        info.availMem = availMb << 20;
        shadowOf(activityManager()).setMemoryInfo(info);
    }

    public static ActivityManager.RunningServiceInfo service(String pkg, int uid, int pid, int mb) {
        ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
        s.service = new ComponentName(pkg, pkg + ".Sync");
        s.uid = uid;
        s.pid = pid;
        // Stored as KB: 100 MB becomes 102400.
        PssShadow.PSS_KB.put(pid, mb * 1024);
        return s;
    }

    private void runningApps(String... labels) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example." + labels[i].toLowerCase();
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = labels[i];
            shadowOf(app.getPackageManager()).installPackage(info);
            // Label i gets uid 10050+i, pid 100+i and (i+1) × 100 MB, so Mail is 100 MB and Game
            // 200 MB.
            services.add(service(info.packageName, 10050 + i, 100 + i, 100 * (i + 1)));
        }
        shadowOf(am).setServices(services);
    }

    private MemoryCleanActivity open() {
        return Robolectric.buildActivity(MemoryCleanActivity.class).setup().get();
    }

    /** The running apps load on a worker thread; their result is posted to the main looper. */
    private RecyclerView loadedList(MemoryCleanActivity activity) throws InterruptedException {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Polls up to 500 × 10 ms, 5 s, for the adapter; the idle after the loop lets the rows be
        // laid out.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int headerColour(MemoryCleanActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.ll_top_container).getBackground()).getColor();
    }

    @Test
    public void cleanRemovesTheRunningAppsAndShowsTheResult() throws Exception {
        // 1200 of 3000 MB free gives 1800 used, 60 %.
        memory(3000, 1200);
        runningApps("Mail", "Game");
        MemoryCleanActivity activity = open();

        assertEquals("60", text(activity.findViewById(R.id.tv_percent)));
        assertEquals("1800M/3000M", text(activity.findViewById(R.id.tv_memory_info)));
        assertEquals(app.getResources().getColor(R.color.memory_overhead), headerColour(activity));
        RecyclerView list = loadedList(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i).findViewById(R.id.tv_appName)) + " " + text(list.getChildAt(i).findViewById(R.id.tv_size)));
        }
        // Sorted so the row order on screen does not matter.
        Collections.sort(rows);
        assertEquals(Arrays.asList("Game 200MB", "Mail 100MB"), rows);

        activity.findViewById(R.id.tv_clean).performClick();
        assertEquals(app.getString(R.string.cleaning), text(activity.findViewById(R.id.tv_clean)));
        // Cleaning runs over at most 2 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(app.getString(R.string.cleaned), text(activity.findViewById(R.id.tv_clean)));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cv_ad_container).getVisibility());
        // The two apps' 300 MB are freed: 1800 − 300 = 1500 used of 3000, 50 %, and releasedMemory
        // holds the 300.
        assertEquals("50", text(activity.findViewById(R.id.tv_percent)));
        assertEquals("1500M/3000M", text(activity.findViewById(R.id.tv_memory_info)));
        assertEquals(app.getResources().getColor(R.color.primary), headerColour(activity));
        assertEquals(300, LockApplication.releasedMemory);
    }

    @Test
    public void headerTurnsToTheOverheadColourFrom55Percent() {
        // 1351 free leaves 1649 used, 54.97 %, still primary; 1350 free leaves 1650, exactly 55 %,
        // the overhead colour.
        memory(3000, 1351);
        assertEquals(app.getResources().getColor(R.color.primary), headerColour(open()));
        memory(3000, 1350);
        assertEquals(app.getResources().getColor(R.color.memory_overhead), headerColour(open()));
    }

    @Test
    public void backIsRefusedOnlyWhileCleaning() throws Exception {
        memory(3000, 1200);
        runningApps("Mail");
        MemoryCleanActivity activity = open();
        loadedList(activity);
        activity.findViewById(R.id.tv_clean).performClick();

        // While cleaning, back must not finish the screen and must show the wait toast.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.wait_clean), ShadowToast.getTextOfLatestToast());

        // After the 2 s of cleaning, back finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cleanBeforeTheListHasLoadedOnlySaysSo() throws Exception {
        memory(3000, 1200);
        runningApps("Mail");
        // Holds the loader inside getRunningServices, so the list is not loaded when clean is
        // tapped.
        PssShadow.gate = new CountDownLatch(1);
        MemoryCleanActivity activity = open();

        activity.findViewById(R.id.tv_clean).performClick();
        // Tapping clean before loading only shows the loading toast; the button text stays
        // unchanged.
        assertEquals(app.getString(R.string.loading_process), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.memory_clean_button), text(activity.findViewById(R.id.tv_clean)));

        // Releases the loader; after the list loads, clean starts as usual.
        PssShadow.gate.countDown();
        loadedList(activity);
        activity.findViewById(R.id.tv_clean).performClick();
        assertEquals(app.getString(R.string.cleaning), text(activity.findViewById(R.id.tv_clean)));
    }

    @Test
    public void withinTheIntervalTheStoredResultIsShown() throws Exception {
        memory(3000, 1200);
        runningApps("Mail");
        // A clean 60 s ago with 1500 MB used is expected to be recent enough that the stored
        // result is shown: 50 %, a disabled "cleaned" button and no list loaded at all.
        LockApplication.lastCleanTime = System.currentTimeMillis() - 60 * 1000;
        LockApplication.usedMemory = 1500;
        MemoryCleanActivity activity = open();

        assertEquals("50", text(activity.findViewById(R.id.tv_percent)));
        assertEquals("1500M/3000M", text(activity.findViewById(R.id.tv_memory_info)));
        assertEquals(app.getString(R.string.cleaned), text(activity.findViewById(R.id.tv_clean)));
        assertFalse(activity.findViewById(R.id.tv_clean).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cv_ad_container).getVisibility());
        assertNull(((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter());
    }

    @Test
    public void runningAppsSumEachPackageAndSkipOwnAndSystemServices() {
        // Six services: this app, systemui, a phone service with uid 1001, and three for mail, two
        // of them on pid 101.
        shadowOf(am).setServices(Arrays.asList(
                service(app.getPackageName(), 10070, 301, 50),
                service("com.android.systemui", 10071, 302, 50),
                service("com.android.phone", 1001, 303, 50),
                service("com.example.mail", 10050, 101, 150),
                service("com.example.mail", 10050, 102, 50),
                service("com.example.mail", 10050, 101, 150)));

        List<ProcessInfo> apps = new MemoryHelper(app).getRunningApps();

        assertEquals(1, apps.size());
        assertEquals("com.example.mail", apps.get(0).getPackageName());
        // 200 = 150 + 50: pid 101 counts once although it is listed twice, and the first three
        // services are all left out.
        assertEquals(200, apps.get(0).getMemory());
    }
}
