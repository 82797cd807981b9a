/*
 * Tracks per-slot ad timing: load times, reward click times, buffer start times and no-fill times,
 * each a map from slot key to a System.currentTimeMillis() stamp. Each check compares elapsed time
 * with a period from the slot's AdMate, or with a fixed default when the slot is not configured,
 * in which case it asks the manager to fetch configuration. Only no-fill times outlive the
 * process: they are loaded in the constructor and saved through AdCacheUtil on every change. The
 * maps are plain HashMaps with no locking.
 */
package com.bribetix.applockfingerprint.kolik.ad;

import android.content.Context;

import com.bribetix.applockfingerprint.kolik.util.AppPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告时间缓存：加载时间、获取时间以及获取结果错误时间
 */
public class AdTimeCache {

    /**
     * Used only to start a configuration fetch when no slots are known.
     */
    private AdManager manager;
    private Context context;

    /**
     * 广告位列表
     */
    private final HashMap<String, AdMate> ads = new HashMap<>();
    /**
     * 广告加载时间记录
     */
    private final HashMap<String, Long> loadTimes = new HashMap<>();
    /**
     * No filled 记录时间
     */
    private final HashMap<String, Long> noFillTimes = new HashMap<>();

    /**
     * 点击奖励时间记录
     */
    private final HashMap<String, Long> rewardClickTimes = new HashMap<>();
    /**
     * 进入缓冲的时间记录
     */
    private final HashMap<String, Long> bufferStartTimes = new HashMap<>();

