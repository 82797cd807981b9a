/*
 * Static getters and setters for the app's settings, all kept in the one private SharedPreferences
 * file named appLocker. Each getter reads a single key and supplies a default when the key has
 * never been written. Each setter writes one key and calls commit, which saves to disk on the
 * calling thread before returning. The locked-app list is the only compound value: it is stored as
 * one string of package names joined by semicolons and is split back into a set on reading.
 */
package com.bribetix.applockfingerprint.kolik.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class AppPreferences {
    /**
     * Every accessor opens this same file, so all keys below share one namespace and must stay
     * distinct.
     */
    private static final String PREF_NAME = "appLocker";

    /**
     * Holds the locked package names as one semicolon-separated string, written by setLockedApps
     * and parsed by getLockedApps.
     */
    private static final String PRE_LOCKED_APPS = "pre_lockedApps";

    private static final String PRE_LOCK_MODE_PIN_PATTERN = "pre_lockMode_pin_pattern";
    private static final String PRE_LOCK_MODE = "pre_lockMode";
    private static final String PRE_LOCK_DELAY = "pre_lockDelay";
    private static final String PRE_LOCK_PATTERN_PASSWORD = "pre_lock_pattern_password";
    private static final String PRE_LOCK_PIN_PASSWORD = "pre_lock_pin_password";
    private static final String PRE_LOCK_INSTALL_APP = "pre_lock_install_app";
    private static final String PRE_VIBRATE = "preferences_vibrate";
    private static final String PRE_START_COUNT = "preferenceStartCount";
    private static final String PRE_HAS_RATE = "preferences_has_rate";
    private static final String PRE_LOAD_INTERSTITIAL_AD_TIME = "preferenceLoadInterstitialAdTime";
    private static final String PRE_THEME_PIN_ID = "preferences_theme_pin_id";
    private static final String PRE_THEME_PATTERN_ID = "preferences_theme_pattern_id";
    private static final String PRE_IN_STEALTH_MODE = "preferences_InStealthMode";
    private static final String PRE_RANDOM_KEYBOARD = "pre_random_keyboard";
    private static final String PRE_ENABLE_FINGERPRINT = "pre_enable_fingerprint";
    private static final String PRE_ENABLE_LOCKSCREEN = "preferences_enable_lockscreen";
    private static final String PRE_LOCKSCREEN_PASSWORD = "pre_lockscreen_password";
    private static final String PRE_NOTICE_LOCKSCREEN = "preferences_NOTICE_lockscreen";
    private static final String PRE_LAST_THEME_COUNT = "preferences_last_theme_count";
    private static final String PRE_THEME_COUNT_NOTIFY = "preferences_theme_count_notify";
    private static final String PRE_PERMIT_WINDOW = "preferences_permit_window";
    /*
     * PRE_LOCKED_APPS
     */

    public static HashSet<String> getLockedApps(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String excludedPackageNames = preferences.getString(PRE_LOCKED_APPS, "");
        HashSet<String> result = new HashSet<String>();
        // The empty check matters because splitting an empty string yields one empty element,
        // which would put "" into the set. With it, a missing or cleared key gives an empty set,
        // while "com.a;com.b" becomes the set {com.a, com.b}.
        if (!TextUtils.isEmpty(excludedPackageNames)) {
            result.addAll(Arrays.asList(excludedPackageNames.split(";")));
        }
        return result;
    }

    /**
     * Joins the set with semicolons in whatever order the set iterates, so {com.a, com.b} may be
     * stored as "com.a;com.b" or "com.b;com.a". A null or empty set stores "", which getLockedApps
     * reads back as an empty set.
     */
    public static void setLockedApps(Context context, HashSet<String> packageNames) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (packageNames != null && packageNames.size() > 0) {
            StringBuilder sb = new StringBuilder();
            int loop = 0;
            for (Iterator<String> iterator = packageNames.iterator(); iterator
                    .hasNext(); loop++) {
                // The separator goes before every name except the first, so the stored string has
                // no leading or trailing semicolon.
                if (loop > 0) {
                    sb.append(";");
                }
                sb.append(iterator.next());
            }

            editor.putString(PRE_LOCKED_APPS, sb.toString());
        } else {
            editor.putString(PRE_LOCKED_APPS, "");
        }
        // commit blocks until the write reaches disk; its boolean success value is not checked
        // here.
        editor.commit();
    }

    /*
     * PRE_LOCK_MODE_PIN_PATTERN
     */
    public static int getLockModePinPattern(Context context) {
        // Defaults to 1 when nothing has been stored; the stored number is returned as is, with no
        // range check.
        int pin_pattern = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(PRE_LOCK_MODE_PIN_PATTERN, 1);
        return pin_pattern;
    }

    public static void setLockModePinPattern(Context context, int pin_or_pattern) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(PRE_LOCK_MODE_PIN_PATTERN, pin_or_pattern).commit();
    }

    /*
    * PRE_LOCK_MODE
    */
    public static int getLockMode(Context context) {
        // Returns 0 until setLockMode has stored a value; no range check is applied.
        int mode = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(PRE_LOCK_MODE, 0);
        return mode;
    }

    public static void setLockMode(Context context, int mode) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(PRE_LOCK_MODE, mode).commit();
    }


    /*
     * PRE_LOCK_DELAY
     */
    public static long getLockDelay(Context context) {
        // Defaults to 60000 milliseconds, i.e. one minute, when no delay has been saved.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getLong(PRE_LOCK_DELAY, 60000l);
    }

    public static void setLockDelay(Context context, long millis) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putLong(PRE_LOCK_DELAY, millis).commit();
    }


    /*
     * PRE_LOCK_PATTERN_PASSWORD
     */
    public static String getLockPatternPassword(Context context) {
        // Returns the stored string exactly as setLockPatternPassword wrote it, or an empty string
        // when nothing was saved.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PRE_LOCK_PATTERN_PASSWORD, "");
    }

    public static void setLockPatternPassword(Context context, String psw) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(PRE_LOCK_PATTERN_PASSWORD, psw).commit();
    }

    /*
     * PRE_LOCK_PIN_PASSWORD
     */
    public static String getLockPinPassword(Context context) {
        // Same contract as the pattern value: the stored string, or an empty string when none was
        // saved.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PRE_LOCK_PIN_PASSWORD, "");
    }

    public static void setLockPinPassword(Context context, String psw) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(PRE_LOCK_PIN_PASSWORD, psw).commit();
    }
    /*
     * PRE_LOCK_INSTALL_APP
     */

    public static boolean isLockInstallApp(Context context) {
        // Defaults to true, unlike most flags here, so this option is on until it is turned off.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PRE_LOCK_INSTALL_APP, true);
    }

    public static void setLockInstallApp(Context context, boolean b) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(PRE_LOCK_INSTALL_APP, b).commit();
    }

    /*
    * PRE_VIBRATE
    */

    public static boolean isVibrate(Context context) {
        // Off by default until setVibrate stores true.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PRE_VIBRATE, false);
    }

    public static void setVibrate(Context context, boolean isChecked) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(PRE_VIBRATE, isChecked).commit();
    }


    /*
     * PRE_START_COUNT
     */
    public static int getStartCount(Context context) {
        // Returns 0 when nothing has been stored. The setter below overwrites the value rather
        // than adding to it, so any counting happens in the caller.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(PRE_START_COUNT, 0);
    }

    /**
     * Same single-key commit as the one-line setters, written out with a named editor.
     */
    public static void setStartCount(Context context, int startCount) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PRE_START_COUNT, startCount);
        editor.commit();
    }

    /*
     * PRE_HAS_RATE
     */

    public static boolean hasRated(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PRE_HAS_RATE, false);
    }

    public static void setHasRated(Context context, boolean hasRated) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PRE_HAS_RATE, hasRated);
        editor.commit();
    }

    /*
     * PRE_LOAD_INTERSTITIAL_AD_TIME
     */

    public static long getLoadInterstitialAdTime(Context context) {
        // When no time is stored, the default is the current time minus 4 * 60 * 60 * 1000 =
        // 14400000 ms, so a first read looks as if the last load were four hours ago. The default
        // is computed afresh on every read until updateInterstitialAdTime saves a value.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getLong(PRE_LOAD_INTERSTITIAL_AD_TIME, System.currentTimeMillis() - 4 * 60 * 60 * 1000);
    }

    /**
     * Stores the current wall-clock time, so the next getLoadInterstitialAdTime returns this
     * moment instead of the computed default.
     */
    public static void updateInterstitialAdTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(PRE_LOAD_INTERSTITIAL_AD_TIME, System.currentTimeMillis());
        editor.commit();
    }


    /*
     * PRE_THEME_PIN_ID
     */
    public static int getPinThemeId(Context context) {
        // Defaults to 0, while the pattern theme defaults to 2; the two theme ids are kept under
        // separate keys and do not affect each other.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(PRE_THEME_PIN_ID, 0);
    }

    public static void setPinThemeId(Context context, int position) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(PRE_THEME_PIN_ID, position).commit();
    }


    public static int getPatternThemeId(Context context) {
        // Defaults to 2 when no pattern theme has been chosen.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(PRE_THEME_PATTERN_ID, 2);
    }

    public static void setPatternThemeId(Context context, int position) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(PRE_THEME_PATTERN_ID, position).commit();
    }


    /*
     * PRE_IN_STEALTH_MODE
     */

    public static boolean isInStealthMode(Context context) {
        // Defaults to false until setInStealthMode stores true.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PRE_IN_STEALTH_MODE, false);
    }

    public static void setInStealthMode(Context context, boolean b) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(PRE_IN_STEALTH_MODE, b).commit();
    }

    /*
     * PRE_RANDOM_KEYBOARD
     */

    public static boolean isRandomKeyboard(Context context) {
        // Defaults to false, so the keyboard layout flag is off until it is set.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PRE_RANDOM_KEYBOARD, false);
    }

    public static void setRandomKeyboard(Context context, boolean b) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(PRE_RANDOM_KEYBOARD, b).commit();
    }


    /*
     * PRE_ENABLE_FINGERPRINT
     */

    public static boolean isFingerprintEnabled(Context context) {
        // Defaults to true, so fingerprint unlock counts as switched on until the user turns it
        // off. This stored flag is separate from whether the device can actually use a sensor.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PRE_ENABLE_FINGERPRINT, true);
    }

    public static void setFingerprintEnabled(Context context, boolean b) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(PRE_ENABLE_FINGERPRINT, b).commit();
    }

    /*
     * PRE_ENABLE_LOCKSCREEN
     */

    public static boolean isLockscreenEnabled(Context context) {
        // Defaults to false until setLockscreenEnabled stores true.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PRE_ENABLE_LOCKSCREEN, false);
    }

    public static void setLockscreenEnabled(Context context, boolean b) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(PRE_ENABLE_LOCKSCREEN, b).commit();
    }

    /*
     * PRE_LOCKSCREEN_PASSWORD
     */

    public static boolean isLockscreenPassword(Context context) {
        // Holds a boolean flag, not a password string; defaults to false.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PRE_LOCKSCREEN_PASSWORD, false);
    }

    public static void setLockscreenPassword(Context context, boolean b) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(PRE_LOCKSCREEN_PASSWORD, b).commit();
    }



    /*
     * PRE_NOTICE_LOCKSCREEN
     */

    public static boolean isNoticeLockscreen(Context context) {
        // Defaults to false until setNoticeLockscreen stores true.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PRE_NOTICE_LOCKSCREEN, false);
    }

    public static void setNoticeLockscreen(Context context, boolean b) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(PRE_NOTICE_LOCKSCREEN, b).commit();
    }

    /*
     * PRE_LAST_THEME_COUNT
     */

    public static int getLastThemeCount(Context context) {
        // Both theme counters default to 0 and are stored exactly as given, with no arithmetic
        // done here.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(PRE_LAST_THEME_COUNT, 0);
    }

    public static void setLastThemeCount(Context context, int count) {

        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PRE_LAST_THEME_COUNT, count);
        editor.commit();
    }

    /*
     * PRE_THEME_COUNT_NOTIFY
     */

    public static int getThemeCountNotify(Context context) {
        // Reads the second theme counter under its own key; it defaults to 0 and is independent of
        // the last theme count.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(PRE_THEME_COUNT_NOTIFY, 0);
    }

    public static void setThemeCountNotify(Context context, int count) {

        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PRE_THEME_COUNT_NOTIFY, count);
        editor.commit();
    }

    /*
     * PRE_PERMIT_WINDOW
     */

    public static boolean isPermitWindow(Context context) {
        // Defaults to false until setPermitWindow stores true.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PRE_PERMIT_WINDOW, false);
    }

    public static void setPermitWindow(Context context, boolean b) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PRE_PERMIT_WINDOW, b);
        editor.commit();
    }
}
