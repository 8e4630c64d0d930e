// Stand-in for the Google Mobile Ads SDK (not served by any registry): the reward a rewarded ad grants; none is ever granted here.
package com.google.android.gms.ads.rewarded;

/**
 * Lacks the library's getAmount and getType.
 */
public interface RewardItem {
}
