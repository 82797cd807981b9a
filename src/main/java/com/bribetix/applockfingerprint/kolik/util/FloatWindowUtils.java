package com.bribetix.applockfingerprint.kolik.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The lock is drawn as a window over other apps, which from API 23 needs the overlay permission.
 */
public class FloatWindowUtils {

    /**
     * True on API 23+ while the app may not draw over other apps.
     */
    public static boolean needsPermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context);
    }

    /**
     * Opens the overlay-permission screen for this app.
     */
    public static void requestPermission(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }
}
