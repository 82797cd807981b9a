package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for the ad network's full-screen interstitial ad. No ad ever loads here: loadAd only
 * logs, so isLoaded() stays false and show() does nothing.
 */
public class InterstitialAd {

    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "loadAd " + adUnitId + ": no ad network here");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
