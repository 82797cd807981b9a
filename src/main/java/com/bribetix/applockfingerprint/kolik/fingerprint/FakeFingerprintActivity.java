/*
 * Shows a full-screen layout with transparent system bars that exists only to run a fingerprint
 * scan while it is in the foreground. start stores the callback in a static field and launches the
 * screen; onResume hands that callback to FingerprintAuthHelper, onStop cancels the scan, and
 * onDestroy clears the callback. The static active flag and instance field let other code check or
 * close the screen through isActive and stop without holding its own reference.
 */
package com.bribetix.applockfingerprint.kolik.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.bribetix.applockfingerprint.kolik.R;

public class FakeFingerprintActivity extends Activity implements View.OnClickListener {


    /**
     * Set true by start right after startActivity returns, so it already reads true before
     * onCreate has run; cleared by finish and by stop.
     */
    private static boolean active;

    private static FingerprintAuthHelper.AuthCallback pendingCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_fake_fingerprint);
        View rootView = findViewById(R.id.rl_root);
        rootView.setOnClickListener(this);
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("FakeFingerprintActivity", "onResume");
        // Runs on every resume, so a scan that onStop cancelled is restarted with the same
        // callback when the screen returns.
        if (pendingCallback != null) {
            FingerprintAuthHelper.getInstance(this).authenticate(pendingCallback);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FingerprintAuthHelper.getInstance(this).cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("FakeFingerprintActivity", "onDestroy");
        pendingCallback = null;
    }

    @Override
    public void finish() {
        super.finish();
        Log.i("FakeFingerprintActivity", "finish");
        instance = null;
        active = false;
        // Zero for both animation resources turns off the transition when the screen closes.
        overridePendingTransition(0, 0);
    }

    public static boolean isActive() {
        return active;
    }

    public static void start(Context context, FingerprintAuthHelper.AuthCallback pendingCallback) {
        FakeFingerprintActivity.pendingCallback = pendingCallback;
        Intent intent = new Intent(context, FakeFingerprintActivity.class);
        // Needed because the caller's context need not be an Activity, and starting an activity
        // from any other context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        active = true;
    }

    public static void stop() {
        if (instance != null) {
            instance.finish();
        }
        active = false;
    }

    public static FakeFingerprintActivity instance = null;


    @Override
    public void onClick(View v) {
        finish();
    }
}
