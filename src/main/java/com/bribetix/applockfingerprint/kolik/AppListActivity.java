/*
 * Builds the lock list and saves the user's choice from it. initViews wires the list, the adapter
 * and the search box, and hands the saved locked set to the adapter as the starting selection.
 * loadApps then queries launcher activities in a background task and gives the rows to the adapter
 * in onPostExecute. Both the search box and the finished load filter through the adapter, so
 * whichever happens last still leaves the list filtered by the current query. The background task
 * reads lockedApps to mark rows, so initViews must run before loadApps.
 */
package com.bribetix.applockfingerprint.kolik;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bribetix.applockfingerprint.kolik.adapter.AppsAdapter;
import com.bribetix.applockfingerprint.kolik.bean.AppInfo;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.ParallelAsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Lock list. Every launchable app but this one, with a lock switch each; the choice is saved and
 * sent to LockService whenever the screen is left.
 */
public class AppListActivity extends BaseActivity {

    private ListView appList;
    private EditText searchText;
    private ProgressBar loadingBar;
    private AppsAdapter adapter;
    private HashSet<String> lockedApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_app_list);
        // initViews looks views up in the layout, so it must follow setContentView, and loadApps
        // must come after initViews because its task reads lockedApps.
        initViews();
        loadApps();
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText(R.string.applist_title);
        loadingBar = (ProgressBar) findViewById(R.id.pb_loading);
        appList = (ListView) findViewById(R.id.lv_apps);
        adapter = new AppsAdapter(this);
        // The saved set is the selection from the start, so leaving before the list loads keeps it.
        lockedApps = AppPreferences.getLockedApps(this);
        adapter.setSelectedPackages(lockedApps);
        appList.setAdapter(adapter);
        // The adapter also handles row clicks, and onPause reads the selection back from the
        // adapter rather than from lockedApps.
        appList.setOnItemClickListener(adapter);

        searchText = (EditText) findViewById(R.id.et_search);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty or cleared query restores the full list instead of filtering by an
                // empty string.
                if (TextUtils.isEmpty(s)) {
                    adapter.showAll();
                } else {
                    adapter.filterApps(s.toString());
                }
            }
        });
    }

    private void loadApps() {
        // The PackageManager is fetched here and captured as final so the background task can use
        // it.
        final PackageManager packageManager = getPackageManager();
        ParallelAsyncTask<Void, Void, List<AppInfo>> task = new ParallelAsyncTask<Void, Void, List<AppInfo>>() {

            @Override
            protected List<AppInfo> doInBackground(Void... params) {
                Intent launcher = new Intent(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> activities = packageManager.queryIntentActivities(launcher, 0);
                // An app with several launcher entries is listed once.
                HashSet<String> seen = new HashSet<>();
                // Seeding the set with this app's own package keeps it out of the list, because
                // seen.add then returns false for it.
                seen.add(getPackageName());
                List<AppInfo> apps = new ArrayList<>();
                for (ResolveInfo info : activities) {
                    String packageName = info.activityInfo.packageName;
                    // HashSet.add returns false for a package already seen, so only the first
                    // launcher entry of a package is kept. For example, two entries for one
                    // package give one row, labelled from the first entry.
                    if (seen.add(packageName)) {
                        // A row starts locked when its package is in the saved set. The label and
                        // icon are loaded here, inside doInBackground.
                        apps.add(new AppInfo(packageName, info.loadLabel(packageManager).toString(),
                                info.loadIcon(packageManager), lockedApps.contains(packageName)));
                    }
                }
                return apps;
            }

            @Override
            protected void onPostExecute(List<AppInfo> result) {
                loadingBar.setVisibility(View.GONE);
                // Rows are added and sorted only after the whole query finishes, so the list stays
                // empty until then.
                adapter.addApps(result);
                adapter.sortApps();
                // A query typed while loading applies to the loaded list.
                if (!TextUtils.isEmpty(searchText.getText())) {
                    adapter.filterApps(searchText.getText().toString());
                }
            }
        };
        task.execute();
    }

    /**
     * Saves the selection and tells LockService, so a change takes effect as soon as the user
     * leaves, whether by back, home or another screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The same set is both stored and put in the broadcast, so the stored value and the value
        // sent to LockService match.
        HashSet<String> selected = adapter.getSelectedPackages();
        AppPreferences.setLockedApps(this, selected);
        // The action and extra key must match what the receiver registers for; with no matching
        // local receiver the broadcast reaches nothing.
        Intent intent = new Intent("intent_sync_locked_apps");
        intent.putExtra("intent_sync_locked_apps_key", selected);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
