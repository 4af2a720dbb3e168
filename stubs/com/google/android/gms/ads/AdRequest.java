// Stand-in for Google Mobile Ads (com.google.android.gms.ads): the ad service is not rebuilt,
// this plain stand-in only lets the app run. An empty ad request.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
