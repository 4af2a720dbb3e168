// Stand-in for Google Mobile Ads (com.google.android.gms.ads): the ad service is not rebuilt,
// this plain stand-in only lets the app run. onAdLoaded() is called when loaded, onAdClosed() when closed.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void b() {
    }

    public void onAdClosed() {
    }

    public void d() {
    }
}
