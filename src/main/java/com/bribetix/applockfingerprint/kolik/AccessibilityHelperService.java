package com.bribetix.applockfingerprint.kolik;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

/**
 * Stands in for usage access where its settings screen is missing: every window-state change
 * tells LockService which package is now in front.
 */
public class AccessibilityHelperService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            CharSequence packageName = event.getPackageName();
            Intent intent = new Intent(this, LockService.class);
            intent.setAction("accessibility__window_action");
            // LockService ignores a null package.
            intent.putExtra("accessibility_packageName", packageName == null ? null : packageName.toString());
            startService(intent);
        }
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * True when the user has turned this service on in the accessibility settings.
     */
    public static boolean isServiceEnabled(Context context) {
        String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServices == null) {
            return false;
        }
        ComponentName self = new ComponentName(context, AccessibilityHelperService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabledServices);
        for (String service : splitter) {
            if (self.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the accessibility settings, where the user turns the service on.
     */
    public static void openSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }
}
