package com.bribetix.applockfingerprint.kolik.core;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

/**
 * Tells which app is in front. From API 21 it reads the usage events of the last few seconds and
 * keeps the package of the latest move to the foreground, so a quiet window still gives the last
 * app seen. Before API 21 it asks for the top running task.
 */
public class ForegroundDetector {

    private static final long EVENT_WINDOW = 10 * 1000;

    private Context context;
    private String foregroundPackage;

    public ForegroundDetector(Context context) {
        this.context = context;
    }

    /**
     * Null until an app has been seen coming to the front.
     */
    public String getForegroundPackage() {
        if (Build.VERSION.SDK_INT >= 21) {
            // "usagestats" is Context.USAGE_STATS_SERVICE, which is named only from API 22.
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
            long now = System.currentTimeMillis();
            UsageEvents events = usageStatsManager.queryEvents(now - EVENT_WINDOW, now);
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    foregroundPackage = event.getPackageName();
                }
            }
            return foregroundPackage;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return null;
        }
        return tasks.get(0).topActivity.getPackageName();
    }
}
