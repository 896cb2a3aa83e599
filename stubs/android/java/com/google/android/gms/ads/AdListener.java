// Stand-in for Google Mobile Ads (not served by any registry): no ad is ever filled.
package com.google.android.gms.ads;

/** Callbacks of a banner or interstitial ad; every one does nothing unless overridden. */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}
