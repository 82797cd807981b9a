/*
 * Registers the app as an Android device administrator and reports changes in that role to
 * analytics. The static helpers each build a ComponentName for this receiver, then open the system
 * consent screen, drop the grant, or ask whether it is held. Each helper catches every exception
 * and only prints it, so callers get no error; isAdminActive then returns false. The system calls
 * onEnabled and onDisabled when the user grants or revokes the role.
 */
package com.bribetix.applockfingerprint.kolik.receiver;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.analytics.event.EventLogger;
import com.bribetix.applockfingerprint.kolik.R;

import java.util.HashMap;

public class AdminReceiver extends DeviceAdminReceiver {

    /**
     * Only opens the consent screen; the user's choice is not returned here and shows up later
     * through onEnabled if accepted.
     */
    public static void requestAdmin(Activity activity) {
        try {
            ComponentName mDeviceAdmin = new ComponentName(activity, AdminReceiver.class);
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
            // The explanation text is shown to the user on the system consent screen.
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.protect_uninstall));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeAdmin(Context context) {
        try {
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminReceiver = new ComponentName(context, AdminReceiver.class);
            // A failure here, such as a null service, is printed and swallowed, so the caller
            // cannot tell whether the grant was dropped.
            mDevicePolicyManager.removeActiveAdmin(adminReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isAdminActive(Context context) {
        boolean isActive = false;
        try {
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName componentName = new ComponentName(context, AdminReceiver.class);
            isActive = mDevicePolicyManager.isAdminActive(componentName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isActive;
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        HashMap<String, String> map = new HashMap<>();
        // Both callbacks send the same "Device admin" event name and differ only in this map
        // value, "enable" or "disable".
        map.put("DeviceActive", "enable");
        EventLogger.logEvent("Device admin", map);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        HashMap<String, String> map = new HashMap<>();
        map.put("DeviceActive", "disable");
        EventLogger.logEvent("Device admin", map);
    }
}
