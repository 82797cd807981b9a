/*
 * Process-wide singleton that holds the current ad slot configuration and an AdTimeCache tracking
 * per-slot timing. init must run before any call that reaches cache or context, because the cache
 * is only created there. Configuration arrives from AdConfigLoader through updateAdMates, which
 * replaces the local map and forwards it to the cache. loadInterstitialAd gates first on slots
 * still loading, then on the no-fill period, then on the shared load interval.
 */
package com.bribetix.applockfingerprint.kolik.ad;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;

public class AdManager {

    /**
     * 广告单例
     */
    private static AdManager instance;
    /**
     * 外部传入的应用上下文
     */
    private Context context;

    /**
     * 各广告位广告配置
     */
    private HashMap<String, AdMate> adMates = new HashMap<>();
    /**
     * 广告时间缓存
     */
    private AdTimeCache cache;


    /**
     * Pairs the manager with the slot key a load refers to.
     */
    static class LoadTask {
        final AdManager manager;
        final String key;

        LoadTask(AdManager manager, String key) {
            this.manager = manager;
            this.key = key;
        }
    }

    /**
     * Same manager and key pairing as LoadTask, typed as an AdCallbackBase.
     */
    static class LoadCallback extends AdCallbackBase {
        final AdManager manager;
        final String key;

        LoadCallback(AdManager manager, String key) {
            this.manager = manager;
            this.key = key;
        }
    }


    /**
     * 已加载缓冲待显示的广告
     */
    private HashMap<String, Object> bufferedAds = new HashMap<>();
    /**
     * 已加载已缓存的广告
     */
    private HashMap<String, Object> loadedAds = new HashMap<>();
    /**
     * 被奖励的广告缓存
     */
    private HashMap<String, Object> rewardedAds = new HashMap<>();
    /**
     * 被显示的广告缓存
     */
    private HashMap<String, Object> shownAds = new HashMap<>();
    /**
     * 加载中的广告广告位
     */
    private HashSet<String> loadingAds = new HashSet<>();

    /**
     * 广告管理禁用位
     */
    private boolean enabled = true;

    /**
     * 单例构造
     */
    public static AdManager getInstance() {
        // The instance is created lazily on the first call.
        if (instance == null) {
            synchronized (AdManager.class) {
                instance = new AdManager();
            }
        }
        return instance;
    }

    private AdManager() {
    }

    /**
     * 初始化上下文：必须调用
     */
    public void init(Context context) {
        this.context = context;
        // The AdTimeCache constructor reads the persisted no-fill times; calling init again
        // replaces the cache and drops its in-memory timers and slot configuration.
        cache = new AdTimeCache(this, this.context);
    }

    /**
     * 载入服务器配置
     */
    public void syncServerConfig(String url) {
        AdConfigLoader loader = new AdConfigLoader(context);
        loader.syncServerConfig(url);
    }

    /**
     * 更新广告位配置
     */

    public void updateAdMates(HashMap<String, AdMate> newAdMates) {
        // A null or empty update keeps the previous slots; cache.updateAds applies the same rule.
        if (newAdMates != null && newAdMates.size() > 0) {
            adMates.clear();
            adMates.putAll(newAdMates);
        }

        cache.updateAds(newAdMates);

    }

    /**
     * 清除缓存
     */
    public void clearCache() {
        // Only buffer and reward click timers are cleared; load times and no-fill entries remain.
        cache.clearTimers();
    }

    private void onAdLoaded(String key) {
    }

    /**
     * 重置奖励完成标记
     */
    public void resetAdState(String key) {
        // Removes both flags for the key; a key with no entry is a no-op.
        rewardedAds.remove(key);
        shownAds.remove(key);
    }

    /**
     * 加载全屏插屏广告
     */
    public void loadInterstitialAd(String key) {
        AdCacheUtil.logDebug("loadInterstitialAd :加载插屏广告");
        // A key already present in loadingAds returns early, before any timing check.
        if (loadingAds.contains(key)) {
            AdCacheUtil.logDebug("loadInterstitialAd :插屏加载过程中");
            return;
        }
        // isNoFillExpired also removes and persists an entry whose hour has passed, so this check
        // changes stored state.
        if (!cache.isNoFillExpired(key)) {
            AdCacheUtil.logDebug("loadInterstitialAd :插屏广告在no-fill错误周期内");
            return;
        }
        AdCacheUtil.logDebug("loadInterstitialAd :插屏广告已过no-fill错误周期");

        // isSyncDue compares against a single stored interstitial time shared by all keys, with an
        // interval taken from this key's cacheTime.
        if (cache.isSyncDue(key)) {

        }

        AdCacheUtil.logDebug("loadInterstitialAd :插屏广告未过间隔时间");
    }


    /**
     * 释放资源
     */
    public void release() {

    }

}
