package com.brisavel.whatscrop;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brisavel.frameworkapps.AppRate;
import com.brisavel.frameworkapps.OnInitListener;
import com.brisavel.frameworkapps.OnPurchaseListener;
import com.brisavel.frameworkappsads.FrameworkAppsActivityAds;
import com.brisavel.frameworkappsutils.SocialUtils;
import com.google.android.material.navigation.NavigationView;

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
        setUpDrawer();
        AppRate.addCount(this);
    }

    /**
     * The toolbar's button opens the drawer. Consent is asked only of users who see ads (the
     * consent information exists only once ads were set up).
     */
    private void setUpDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, findViewById(R.id.toolbar), R.string.settings, R.string.close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.getMenu().findItem(R.id.nav_settings_mute_app).setChecked(getMuteAdsPreference());
        navigationView.getMenu().findItem(R.id.nav_consent).setVisible(!frameworkAppsPurchase.isPremium());
        navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);
    }

    private boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_vip:
                // A purchase restarts the screen, which then shows no ads.
                showSubscriptionDialog(new OnPurchaseListener() {
                    @Override
                    public void onPurchaseSuccess(String productId) {
                        recreate();
                    }

                    @Override
                    public void onPurchaseFailure(String productId, int response) {
                    }

                    @Override
                    public void onPurchaseCancel(String productId) {
                    }
                });
                break;
            case R.id.nav_settings_mute_app:
                setMuteAdsPreference(!getMuteAdsPreference());
                item.setChecked(getMuteAdsPreference());
                break;
            case R.id.nav_review:
                AppRate.rate(this);
                break;
            case R.id.nav_instagram:
                startActivity(SocialUtils.newInstagramIntent(getPackageManager(), getAppNamePrefs() + ".app"));
                break;
            case R.id.nav_contact_error:
                AppRate.showEmailDialog(this);
                break;
            case R.id.nav_consent:
                getConsent(true);
                break;
            case R.id.nav_privacy_policy:
                showPrivacyDialog();
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return false;
    }
}
