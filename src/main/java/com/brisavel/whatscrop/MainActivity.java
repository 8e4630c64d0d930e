package com.brisavel.whatscrop;

import android.os.Bundle;
import android.view.View;

import com.brisavel.frameworkapps.OnInitListener;
import com.brisavel.frameworkappsads.FrameworkAppsActivityAds;

/**
 * The main screen: composes the profile picture. Its layout is shown once the framework's
 * start-up (purchases, remote config, consent, ads) has finished.
 */
public class MainActivity extends FrameworkAppsActivityAds implements OnInitListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInitListener(this);
        init(null, false, savedInstanceState, R.layout.activity_main, R.id.adView,
                null, null, getString(R.string.app_name_prefs), getString(R.string.app_name),
                0, 1, false, -1, null, true);
    }

    @Override
    public void onInitSuccessful() {
        findViewById(R.id.adView).setVisibility(frameworkAppsPurchase.isPremium() ? View.GONE : View.VISIBLE);
    }
}