    public AdTimeCache(AdManager manager, Context context) {
        this.manager = manager;
        this.context = context;
        try {
            // Malformed stored JSON makes Gson throw; the catch lets the cache start with no
            // no-fill entries.
            Map<String, Long> times = AdCacheUtil.loadNoFillTimes(context);
            if (times != null && times.size() > 0) {
                noFillTimes.putAll(times);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 记录给广告的点击奖励时间
     *
     * @param key 指示具体广告缓存
     */
    public void recordRewardClick(String key) {
        AdMate mate = ads.get(key);
        // An unconfigured slot or a non-positive rewardTime records nothing.
        long limit = mate == null ? 0L : mate.getRewardTime();
        if (limit > 0) {
            rewardClickTimes.put(key, System.currentTimeMillis());
        }
    }

    /**
     * 判断点击奖励周期是否已过
     */
    public boolean isRewardExpired(String key) {
        AdMate mate = ads.get(key);
        // A slot with no config or no recorded click counts as expired.
        if (mate == null || rewardClickTimes.get(key) == null) {
            return true;
        }

        long valid = mate.getRewardTime();
        long click = rewardClickTimes.get(key);
        // Strictly greater: with rewardTime 60000, a click 60000 ms ago is still in the period,
        // while one 60001 ms ago is expired.
        if (System.currentTimeMillis() - click > valid) {
            AdCacheUtil.logDebug("getNativeAd :该广告已过点击奖励周期");
            return true;
        }
        AdCacheUtil.logDebug("getNativeAd :该广告点击奖励周期内");
        return false;
    }


    /**
     * 记录缓冲开始时间
     */
    public void recordBufferStart(String key) {
        AdMate mate = ads.get(key);
        // An unconfigured slot or a non-positive bufferTime records nothing.
        long limit = mate == null ? 0L : mate.getBufferTime();
        if (limit > 0) {
            bufferStartTimes.put(key, System.currentTimeMillis());
        }
    }

    /**
     * 判断缓冲周期是否已过
     */
    public boolean isBufferExpired(String key) {
        AdMate mate = ads.get(key);
        if (mate == null || bufferStartTimes.get(key) == null) {
            return true;
        }

        long valid = mate.getBufferTime();
        long start = bufferStartTimes.get(key);
        // Same strict comparison as the reward check, using bufferTime.
        if (System.currentTimeMillis() - start > valid) {
            AdCacheUtil.logDebug("getNativeAd :该广告已过缓冲周期");
            return true;
        }
        AdCacheUtil.logDebug("getNativeAd :该广告在缓冲周期内");
        return false;
    }


    /**
     * 清除记录
     */
    public void clearTimers() {
        // Load times and no-fill times are left untouched.
        bufferStartTimes.clear();
        rewardClickTimes.clear();
    }


    /**
     * 判断广告位有没有处于可加载状态
     */
    public boolean isNoFillExpired(String key) {
        //判断广告位有没有在No_Fill状态
        Long rerurnTime = noFillTimes.get(key);
        if (rerurnTime == null) {
            return true;
        }

        // The period is a fixed hour (3,600,000 ms) whatever the config says: an entry 59 minutes
        // old returns false, while one 61 minutes old is removed, saved and returns true.
        if (System.currentTimeMillis() - rerurnTime < 60 * 60 * 1000) {
            AdCacheUtil.logDebug("getNativeAd :该广告在No-fill错误周期内");
            return false;
        }
        AdCacheUtil.logDebug("getNativeAd :该广告已过No-fill错误周期");

        noFillTimes.remove(key);
        // If this removal empties the map, saveNoFillTimes writes nothing, so the old JSON is
        // reloaded on the next start and expires again here.
        AdCacheUtil.saveNoFillTimes(noFillTimes, context);
        return true;
    }

    /**
     * 记录广告加载时间
     */
    public void recordLoadTime(String key) {
        loadTimes.put(key, System.currentTimeMillis());
    }


    /**
     * no fill 错误记录
     */
    public void recordNoFill(String key) {
        // Overwrites any earlier stamp, which restarts the hour for this key.
        noFillTimes.put(key, System.currentTimeMillis());
        AdCacheUtil.saveNoFillTimes(noFillTimes, context);
    }

    /**
     * 检查缓存是否仍有效
     */
    public boolean isCacheValid(String key) {
        Long loadTime = loadTimes.get(key);
        Long valid;
        AdMate mate = ads.get(key);
        if (mate == null) {
            // Default 30 minutes when the slot is not configured.
            valid = 30 * 60 * 1000L;
            fetchConfigIfEmpty();
        } else {
            valid = mate.getCacheTime();
        }
        // A missing load time counts as 0, so the elapsed value is the full epoch time and the
        // cache is never valid; with cacheTime 600000 and a load 300000 ms ago, 300000 < 600000
        // gives true.
        return System.currentTimeMillis() - (loadTime == null ? 0 : loadTime) < valid;
    }


    /**
     * 是否过了加载时间间隔
     */
    public boolean isSyncDue(String key) {
        // One stored time serves every key, because the lookup takes only the context.
        long lastTime = AppPreferences.getLoadInterstitialAdTime(context);
        Long duration;
        AdMate mate = ads.get(key);
        if (mate == null) {
            // 90 minutes is 5,400,000 ms; a configured slot uses its cacheTime instead, and
            // elapsed time equal to the duration already counts as due.
            duration = 90 * 60 * 1000L; //默认间隔时间90分钟
            fetchConfigIfEmpty();
        } else {
            duration = mate.getCacheTime();
        }
        return System.currentTimeMillis() - lastTime >= duration;
    }

    /**
     * 标记时间
     */
    public void markSynced() {
        // Stores the time that isSyncDue later reads back.
        AppPreferences.updateInterstitialAdTime(context);
    }


    /**
     * 当没有拿到广告位配置时要去读取一次
     */
    private void fetchConfigIfEmpty() {
        // Runs only when no slots are configured; while a request is pending, AdConfigLoader's
        // syncing flag drops repeat calls.
        if (ads.size() == 0) {
            AdCacheUtil.logDebug("getNativeAd :无服务器缓存时间，去检查");
            manager.syncServerConfig("https://raw.githubusercontent.com/example-user/TestServer/master/ad_applock_config2.json");
        }
    }


    /**
     * 更新广告位配置
     */
    public void updateAds(HashMap<String, AdMate> serverAdMates) {
        // A null or empty map is ignored; otherwise the whole slot map is replaced, not merged.
        if (serverAdMates != null && serverAdMates.size() > 0) {
            AdCacheUtil.logDebug("updateCacheServerTime：更新服务器广告缓存时间");
            ads.clear();
            ads.putAll(serverAdMates);
        }
    }
}
