/*
 * Persists a map of slot keys to no-fill timestamps as JSON in the private "AdCache" shared
 * preferences under "noFillTime", and reads it back with Gson. AdTimeCache loads it once when
 * constructed and writes it again whenever a no-fill entry is added or expires.
 */
package com.bribetix.applockfingerprint.kolik.ad;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * 广告缓存的工具类
 */
public class AdCacheUtil {
    private static final String TAG = "AdCacheUtil";

    /**
     * The body is empty, so every debug trace routed through this method produces no output.
     */
    public static void logDebug(String msg) {
    }

    /**
     * 保存NoFill时间
     */
    public static void saveNoFillTimes(HashMap<String, Long> noFillTime, Context appContext) {
        // A null or empty map returns before writing, so the stored value stays as it was.
        if (noFillTime == null || noFillTime.size() == 0) {
            return;
        }
        Gson gson = new Gson();
        String json = gson.toJson(noFillTime);
        Log.i(TAG, "serializeNoFillTime: " + json);
        // commit() writes synchronously on the calling thread before returning.
        appContext.getSharedPreferences("AdCache", Context.MODE_PRIVATE).edit().putString("noFillTime", json).commit();
    }

    /**
     * 加载noFill时间map
     */
    public static Map<String, Long> loadNoFillTimes(Context appContext) {
        // A missing key yields "", which makes the method return null rather than an empty map.
        String json = appContext.getSharedPreferences("AdCache", Context.MODE_PRIVATE).getString("noFillTime", "");
        Log.i(TAG, "reserializeNoFillTime: " + json);
        Map<String, Long> noFillTime = null;
        if (!TextUtils.isEmpty(json)) {
            // The TypeToken keeps the generic Map<String, Long> type, so Gson builds Long values
            // instead of its default Double for JSON numbers.
            Type type = new TypeToken<Map<String, Long>>() {
            }.getType();
            Gson gson = new Gson();
            noFillTime = gson.fromJson(json, type);
        }
        return noFillTime;
    }


}
