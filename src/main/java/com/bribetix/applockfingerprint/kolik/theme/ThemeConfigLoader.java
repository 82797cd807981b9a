/*
 * Builds the theme catalog as an insertion-ordered map keyed by the theme id written as a decimal
 * string. Local loading tries three sources in order: the cached JSON file "themesConfig.cache",
 * the bundled asset themes.json, and a hard-coded list. sync fetches the remote JSON list
 * asynchronously with OkHttp. A fresh network list at least as large as ThemeManager's current map
 * overwrites the cache file and may post a new-themes notification, and the parsed map is passed
 * to the listener. saveThemes writes the same JSON array format that parseThemes reads back.
 */
package com.bribetix.applockfingerprint.kolik.theme;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.Request;

import com.crashlytics.android.Crashlytics;
import com.bribetix.applockfingerprint.kolik.LockApplication;
import com.bribetix.applockfingerprint.kolik.R;
import com.bribetix.applockfingerprint.kolik.SetupPasswordActivity;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.CacheUtils;
import com.tracking.analytics.EventLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 此类完全遵守本地优先原则，不在构造函数里请求远程配置信息
 */

public class ThemeConfigLoader {
    /**
     * Used for cache files, assets, preferences and notifications, including from the OkHttp
     * callback thread.
     */
    private Context context;
    /**
     * Static, so it is shared by every loader: a sync from any instance returns early until the
     * running request's callback clears it.
     */
    private static boolean syncing = false;

    public ThemeConfigLoader(Context context) {
        this.context = context;
    }

    /**
     * 连接远程服务器获取theme信息
     */
    public void sync(final ThemesListener listener, final boolean noCache) {
        if (syncing) {
            ThemeHelper.report("正在同步服务器--return");
            return;
        } else {
            ThemeHelper.report("正在同步服务器");
        }

        // Set before enqueue and cleared at the end of both onFailure and onResponse, so each path
        // lets a later sync run again.
        syncing = true;

        // noCache uses CacheControl.FORCE_NETWORK; otherwise a 4-hour max-age goes with the
        // request.
        okhttp3.CacheControl build = noCache ? okhttp3.CacheControl.FORCE_NETWORK : new okhttp3.CacheControl.Builder().maxAge(4, TimeUnit.HOURS).build();

        Request request = new Request.Builder()
                .url("https://themes.example/raw/Applock_Fingerprint")
                .cacheControl(build)
                .build();

        final okhttp3.Call call = LockApplication.getHttpClient().newCall(request);

        // OkHttp runs these callbacks on a background thread, so the listener is called off the
        // main thread.
        call.enqueue(new Callback() {
            public void onFailure(okhttp3.Call call, IOException e) {
                ThemeHelper.report("同步服务器onFailure");
                syncing = false;

            }

            public void onResponse(okhttp3.Call call, Response response) {
                try {
                    // When response.isSuccessful() is false the exception goes to the catch below; syncing is
                    // still cleared after it.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    } else {
                        // A response that has a cacheResponse, which can happen when noCache is
                        // false and the HTTP cache is within the 4-hour max-age, skips parsing,
                        // the cache file and the listener.
                        if (response.cacheResponse() == null) {
                            // string() reads the whole body into memory and can be called only
                            // once per response.
                            final String jsonData = response.body().string();


                            // Null when the JSON is malformed or the array is empty.
                            final LinkedHashMap<String, Theme> themes = parseThemes(jsonData);

                            // Keeps a shorter or failed list out of the cache file: with 9 themes
                            // in memory and 8 received, nothing is saved.
                            if (themes != null && themes.size() >= ThemeManager.getInstance().getThemes().size()) {
                                CacheUtils.saveCache(context, "themesConfig.cache", jsonData);


                                // Notifies only when the count exceeds the last recorded one:
                                // recorded 9 and 11 received gives a notification and stores 11,
                                // and a later sync with 11 stays silent.
                                if (AppPreferences.getThemeCountNotify(context) < themes.size()) {
                                    try {
                                        // The request code 1 and notification id 1000 are fixed,
                                        // so a newer notification replaces an earlier one.
                                        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, new Intent(context, SetupPasswordActivity.class), PendingIntent.FLAG_ONE_SHOT);
                                        Notification notification = new NotificationCompat.Builder(context)
                                                .setSmallIcon(R.drawable.ic_notification_small)
                                                .setContentTitle("Applock")
                                                .setContentText("New themes are waiting for you! Come and have a try~")
                                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                                                .setContentIntent(contentIntent)
                                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                                .setAutoCancel(true)
                                                .build();
                                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1000, notification);
                                        EventLogger.logEvent("Theme_Notification_succeed");
                                    } catch (Exception e) {
                                        // The count at the next step is still recorded after a
                                        // failure, so the same count never triggers another
                                        // attempt.
                                        Crashlytics.logException(e);
                                        Crashlytics.log("Notification failed");
                                    }
                                    AppPreferences.setThemeCountNotify(context, themes.size());
                                }
                            }

                            // The listener gets the parsed map even when it is null or smaller
                            // than the current one; ThemeManager.onThemesLoaded applies its own
                            // size check.
                            if (listener != null) {
                                listener.onThemesLoaded(themes);
                            }

                            ThemeHelper.report("OkHttp：读取服务器主题文件--Net");
                        } else {
                            ThemeHelper.report("OkHttp：读取服务器主题文件--Cache");
                        }

                        Log.i("ThemeServer", "onAsyncResult: " + Thread.currentThread().getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Closes the body on every path that reaches here, including when the status check
                // threw before anything was read.
                if (response.body() != null) {
                    response.body().close();
                }

                syncing = false;
            }
        });
    }

