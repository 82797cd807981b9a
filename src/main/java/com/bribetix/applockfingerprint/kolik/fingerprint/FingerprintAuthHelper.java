/*
 * Wraps the support-library fingerprint manager behind one shared instance. isAvailable checks, in
 * order, the Android version, the USE_FINGERPRINT permission, sensor hardware with enrolled prints
 * and a secure keyguard, and caches the answer that isEnabled later returns. authenticate starts a
 * sensor scan with a fresh cancellation signal and reduces the system callbacks to the two-method
 * AuthCallback. cancel stops the scan started most recently.
 */
package com.bribetix.applockfingerprint.kolik.fingerprint;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.util.Log;

public class FingerprintAuthHelper {

    /**
     * Created lazily by getInstance; later calls return this same object whatever context they
     * pass.
     */
    private static FingerprintAuthHelper instance;

    private KeyguardManager keyguardManager;
    private FingerprintManagerCompat fingerprintManager;
    private CancellationSignal cancelSignal;
    private Context appContext;

    /**
     * Result of the last isAvailable call; false until isAvailable has run once.
     */
    private boolean available;


    /**
     * Keeps only the application context, so the shared instance does not hold on to the activity
     * or service that first asked for it.
     */
    private FingerprintAuthHelper(Context context) {
        appContext = context.getApplicationContext();
        keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = FingerprintManagerCompat.from(appContext);
    }

    public static FingerprintAuthHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FingerprintAuthHelper(context);
        }
        return instance;
    }

    /**
     * The checks run in order and stop at the first that fails, storing false. Only a device on
     * API 23 or newer with the permission granted, a detected sensor, at least one enrolled
     * fingerprint and a secure lock screen stores and returns true.
     */
    public boolean isAvailable() {
        if (!isMarshmallow()) {
            available = false;
            return available;
        }
        if (lacksPermission()) {
            available = false;
            return available;
        }
        if (fingerprintManager == null || !isFingerprintUsable()) {
            available = false;
            return available;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (!keyguardManager.isKeyguardSecure()) {
                available = false;
                return available;
            }
        } else {
            available = false;
            return available;
        }
        available = true;
        return available;
    }


    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean isFingerprintUsable() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    private boolean lacksPermission() {
        return ActivityCompat.checkSelfPermission(appContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Passes no crypto object and flag 0, so a match is only reported and not tied to a key. Each
     * call replaces cancelSignal, so cancel affects only the latest scan.
     */
    public void authenticate(final AuthCallback callback) {
        cancelSignal = new CancellationSignal();
        fingerprintManager.authenticate(null, 0, cancelSignal, new FingerprintManagerCompat.AuthenticationCallback() {

            // An error ends the scan on the system side and is reported to the callback the same
            // way as a rejected finger.
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                Log.i("FingerprintAuthHelper", "onAuthenticationError:" + errString);
                if (callback != null) {
                    callback.onAuthFailed();
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                Log.i("FingerprintAuthHelper", "onAuthenticationSucceeded");

                if (callback != null) {
                    callback.onAuthSucceeded();
                }
            }

            // Help hints are only logged; the callback hears nothing and the scan keeps running.
            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                Log.i("FingerprintAuthHelper", "onAuthenticationHelp");

            }

            // A finger that did not match. The scan stays active, so onAuthFailed may fire several
            // times before a success.
            @Override
            public void onAuthenticationFailed() {
                Log.i("FingerprintAuthHelper", "onAuthenticationFailed");
                if (callback != null) {
                    callback.onAuthFailed();
                }
            }
        }, null);
    }

    public void cancel() {

        if (cancelSignal != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                cancelSignal.cancel();
            }
        }
    }

    /**
     * Returns the cached value without checking again, so it reflects the state at the last
     * isAvailable call.
     */
    public boolean isEnabled() {
        return available;
    }

    public interface AuthCallback {
        void onAuthSucceeded();

        void onAuthFailed();
    }
}
