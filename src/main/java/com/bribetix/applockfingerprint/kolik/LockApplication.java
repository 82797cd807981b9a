package com.bribetix.applockfingerprint.kolik;

import android.app.Application;
import android.content.Context;

import com.bribetix.applockfingerprint.kolik.ad.AdManager;
import com.bribetix.applockfingerprint.kolik.fingerprint.FingerprintAuthHelper;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * Starts the ad and theme managers and the fingerprint check, and keeps the memory-clean figures
 * (MB) and times shared by the clean screen, the boost panel and the lock screen.
 */
public class LockApplication extends Application {

    /**
     * A clean, boost or scan is not repeated within this interval.
     */
    private static final long CLEAN_INTERVAL = 3 * 60 * 1000L;

    private static Context appContext;
    private static OkHttpClient httpClient;

    public static int usedMemory;
    public static int releasedMemory;
    public static long lastCleanTime;
    public static int usedMemoryAfterBoost;
    public static long lastBoostTime;
    public static int cleanedMemory;
    public static int cleanableMemory;
    public static long lastScanTime;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AdManager.getInstance().init(appContext);
        ThemeManager.getInstance().init(appContext);
        FingerprintAuthHelper.getInstance(appContext).isAvailable();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * One client for the app, with a disk cache so the loaders can tell cached answers apart.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            File cacheDir = new File(appContext.getCacheDir(), "http");
            httpClient = new OkHttpClient.Builder().cache(new Cache(cacheDir, 10 * 1024 * 1024)).build();
        }
        return httpClient;
    }

    public static boolean canClean() {
        return System.currentTimeMillis() - lastCleanTime > CLEAN_INTERVAL;
    }

    public static boolean canBoost() {
        return System.currentTimeMillis() - lastBoostTime > CLEAN_INTERVAL;
    }

    public static boolean needsRescan() {
        return System.currentTimeMillis() - lastScanTime > CLEAN_INTERVAL;
    }
}
