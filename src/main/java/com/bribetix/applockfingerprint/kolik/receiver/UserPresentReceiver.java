/*
 * Logs the action of each broadcast it receives and starts LockService, without checking which
 * action arrived.
 */
package com.bribetix.applockfingerprint.kolik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bribetix.applockfingerprint.kolik.LockService;

public class UserPresentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("UserPresentReceiver", "onReceive:" + intent.getAction());
        Intent serviceIntent = new Intent(context, LockService.class);
        context.startService(serviceIntent);
    }
}
