// Stand-in for Google Mobile Ads (com.google.android.gms.ads): the ad service is not rebuilt,
// this plain stand-in only lets the app run. loadAd marks it loaded, show() "shows" no ad and closes it.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Unlike the SDK, loading and closing happen at once, synchronously.
 */
public class InterstitialAd {

    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null)
            listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        if (listener != null)
            listener.onAdClosed();
    }
}
