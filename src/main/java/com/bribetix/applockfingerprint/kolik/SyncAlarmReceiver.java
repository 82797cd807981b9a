/*
 * On each broadcast it makes sure LockService is started, then refreshes the remote ad
 * configuration and the theme list, at most once per 30 minutes within a process.
 */
package com.bribetix.applockfingerprint.kolik;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.bribetix.applockfingerprint.kolik.ad.AdManager;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;

/**
 * 定时更新配置信息
 */

public class SyncAlarmReceiver extends WakefulBroadcastReceiver {

    /**
     * Static, so the limit holds only within one process; it starts at 0, so the first broadcast
     * after a process start always syncs.
     */
    private static long lastSyncTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("SyncAlarmReceiver", "onReceive");
        Context applicationContext = context.getApplicationContext();
        applicationContext.startService(new Intent(applicationContext, LockService.class));
        // 30 * 60 * 1000 gives 1,800,000 ms.
        if (System.currentTimeMillis() - lastSyncTime > 30 * 60 * 1000) { //30分钟更新一次
            AdManager.getInstance().syncServerConfig("https://raw.githubusercontent.com/example-user/TestServer/master/ad_applock_config2.json");
            ThemeManager.getInstance().syncThemes();
            lastSyncTime = System.currentTimeMillis();
        }
    }

}
