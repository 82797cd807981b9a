/*
 * Builds its list on the main thread in initViews: every package named in ExcludedApps.packageList
 * that is installed, each marked locked. The lock button collects the rows still marked locked,
 * stores them as the new locked set, broadcasts it, then opens MainActivity and closes.
 */
package com.bribetix.applockfingerprint.kolik;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.bribetix.applockfingerprint.kolik.adapter.RecommendAdapter;
import com.bribetix.applockfingerprint.kolik.bean.AppInfo;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.ExcludedApps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Shown once after the first password: offers the installed apps of ExcludedApps.packageList,
 * all ticked, and locks the ticked ones.
 */
public class RecommendLockActivity extends BaseActivity implements View.OnClickListener {

    private RecommendAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_recommend_lock);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText(R.string.recommend_lock_title);
        // Hides the up arrow that BaseActivity turned on, so the toolbar offers no way out.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ListView listView = (ListView) findViewById(R.id.lv_recommend);
        adapter = new RecommendAdapter(this);
        adapter.setApps(loadRecommendedApps());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        findViewById(R.id.btn_lock).setOnClickListener(this);
    }

    /**
     * The listed packages that are installed, each once, in the list's order.
     */
    private List<AppInfo> loadRecommendedApps() {
        PackageManager packageManager = getPackageManager();
        List<AppInfo> apps = new ArrayList<>();
        // Splitting on ';' and passing through a LinkedHashSet drops repeats but keeps first-seen
        // order, so "a;b;a" gives a then b.
        for (String packageName : new LinkedHashSet<>(Arrays.asList(ExcludedApps.packageList.split(";")))) {
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                // RecommendAdapter loads the icon itself.
                apps.add(new AppInfo(packageName, info.loadLabel(packageManager).toString(), null, true));
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return apps;
    }

    @Override
    public void onClick(View v) {
        // A new set replaces the stored one rather than adding to it; an app locked earlier but
        // not offered here is dropped.
        HashSet<String> lockedApps = new HashSet<>();
        for (AppInfo info : adapter.getApps()) {
            if (info.isLocked()) {
                lockedApps.add(info.getPackageName());
            }
        }
        AppPreferences.setLockedApps(this, lockedApps);
        Intent intent = new Intent("intent_sync_locked_apps");
        intent.putExtra("intent_sync_locked_apps_key", lockedApps);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // MainActivity is started before this screen finishes.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
