// Stand-in for the Google Mobile Ads SDK (not served by any registry): a rewarded interstitial; none is ever loaded here.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;

import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedInterstitialAd {
    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
