// Stand-in for Google Mobile Ads (com.google.android.gms.ads): the ad service is not rebuilt,
// this plain stand-in only lets the app run. a() is called when loaded, c() when closed.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
