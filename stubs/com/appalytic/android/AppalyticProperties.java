package com.appalytic.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stands in for the remote messaging SDK's properties: the remote ad flags live in the app's own
 * SharedPreferences, so an unset flag reads its default.
 */
public class AppalyticProperties {

    private final Context context;

    private AppalyticProperties(Context context) {
        this.context = context;
    }

    public static AppalyticProperties with(Context context) {
        return new AppalyticProperties(context.getApplicationContext());
    }

    public SharedPreferences getGADPreferences() {
        return context.getSharedPreferences("GADPreferences", Context.MODE_PRIVATE);
    }
}
