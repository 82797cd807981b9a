/*
 * Forwards call-state changes to LockService. Outgoing-call broadcasts are logged and ignored. Any
 * other broadcast reads the current TelephonyManager call state, logs it, and starts LockService
 * with action "phone_state_change" and the state as the int extra "state".
 */
package com.bribetix.applockfingerprint.kolik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bribetix.applockfingerprint.kolik.LockService;

public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.NEW_OUTGOING_CALL".equals(intent.getAction())) {
            Log.i("PhoneStateReceiver", "outGoing call");
            return;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // This switch only logs; getCallState is read again below, so the forwarded value is the
        // one from that second read.
        switch (tm.getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
                Log.i("PhoneStateReceiver", "incoming RINGING ");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.i("PhoneStateReceiver", "incoming ACCEPT");
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                Log.i("PhoneStateReceiver", "incoming IDLE");
                break;
        }
        notifyCallState(context, tm.getCallState());
    }

    public void notifyCallState(Context context, int state) {
        Intent intent = new Intent(context, LockService.class);
        intent.setAction("phone_state_change");
        // LockService receives one of the TelephonyManager CALL_STATE constants under "state".
        intent.putExtra("state", state);
        context.startService(intent);
    }
}
