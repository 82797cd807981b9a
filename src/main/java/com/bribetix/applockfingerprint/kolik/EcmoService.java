package com.bribetix.applockfingerprint.kolik;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground helper for API 18 to 24: puts the service given to init in the foreground under id
 * 1220, then takes the same id itself and leaves the foreground, so the notification goes while
 * that service stays in the foreground.
 */
public class EcmoService extends Service {

    private static final int NOTIFY_ID = 1220;

    private static Service foregroundService;

    public static void init(Context context) {
        foregroundService = (Service) context;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foregroundService != null) {
            foregroundService.startForeground(NOTIFY_ID, new Notification());
        }
        startForeground(NOTIFY_ID, new Notification());
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
