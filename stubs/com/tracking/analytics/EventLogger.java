package com.tracking.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stands in for an analytics SDK's event logger (ThemeActivity, ThemeDetailActivity,
 * SetupPasswordActivity, MemoryCleanActivity, theme/ThemeConfigLoader): events are written to the log.
 */
public class EventLogger {

    private static final String TAG = "EventLogger";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }
}
