/*
 * Handles a shown interstitial for the activity reached through its load callback. When the ad
 * appears it applies the stored mute choice and marks an ad as showing. When the ad is dismissed
 * or fails to show, it unmutes, clears the spent ad, starts loading the next one, clears the
 * showing flag, then calls the close listener and clears it.
 */
package com.brisavel.frameworkappsads;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

class AdActivityInterstitialFullScreenContentCallback extends FullScreenContentCallback {
    final AdActivity.AdActivityInterstitialAdLoadCallback callback;

    AdActivityInterstitialFullScreenContentCallback(AdActivity.AdActivityInterstitialAdLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Called when fullscreen content is dismissed.
        callback.adActivity.muteAds(false);
        // The spent ad is cleared before the reload, so showInterstitial reports a close instead
        // of reusing it until the new ad arrives.
        callback.adActivity.interstitialAd = null;
        callback.adActivity.adMobLoadInterstitial();
        callback.adActivity.interstitialShowing = false;
        if(callback.adActivity.onInterstitialAdClosedListener != null) {
            callback.adActivity.onInterstitialAdClosedListener.onAdClosed();
            // Clearing the listener after the call keeps a later event from reporting the same
            // close twice.
            callback.adActivity.onInterstitialAdClosedListener = null;
        }
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        // Called when fullscreen content failed to show.
        callback.adActivity.muteAds(false);
        callback.adActivity.interstitialAd = null;
        callback.adActivity.adMobLoadInterstitial();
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
        // onStart and onResume read this flag to reapply the mute choice when the user returns
        // mid-ad.
        callback.adActivity.interstitialShowing = true;
    }
}
