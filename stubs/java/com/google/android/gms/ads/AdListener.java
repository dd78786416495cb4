// Stand-in for the ad network's listener (the real ad network can't be had here): the
// callbacks WidgetCfgActivity overrides. No ad is ever loaded, so nothing calls them.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** An ad was loaded. */
    public void onAdLoaded() {
    }

    /** The shown ad was closed. */
    public void onAdClosed() {
    }
}
