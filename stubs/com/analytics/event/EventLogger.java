package com.analytics.event;

import android.util.Log;

import java.util.Map;

/**
 * Stands in for an analytics SDK's event logger (receiver/AdminReceiver): events are written to the log.
 */
public class EventLogger {

    private static final String TAG = "EventLogger";

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }
}
