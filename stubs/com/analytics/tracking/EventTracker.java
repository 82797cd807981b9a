package com.analytics.tracking;

import android.util.Log;

import java.util.Map;

/**
 * Stands in for an analytics SDK's event tracker (adapter/AppsAdapter): events are written to the log.
 */
public class EventTracker {

    private static final String TAG = "EventTracker";

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }
}
