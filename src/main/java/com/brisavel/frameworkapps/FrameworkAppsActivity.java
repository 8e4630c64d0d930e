/*
 * Base activity that shows a splash screen, waits for an update check, and then sets up rate
 * prompts, notifications and the real content. init stores the layout and settings in fields,
 * shows the splash layout, and starts Update with this activity as its listener. The main content
 * layout is set, the init listener is called, and isInit is set only in the onUpdateSuccessful
 * callback, so no view of the main layout exists before it.
 */
package com.brisavel.frameworkapps;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class FrameworkAppsActivity extends Activity implements OnUpdateListener {

	String appNamePrefs;
	String appName;
	int daysUntilPromptRate;
	int launchesUntilPromptRate;
	Bundle savedInstanceState;
	int layoutResID;
	boolean scaleEnabled;
	int mainFixViewResId;

	OnInitListener initListener;
	OnPurchaseListener purchaseListener;

	/**
	 * Becomes true only at the end of onUpdateSuccessful, once the main layout is in place.
	 */
	public boolean isInit = false;

	float scale = 1.0f;

	/**
	 * Defaults to premium; the result is passed on to Update.
	 */
	public boolean isPremium() {
		// override me
		return true;
	}

	private void updateApp() {
		Update update = new Update();
		// This activity is the listener, so onUpdateSuccessful continues start-up.
		update.setSuccessfulListener(this);
		update.init(this, appNamePrefs, isPremium());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 
	 * @param savedInstanceState
	 * @param layoutResID
	 * @param appNamePrefs
	 * @param appName
	 * @param daysUntilPromptRate
	 * @param launchesUntilPromptRate
	 * @param scaleEnabled
	 * @param mainFixViewResId
	 */
	public void init(Bundle savedInstanceState, int layoutResID, String appNamePrefs, String appName, int daysUntilPromptRate, int launchesUntilPromptRate, boolean scaleEnabled, int mainFixViewResId) {
		// set options
		this.appNamePrefs = appNamePrefs;
		this.appName = appName;
		this.daysUntilPromptRate = daysUntilPromptRate;
		this.launchesUntilPromptRate = launchesUntilPromptRate;
		this.savedInstanceState = savedInstanceState;
		this.layoutResID = layoutResID;
		this.scaleEnabled = scaleEnabled;
		this.mainFixViewResId = mainFixViewResId;

		try {
			PackageManager packageManager = getPackageManager();
			ActivityInfo activityInfo = packageManager.getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
			Resources resources = null;
			try {
				resources = packageManager.getResourcesForApplication(activityInfo.applicationInfo);
			} catch (Exception ex) {
			}
			if (resources != null) {
				// The splash is used only when the app has an ic_launcher drawable; errors in the
				// splash layout are ignored and init goes on to the update check.
				if (resources.getIdentifier("ic_launcher", "drawable", getPackageName()) != 0) {
					try {
						setContentView(R.layout.splash);
						ImageView mIcon = (ImageView) findViewById(R.id.icon);
						TextView mName = (TextView) findViewById(R.id.name);
						mName.setText(appName);
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Check for updates
		updateApp();
	}

	@Override
	public void onUpdateSuccessful(String bannerAdNetwork, String interstitialAdNetwork, String rectangleAdNetwork, String admobBannerId, String admobInterstitialId, String admobRewardedId, String admobRewardedInterstitialId, String admobRectangleId) {

		// init
		Network.isNetworkAvailable(this);

		// Init rate
		AppRate.init(this, appNamePrefs, appName, daysUntilPromptRate, launchesUntilPromptRate);

		Notification.init(this, appNamePrefs);

		// set up content
		setContentView(layoutResID);

		// Runs after setContentView, so the listener can find views of the main layout.
		if (initListener != null) {
			initListener.onInitSuccessful();
		}

		// mainFixViewResId must name a view inside layoutResID, because it is looked up only after
		// that layout is set.
		if (scaleEnabled) {
			ScaleView.scaleContents(findViewById(mainFixViewResId), this);
		}

		isInit = true;
	}

	public void setInitListener(OnInitListener initListener) {
		this.initListener = initListener;
	}

}
