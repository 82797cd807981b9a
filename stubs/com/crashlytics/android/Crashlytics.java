package com.crashlytics.android;

import android.util.Log;

/**
 * Stands in for the crash reporting SDK: messages and exceptions are written to the log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
