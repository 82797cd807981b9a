/*
 * Fetches the ad slot configuration, a JSON array of AdMate objects, through the application's
 * shared OkHttp client and hands it to AdManager as a map keyed by id. A request that fails at the
 * network level falls back to the bundled asset "config.json". A static syncing flag is shared by
 * every loader, so only one request is in flight at a time; it is set before enqueue and cleared
 * at the end of either callback. A reply served from the HTTP cache is logged but not applied.
 */
package com.bribetix.applockfingerprint.kolik.ad;

import android.content.Context;
import android.text.TextUtils;

import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.Request;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bribetix.applockfingerprint.kolik.LockApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AdConfigLoader {

    /**
     * Static, so it spans all loader instances; it is true only while a request is outstanding.
     */
    private static boolean syncing = false;

    private Context context;

    public AdConfigLoader(Context context) {
        this.context = context;
    }

    /**
     * 同步服务器配置
     */
    public void syncServerConfig(String url) {
        // A call made while a request is pending returns at once and queues nothing.
        if (syncing) {
            AdCacheUtil.logDebug("syncServerConfig：正在同步服务器");
            return;
        }
        // A null or empty url returns before the flag is set, so later syncs are not blocked.
        if (TextUtils.isEmpty(url)) return;
        syncing = true;
        // maxAge of 4 hours lets a stored response up to four hours old answer the call; such a
        // reply has a non-null cacheResponse and is skipped below.
        Request request = new Request.Builder().url(url).
                cacheControl(new okhttp3.CacheControl.Builder().maxAge(4, TimeUnit.HOURS).build()).
                build();
        LockApplication.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // Only transport failures reach the asset fallback; an HTTP error status arrives
                // in onResponse instead.
                loadAssetConfig("config.json");
                syncing = false;
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // Thrown into the local catch, which only prints it, so a non-2xx status
                        // applies neither server nor asset config.
                        throw new IOException("Unexpected code " + response);
                    } else {
                        //根据Response，判断是否使用了缓存
                        if (response.cacheResponse() == null) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<AdMate>>() {
                            }.getType();
                            // string() reads the whole body into memory; Gson returns null for an
                            // empty body, which the size check then skips.
                            List<AdMate> adMates = gson.fromJson(response.body().string(), type);
                            if (adMates != null && adMates.size() > 0) {
                                HashMap<String, AdMate> adMatesMap = new HashMap<>();
                                // Entries with a duplicate id overwrite earlier ones, so the last
                                // entry for an id wins.
                                for (AdMate mate : adMates) {
                                    adMatesMap.put(mate.getId(), mate);
                                }
                                AdCacheUtil.logDebug("OkHttp：" + adMatesMap.toString());

                                // This runs on OkHttp's callback thread, not the main thread.
                                AdManager.getInstance().updateAdMates(adMatesMap);//通知AdManager进行更新
                            }

                            AdCacheUtil.logDebug("OkHttp：读取服务器配置文件--Net");
                        } else {
                            //来自缓存
                            AdCacheUtil.logDebug("OkHttp：读取服务器配置文件--Cache");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The body is closed after the try on every path, including when parsing threw.
                if (response.body() != null) {
                    response.body().close();
                }
                // Cleared only after the body is closed, so the next sync cannot begin earlier.
                syncing = false;
            }
        });
    }

    /**
     * 读取本地广告配置文件：服务器未读取到时
     */
    private void loadAssetConfig(String key) {
        // Runs synchronously on the caller's thread, which here is the OkHttp failure callback.
        AdCacheUtil.logDebug("readAssetConfig：读取本地配置文件");
        InputStream is = null;
        try {
            is = context.getAssets().open(key);
            Gson gson = new Gson();
            Type type = new TypeToken<List<AdMate>>() {
            }.getType();
            // The asset uses the same format as the server: a JSON array parsed into a list of
            // AdMate.
            List<AdMate> adMates = gson.fromJson(new InputStreamReader(is), type);
            // An empty or unparsable file changes nothing, so the previous slot configuration
            // stays in effect.
            if (adMates != null && adMates.size() > 0) {
                HashMap<String, AdMate> adMatesMap = new HashMap<>();
                for (AdMate mate : adMates) {
                    adMatesMap.put(mate.getId(), mate);
                }
                AdCacheUtil.logDebug("readAssetConfig：" + adMatesMap.toString());
                AdManager.getInstance().updateAdMates(adMatesMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AdCacheUtil.logDebug("readAssetConfig：读取本地配置文件 失败");
        } finally {
            // Closing in finally releases the asset stream even when parsing throws.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
