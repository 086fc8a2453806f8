/* Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdError): why an ad could not be loaded or shown. */
package com.google.android.gms.ads;

public class AdError {
}
