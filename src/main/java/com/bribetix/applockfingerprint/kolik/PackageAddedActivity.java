/*
 * Offers to lock one newly installed app. onCreate reads the package name from the intent, shows
 * its label and icon, and wires two buttons. Lock adds the package to the stored set, stores it,
 * broadcasts the whole set and closes; cancel only closes.
 */
package com.bribetix.applockfingerprint.kolik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.util.AppPreferences;

import java.util.HashSet;

/**
 * Asks whether a newly installed app (extra intent_extra_package) should be locked. Locking adds
 * it to the locked set and sends LockService the new set.
 */
public class PackageAddedActivity extends Activity implements View.OnClickListener {

    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_added);
        packageName = getIntent().getStringExtra("intent_extra_package");

        // The raw package name is the fallback label when the lookup fails; the icon then keeps
        // the layout's default.
        CharSequence label = packageName;
        ImageView icon = (ImageView) findViewById(R.id.iv_icon);
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            label = packageManager.getApplicationLabel(info);
            icon.setImageDrawable(packageManager.getApplicationIcon(info));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tv_message)).setText(getString(R.string.package_added_message, label));
        findViewById(R.id.btn_lock).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_lock:
                // The set is read fresh on the tap, so a change made elsewhere after this screen
                // opened is kept.
                HashSet<String> lockedApps = AppPreferences.getLockedApps(this);
                // A package already in the set leaves it unchanged.
                lockedApps.add(packageName);
                AppPreferences.setLockedApps(this, lockedApps);
                Intent intent = new Intent("intent_sync_locked_apps");
                intent.putExtra("intent_sync_locked_apps_key", lockedApps);
                // The broadcast uses the same action and extra key as the other screens that
                // change the locked set.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                finish();
                break;
            case R.id.btn_cancel:
                finish();
                break;
        }
    }
}
