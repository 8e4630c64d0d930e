// Stand-in for the Google Mobile Ads SDK (not served by any registry): the outcome of MobileAds.initialize; no adapters are reported.
package com.google.android.gms.ads.initialization;

/**
 * Lacks the library's getAdapterStatusMap.
 */
public interface InitializationStatus {
}
