package com.a.a;

import android.util.Log;

/**
 * Stands in for an analytics SDK's event call (MemoryCleanActivity, theme/ThemeConfigLoader):
 * the event is written to the log.
 */
public class a_2 {

    public static void a(String event) {
        Log.i("Analytics", event);
    }
}
