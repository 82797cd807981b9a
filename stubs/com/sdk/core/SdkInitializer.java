package com.sdk.core;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for an outside SDK's start (LockService.onCreate); it only logs.
 */
public class SdkInitializer {

    public static void init(Context context) {
        Log.i("SdkInitializer", "init " + context.getPackageName());
    }
}
