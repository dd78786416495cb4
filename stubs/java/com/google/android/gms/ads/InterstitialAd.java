// Stand-in for the ad network's full-screen ad (the real ad network can't be had here): it
// keeps the last request it is given and never has an ad loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public AdRequest lastRequest;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
    }

    /** Whether an ad is loaded: never here. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad; there is none. */
    public void show() {
    }
}