    /**
     * Never returns null or an empty map, because the hard-coded list is the last fallback.
     * Raising the stored notify count to the local size means themes known at startup do not count
     * as new: 10 bundled themes followed by a remote list of 10 posts no notification.
     */
    public LinkedHashMap<String, Theme> loadThemes() {
        LinkedHashMap<String, Theme> themes = null;
        final String jsonData = CacheUtils.loadCache(context, "themesConfig.cache");

        if (TextUtils.isEmpty(jsonData)) {
            ThemeHelper.report("读取asset");
            themes = loadThemesFromAssets();
        } else {
            ThemeHelper.report("读取服务器缓存");
            themes = parseThemes(jsonData);
        }

        // Also reached when the cache file holds JSON that does not parse; the assets are then
        // skipped and the hard-coded list is used.
        if (themes == null || themes.size() == 0) {
            themes = defaultThemes();
        }

        if (AppPreferences.getThemeCountNotify(context) < themes.size()) {
            AppPreferences.setThemeCountNotify(context, themes.size());
        }

        return themes;
    }

    /**
     * Serializes the map values in iteration order as a JSON array and overwrites the cache file,
     * so the next loadThemes returns this map instead of the assets.
     */
    public void saveThemes(LinkedHashMap<String, Theme> themes) {
        List<Theme> list = new ArrayList<>(themes.values());

        Type type = new com.google.gson.reflect.TypeToken<List<Theme>>() {
        }.getType();
        String s = new com.google.gson.Gson().toJson(list, type);
        if (!TextUtils.isEmpty(s)) {
            CacheUtils.saveCache(context, "themesConfig.cache", s);
        }
    }

