/*
 * FrameworkAppsActivity implements this and registers itself with Update, finishing its start-up
 * in the callback.
 */
package com.brisavel.frameworkapps;

public interface OnUpdateListener {

	public void onUpdateSuccessful(String bannerAdNetwork, String interstitialAdNetwork, String rectangleAdNetwork, String admobBannerId, String admobInterstitialId, String admobRewardedId, String admobRewardedInterstitialId, String admobRectangleId);

}
