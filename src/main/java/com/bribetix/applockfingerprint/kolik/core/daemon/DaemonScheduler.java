package com.bribetix.applockfingerprint.kolik.core.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Starts a service again and again through a repeating alarm.
 */
public class DaemonScheduler {

    /**
     * The first start comes one interval from now. Scheduling the same service again replaces its
     * alarm.
     */
    public static void schedule(Context context, Class<?> serviceClass, int seconds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, serviceClass);
        PendingIntent pending = PendingIntent.getService(context, 0, intent, 0);
        long interval = seconds * 1000L;
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pending);
    }
}