    /**
     * Returns null when the asset is missing or unreadable or holds an empty array; the stream is
     * closed in finally on every path.
     */
    public LinkedHashMap<String, Theme> loadThemesFromAssets() {
        InputStream in = null;
        try {
            in = context.getAssets().open("themes.json");

            com.google.gson.Gson gson = new com.google.gson.Gson();
            Type type = new com.google.gson.reflect.TypeToken<List<Theme>>() {
            }.getType();
            List<Theme> list = gson.fromJson(new InputStreamReader(in), type);


            if (list != null && list.size() > 0) {
                LinkedHashMap<String, Theme> map = new LinkedHashMap<>();
                for (Theme theme : list) {
                    // A repeated id replaces the earlier value but keeps the earlier position,
                    // because LinkedHashMap keeps insertion order on re-put.
                    map.put(theme.getId() + "", theme);
                }

                return map;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Same mapping as loadThemesFromAssets, but from a string; any parse exception is printed and
     * turned into null.
     */
    private LinkedHashMap<String, Theme> parseThemes(String jsonData) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            Type type = new com.google.gson.reflect.TypeToken<List<Theme>>() {
            }.getType();

            List<Theme> list = gson.fromJson(jsonData, type);

            if (list != null && list.size() > 0) {
                LinkedHashMap<String, Theme> map = new LinkedHashMap<String, Theme>();
                for (Theme theme : list) {
                    map.put(theme.getId() + "", theme);
                }

                return map;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Insertion order gives an iteration order of 2, 0, 4, 3, 5, 6, 1, 7, 8, 15 rather than id
     * order. Ids 0 and 2, the fallbacks ThemeManager switches to, are both present. Only the
     * resType 2000 entry sets a package name, which ThemeManager passes to ThemeResources.init.
     */
    private LinkedHashMap<String, Theme> defaultThemes() {
        LinkedHashMap<String, Theme> themes = new LinkedHashMap<String, Theme>();

        Theme theme2 = new Theme();
        theme2.setId(2);
        theme2.setName("Default Pattern");
        theme2.setResType(1000);
        theme2.setThemeType(200);
        theme2.setPreviewUrl("https://i.imgur.com/AMtDBMw.jpg");
        theme2.setNew(false);
        themes.put("2", theme2);

        Theme theme3 = new Theme();
        theme3.setId(0);
        theme3.setName("Default Pin");
        theme3.setResType(1000);
        theme3.setThemeType(100);
        theme3.setPreviewUrl("https://i.imgur.com/jLrJcpJ.jpg");
        theme3.setNew(false);
        themes.put("0", theme3);

        Theme theme4 = new Theme();
        theme4.setId(4);
        theme4.setName("Night sky");
        theme4.setResType(1000);
        theme4.setThemeType(200);
        theme4.setPreviewUrl("https://i.imgur.com/XgYpgao.jpg");
        theme4.setNew(false);
        themes.put("4", theme4);

        Theme theme5 = new Theme();
        theme5.setId(3);
        theme5.setName("Steel mesh");
        theme5.setResType(1000);
        theme5.setThemeType(100);
        theme5.setPreviewUrl("https://i.imgur.com/rIBV6eW.jpg");
        theme5.setNew(false);
        themes.put("3", theme5);


        Theme theme6 = new Theme();
        theme6.setId(5);
        theme6.setName("Night sky");
        theme6.setResType(1000);
        theme6.setThemeType(200);
        theme6.setPreviewUrl("https://i.imgur.com/8GXGJ4j.png");
        theme6.setNew(false);
        themes.put("5", theme6);

        Theme theme7 = new Theme();
        theme7.setId(6);
        theme7.setName("Girl Love");
        theme7.setResType(1000);
        theme7.setThemeType(200);
        theme7.setPreviewUrl("https://i.imgur.com/aVAkZzk.jpg");
        theme7.setNew(false);
        themes.put("6", theme7);


        Theme theme8 = new Theme();
        theme8.setId(1);
        theme8.setName("Water Blur");
        theme8.setResType(1000);
        theme8.setThemeType(100);
        theme8.setPreviewUrl("https://i.imgur.com/rIBV6eW.jpg");
        theme8.setNew(false);
        themes.put("1", theme8);

        Theme theme9 = new Theme();
        theme9.setId(7);
        theme9.setName("Lock button2");
        theme9.setResType(1000);
        theme9.setThemeType(200);
        theme9.setPreviewUrl("https://i.imgur.com/iM9Wtk0.jpg");
        theme9.setNew(false);
        themes.put("7", theme9);

        Theme theme10 = new Theme();
        theme10.setId(8);
        theme10.setName("Christmas");
        theme10.setResType(1000);
        theme10.setThemeType(200);
        theme10.setPreviewUrl("https://i.imgur.com/VXom1WL.jpg");
        theme10.setNew(false);
        themes.put("8", theme10);


        Theme themeNet2 = new Theme();
        themeNet2.setId(15);
        themeNet2.setName("Valentines");
        themeNet2.setResType(2000);
        themeNet2.setThemeType(200);
        themeNet2.setPackageName("com.bribetix.applockfingerprint.kolik.plugin.valentines");
        themeNet2.setPreviewUrl("https://i.imgur.com/aVAkZzk.jpg");
        themeNet2.setNew(false);
        themes.put("15", themeNet2);

        return themes;
    }

    /**
     * Receives the freshly parsed network map on the HTTP callback thread; the map may be null.
     */
    public interface ThemesListener {
        void onThemesLoaded(LinkedHashMap<String, Theme> themes);
    }
}
