/*
 * Reacts to package install and removal broadcasts, first starting LockService through the
 * inherited BootCompletedReceiver logic and again directly. A freshly installed app (not an
 * update) that is not yet locked opens PackageAddedActivity when the install-locking preference is
 * on. A removed package that supplied the current resType 2000 theme makes ThemeManager switch to
 * theme 0 or 2, depending on that theme's themeType.
 */
package com.bribetix.applockfingerprint.kolik.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.bribetix.applockfingerprint.kolik.LockService;
import com.bribetix.applockfingerprint.kolik.PackageAddedActivity;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.theme.Theme;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;

import java.util.Map;

public class AppInstallReceiver extends BootCompletedReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The parent starts LockService inside a try block that swallows any exception.
        super.onReceive(context, intent);
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = new Intent(appContext, LockService.class);
        appContext.startService(serviceIntent);

        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            // Updates arrive with EXTRA_REPLACING set to true; they are ignored so replacing an
            // installed app does not prompt again.
            boolean isUpdate = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
            Log.i("AppInstallReceiver", "Is app update: " + isUpdate);
            if (isUpdate) {
                return;
            }

            if(!AppPreferences.isLockInstallApp(context))
                return;

            if (TextUtils.isEmpty(intent.getDataString())) {
                return;
            }
            // strip the "package:" prefix of the data URI
            String newApp = intent.getDataString().substring(8);
            // For data "package:com.example.app", newApp is "com.example.app"; the 8 is the length
            // of "package:".
            Log.i("AppInstallReceiver", "onReceive: " + newApp);
            // Apps already in the locked list need no prompt.
            if (AppPreferences.getLockedApps(context).contains(newApp)) {
                return;
            }
            Intent lockedActivity = new Intent(context, PackageAddedActivity.class);
            lockedActivity.putExtra("intent_extra_package", newApp);
            // NEW_TASK is needed because a receiver's Context is not an Activity.
            lockedActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lockedActivity);

        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            boolean isUpdate = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
            if (isUpdate) {
                return;
            }

            if (TextUtils.isEmpty(intent.getDataString())) {
                return;
            }

            // Same 8-character "package:" strip as in the install branch.
            String packageName = intent.getDataString().substring(8);

            Theme theme = ThemeManager.getInstance().getCurrentTheme();
            for (Map.Entry<String, Theme> entry : ThemeManager.getInstance().getThemes().entrySet()) {
                Theme t = entry.getValue();
                // Only themes with resType 2000, the value ThemeActiveReceiver gives themes it
                // registers from a broadcast, are matched against the removed package.
                if (t.getResType() != 2000) {
                    continue;
                }
                if (packageName.equals(t.getPackageName())) {
                    if (theme == null) {
                        return;
                    }

                    // the active theme came from the removed package, switch away from it
                    if (theme.getId() == t.getId()) {
                        // A themeType of 100 falls back to theme id 0; any other type falls back
                        // to id 2.
                        if (t.getThemeType() == 100) {
                            ThemeManager.getInstance().switchTheme(0);
                        } else {
                            ThemeManager.getInstance().switchTheme(2);
                        }
                    }
                    // Stops at the first theme from that package, whether or not it was the active
                    // one.
                    return;
                }
            }

        }
    }
}
