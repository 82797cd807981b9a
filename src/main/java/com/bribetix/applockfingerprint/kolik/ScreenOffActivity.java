/*
 * Shows a one-pixel, empty window. start launches it, and onCreate shrinks its window to 1 by 1 at
 * the top-left corner and records it as the current instance. finishInstance closes that instance
 * if there is one, and onDestroy clears the record.
 */
package com.bribetix.applockfingerprint.kolik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * A one-pixel activity that shows nothing, kept in front while the screen is off so the app stays
 * in the foreground. Screen on finishes it.
 */
public class ScreenOffActivity extends Activity {

    /**
     * Only one instance is tracked; a second start replaces the record.
     */
    private static ScreenOffActivity instance;

    public static void start(Context context) {
        Intent intent = new Intent(context, ScreenOffActivity.class);
        // Needed because the caller may be a service or receiver rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check keeps a newer instance's record when an older one is destroyed after it
        // started.
        if (instance == this) {
            instance = null;
        }
    }
}
