/* Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest): a request for an ad; this
   build has no ad network, so every load with it fails. */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
