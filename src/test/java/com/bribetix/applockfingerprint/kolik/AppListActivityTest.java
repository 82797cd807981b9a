/*
 * Robolectric tests for the app list screen and for AppsAdapter on its own. install registers fake
 * launchable packages with the shadow package manager, and the activity test waits for the list to
 * fill before checking the order, the ticked rows, search filtering and row taps. Pausing the
 * activity is what makes it save the locked set to AppPreferences and send it once on the local
 * broadcast bus, so both checks come after pause(). The two adapter tests build AppInfo rows by
 * hand and call the adapter directly, with no activity.
 */
package com.bribetix.applockfingerprint.kolik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bribetix.applockfingerprint.kolik.adapter.AppsAdapter;
import com.bribetix.applockfingerprint.kolik.bean.AppInfo;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds the package with a MAIN/LAUNCHER activity filter; the first assertion expects only
     * launchable apps to be listed, so a package installed without this filter would be left out.
     */
    private void install(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Reads the rows the adapter shows now, so after filterApps it returns only the filtered
     * labels, not the full list.
     */
    private static List<String> labels(AppsAdapter adapter) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((AppInfo) adapter.getItem(i)).getLabel());
        }
        return labels;
    }

    /** Lays the rows out so taps reach real row views. */
    private static void layOut(ListView list) {
        // Exact 480x800 specs followed by layout() make the ListView create its row views; before
        // this, getChildAt returns null and the taps and switch checks could not run.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void lockedAppsAreSavedAndSentOnLeaving() throws Exception {
        install("com.example.mail", "Mail");
        install("com.example.chat", "Chat");
        install("com.example.bank", "Bank");
        // Chat is already locked before the screen opens, so its switch must show as ticked.
        AppPreferences.setLockedApps(app, new HashSet<>(Arrays.asList("com.example.chat")));
        final List<Intent> received = new ArrayList<>();
        // Collects every sync intent; the test later expects exactly one after a single pause.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("intent_sync_locked_apps"));

        ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.lv_apps);
        AppsAdapter adapter = (AppsAdapter) list.getAdapter();
        // The list loads asynchronously, so this polls up to 1000 times at 10 ms (about 10 s),
        // running posted main-thread work each time, until the adapter has rows.
        for (int i = 0; i < 1000 && adapter.getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Launchable apps only, not this one, sorted, the saved one ticked.
        assertEquals(Arrays.asList("Bank", "Chat", "Mail"), labels(adapter));
        layOut(list);
        // Row 1 is Chat, since the sorted order is Bank, Chat, Mail.
        assertTrue(((SwitchCompat) list.getChildAt(1).findViewById(R.id.sc)).isChecked());

        // The search box filters by label and clearing it shows all.
        EditText search = (EditText) controller.get().findViewById(R.id.et_search);
        // "ma" matches only Mail; Bank and Chat do not contain it.
        search.setText("ma");
        assertEquals(Arrays.asList("Mail"), labels(adapter));
        search.setText("");
        assertEquals(3, adapter.getCount());

        // The rows changed with the filter, so the list is laid out again before tapping.
        layOut(list);
        // Taps Bank (row 0) and Mail (row 2); with Chat already locked, all three end up selected.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertTrue(((SwitchCompat) list.getChildAt(2).findViewById(R.id.sc)).isChecked());
        // Pausing saves and broadcasts the set; idle() delivers the queued local broadcast to the
        // receiver.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();

        HashSet<String> expected = new HashSet<>(Arrays.asList("com.example.bank", "com.example.chat", "com.example.mail"));
        assertEquals(expected, AppPreferences.getLockedApps(app));
        assertEquals(1, received.size());
        assertEquals(expected, received.get(0).getSerializableExtra("intent_sync_locked_apps_key"));
    }

    private static AppInfo appInfo(String pkg, String label, boolean locked) {
        return new AppInfo(pkg, label, null, locked);
    }

    @Test
    public void adapterFiltersCaseInsensitivelyAndShowAllRestoresSortedList() {
        // The sort is expected to ignore case: plain String order would put "browser" after
        // "Camera".
        AppsAdapter adapter = new AppsAdapter(app);
        adapter.addApps(Arrays.asList(appInfo("c", "Camera", false), appInfo("b", "browser", false),
                appInfo("a", "Alarm", false)));
        adapter.sortApps();
        assertEquals(Arrays.asList("Alarm", "browser", "Camera"), labels(adapter));

        // "CAM" still finds Camera, and "a" finds Alarm and Camera but not "browser", which has no
        // a.
        adapter.filterApps("CAM");
        assertEquals(Arrays.asList("Camera"), labels(adapter));
        adapter.filterApps("a");
        assertEquals(Arrays.asList("Alarm", "Camera"), labels(adapter));
        adapter.filterApps("zzz");
        assertEquals(0, adapter.getCount());
        adapter.showAll();
        assertEquals(Arrays.asList("Alarm", "browser", "Camera"), labels(adapter));
    }

    @Test
    public void unlockingInAFilteredListRemovesThePackageEverywhere() {
        AppsAdapter adapter = new AppsAdapter(app);
        // Both a and c start locked, both in the selected set and in each row's own flag.
        adapter.setSelectedPackages(new HashSet<>(Arrays.asList("a", "c")));
        adapter.addApps(Arrays.asList(appInfo("a", "Alarm", true), appInfo("c", "Camera", true)));
        ListView list = new ListView(app);
        // After filtering to "cam", adapter position 0 is Camera, not Alarm.
        adapter.filterApps("cam");
        View row = adapter.getView(0, null, list);

        // Unlocking Camera in the filtered view must drop c from the selected set, untick the row
        // and, as the checks after showAll show, clear the flag on the full list's Camera row
        // while Alarm stays locked.
        adapter.onItemClick(list, row, 0, 0);

        assertEquals(new HashSet<>(Arrays.asList("a")), adapter.getSelectedPackages());
        assertFalse(((SwitchCompat) row.findViewById(R.id.sc)).isChecked());
        adapter.showAll();
        assertTrue(((AppInfo) adapter.getItem(0)).isLocked());
        assertFalse(((AppInfo) adapter.getItem(1)).isLocked());
    }
}
