/*
 * Slot configuration that Gson fills from the config JSON. The id becomes the map key, and the
 * three millisecond periods are read by AdTimeCache.
 */
package com.bribetix.applockfingerprint.kolik.ad;

public class AdMate {
    /**
     * 广告id
     */
    private String id;
    /**
     * 广告缓存时间 ms
     */
    private long cacheTime;
    /**
     * 广告点击奖励时间 ms
     */
    private long rewardTime;

    /**
     * 广告缓冲时间 ms
     */
    private long bufferTime;

    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * AdTimeCache uses this value both as the cache validity period and as the interval between
     * interstitial loads.
     */
    public long getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    /**
     * A value of zero or less makes recordRewardClick record nothing, so the reward period always
     * reads as expired.
     */
    public long getRewardTime() {
        return rewardTime;
    }

    public void setRewardTime(long rewardTime) {
        this.rewardTime = rewardTime;
    }

    /**
     * A value of zero or less makes recordBufferStart record nothing, so the buffer period always
     * reads as expired.
     */
    public long getBufferTime() {
        return bufferTime;
    }

    public void setBufferTime(long bufferTime) {
        this.bufferTime = bufferTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
