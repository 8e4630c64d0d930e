/*
 * Handles a shown rewarded ad, like the interstitial content callback. When the ad appears it
 * applies the stored mute choice and sets the showing flag. Dismissal or a show failure unmutes,
 * clears the rewarded slot, starts a new rewarded load and clears the flag; only the failure path
 * calls and clears the close listener.
 */
package com.brisavel.frameworkappsads;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

class AdActivityRewardedFullScreenContentCallback extends FullScreenContentCallback {
    final AdActivity.AdActivityRewardedAdLoadCallback callback;

    AdActivityRewardedFullScreenContentCallback(AdActivity.AdActivityRewardedAdLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Called when fullscreen content is dismissed.
        callback.adActivity.muteAds(false);
        // The slot is cleared before adMobLoadRewarded, so the next load result is what fills it.
        callback.adActivity.rewardedAd = null;
        callback.adActivity.adMobLoadRewarded();
        callback.adActivity.interstitialShowing = false;
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        // Called when fullscreen content failed to show.
        callback.adActivity.muteAds(false);
        callback.adActivity.rewardedAd = null;
        callback.adActivity.adMobLoadRewarded();
        callback.adActivity.interstitialShowing = false;
        if(callback.adActivity.onInterstitialAdClosedListener != null) {
            callback.adActivity.onInterstitialAdClosedListener.onAdClosed();
            callback.adActivity.onInterstitialAdClosedListener = null;
        }
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // Called when fullscreen content is shown.
        callback.adActivity.muteAds(callback.adActivity.getMuteAdsPreference());
        callback.adActivity.interstitialShowing = true;
    }
}
