/* Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdListener): banner events; override what you need. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}
