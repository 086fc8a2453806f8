/* Stand-in for Google Mobile Ads (com.google.android.gms.ads.LoadAdError): why an ad load failed (here
   always: no ad network is reachable, as this build has no ad service). */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
