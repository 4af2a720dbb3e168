// Stand-in for Google Mobile Ads (com.google.android.gms.ads): the ad service is not rebuilt,
// this plain stand-in only lets the app run. initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    /**
     * Does nothing here, unlike the SDK, which starts itself up.
     */
    public static void initialize(Context context, String appId) {
    }
}
