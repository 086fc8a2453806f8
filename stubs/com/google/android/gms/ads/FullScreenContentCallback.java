/* Stand-in for Google Mobile Ads (com.google.android.gms.ads.FullScreenContentCallback): events of a
   full-screen (interstitial) ad; override what you need. */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
