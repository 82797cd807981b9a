/*
 * Starts LockService for each broadcast it receives and silently drops any exception the start
 * throws; AppInstallReceiver reuses this through inheritance.
 */
package com.bribetix.applockfingerprint.kolik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bribetix.applockfingerprint.kolik.LockService;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent serviceIntent = new Intent(context, LockService.class);
            context.startService(serviceIntent);
        } catch (Exception e) {

        }
    }
}
