/*
 * Activity that gathers ad consent, starts the Google Mobile Ads SDK and manages banner,
 * rectangle, interstitial and rewarded ads. initAd stores the ad unit ids and providers, then asks
 * the User Messaging Platform for consent. needsShowConsent then either shows the consent form
 * through getConsent or goes straight to setMediation. setMediation reports completion and, when
 * consent and the stored IAB TCF strings allow ads and the user is not premium, initializes the
 * SDK once and starts loading every format whose provider is AdMob. showInterstitial later shows a
 * loaded full-screen ad, while the load and full-screen callbacks refill the slots and mute or
 * unmute the music stream. The lifecycle methods pause, resume and destroy the ad views and keep a
 * connectivity receiver that shows a blocking no-internet dialog.
 */
package com.brisavel.frameworkappsads;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import com.brisavel.frameworkapps.FrameworkAppsPurchase;
import com.brisavel.frameworkapps.Network;
import com.brisavel.frameworkappsutils.Analytics;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The banner is later added to the FrameLayout found by the id given to initAd, so that view must
 * already be in the activity's content layout when the SDK finishes initializing.
 */
public class AdActivity extends AppCompatActivity {

    private static final String TAG = "AdActivity";
    /**
     * Provider name that selects AdMob; initAd uses it in place of any null or empty provider, and
     * setMediation compares each provider against it.
     */
    private final String ADMOB = "admob";
    /**
     * Created in onCreate; its premium state is read by setMediation, showInterstitial,
     * onBackPressed and the ad view getters.
     */
    public FrameworkAppsPurchase frameworkAppsPurchase;
    /**
     * Exit dialog last built by onBackPressed, or null if none was built.
     */
    ExitDialog cdd;
    // Consent state from the User Messaging Platform.
    private ConsentInformation consentInformation;
    /**
     * The ad unit ids and the optional test device id are all stored by initAd before any request
     * can be built.
     */
    private String adMobBannerId;
    private String adMobInterstitialId;
    private String adMobRectangleId;
    private String adMobTestDeviceId;
    private String adMobRewardedId;
    private String adMobRewardedInterstitialId;
    private AdView adView;
    private AdView rectangleAdView;
    /**
     * Read by the load-failure callbacks, so a retry is started only while the activity is not
     * finishing.
     */
    private WeakReference<AdActivity> weakActivity;
    /**
     * Id of the FrameLayout that receives the banner view.
     */
    private int adViewResId;
    /**
     * Static, so one AudioManager is shared by every instance; muteAds and isVolumeFixed fetch it
     * on first use.
     */
    private static AudioManager audioManager;
    /**
     * setMediation flips this with getAndSet, so MobileAds.initialize is called at most once per
     * activity instance.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Becomes true only when SDK initialization completes; from then on setMediation returns at
     * once.
     */
    private boolean mediationInit = false;
    /**
     * Only the main activity loads full-screen ads, shows the consent form, shows the exit dialog
     * and waits for a network connection.
     */
    private boolean isMain = false;
    private String appNamePrefs;
    private String appName;
    private String privacyPolicy;
    private String bannerProvider;
    private String interstitialProvider;
    private String rectangleProvider;

    /**
     * Called by setMediation and then set to null, so it fires at most once.
     */
    private OnInitAdCompleted onInitAdCompleted;

    /**
     * Built with this activity during field initialization, which runs before onCreate.
     */
    public final Analytics analytics = new Analytics(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the content clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // System bar insets become margins of the content view; returning CONSUMED keeps child
            // views from applying them a second time.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = insets.left;
            mlp.bottomMargin = insets.bottom;
            mlp.rightMargin = insets.right;
            mlp.topMargin = insets.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });
        // The purchase helper must exist before setMediation, onBackPressed and the getters read
        // its premium state.
        frameworkAppsPurchase = new FrameworkAppsPurchase(this);
        weakActivity = new WeakReference<>(this);
    }

    // Registers the test devices and builds an ad request, with the given extras if any.
    private AdRequest adMobGetAdRequest(Bundle extras) {
        // The fixed device list, plus the configured one, is installed globally on each call, so
        // every later request uses this list.
        List<String> deviceIDs = new ArrayList<>();
        deviceIDs.add("B3EEABB8EE11C2BE770B684D95219ECB");
        deviceIDs.add("DEB22E5CADE6DCABAFBD7D89CB5E9B14");
        deviceIDs.add("0D7F368CFE30E7D6F63C2625794EC9EE");
        deviceIDs.add("F6F7A3989AE1F2A87ECE374B45C7B5C1");
        deviceIDs.add("68DB0C5C24885668FE201C9BEA9B73BF");
        deviceIDs.add("6C8E1E5BCF26AAA5A5FC5C9A8F8B107C");
        deviceIDs.add("2DD1DDEFA1C702345ADFEB5071C0DECC");
        // A null or empty configured test device id is skipped.
        if (adMobTestDeviceId != null && !adMobTestDeviceId.equals(""))
            deviceIDs.add(adMobTestDeviceId);
        deviceIDs.add("640C0D8CEE7C8A7C1F6D07582D8F3738");

        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTestDeviceIds(deviceIDs).build();
        MobileAds.setRequestConfiguration(requestConfiguration);

        // Extras are attached to the AdMob adapter; every call in this class passes null, so all
        // of them take the plain branch.
        if (extras != null) {
            return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            return new AdRequest.Builder()
                    .build();
        }
    }

    // The InterstitialAd class is used to load and show an interstitial ad from AdMob
    InterstitialAd interstitialAd;
    /**
     * Set by the rewarded load callback and set to null when a rewarded load fails.
     */
    RewardedAd rewardedAd;
    /**
     * Checked by showInterstitial; set to null by the rewarded interstitial load callback on
     * failure.
     */
    RewardedInterstitialAd rewardedInterstitialAd;
    /**
     * True from the moment a full-screen ad appears until it is dismissed or fails; onStart and
     * onResume then reapply the mute preference.
     */
    boolean interstitialShowing;

    /**
     * Loads only on the main activity; the callback stores the ad, or starts a new load on
     * failure.
     */
    final void adMobLoadInterstitial() {
        if (isMain) {
            Log.d("canary", "interstitial loading...");
            InterstitialAd.load(getApplicationContext(), adMobInterstitialId, adMobGetAdRequest(null), new AdActivityInterstitialAdLoadCallback(this));
        }
    }

    /**
     * Same rule as the interstitial loader: main activity only, and the callback stores the ad or
     * retries.
     */
    final void adMobLoadRewarded() {
        if (isMain) {
            Log.d("canary", "rewarded loading...");
            RewardedAd.load(getApplicationContext(), adMobRewardedId, adMobGetAdRequest(null), new AdActivityRewardedAdLoadCallback(this));
        }
    }

    final void adMobLoadRewardedInterstitial() {
        // Rewarded interstitial ads are not loaded.
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Width in dp, the unit the adaptive size expects, e.g. 1080 px at density 2.625 gives 411
        // dp after truncation.
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getApplicationContext(), adWidth);
    }

    /**
     * Whether the character at {@code position} (starting at 1) of {@code consents} is '1'.
     */
    private boolean hasAttribute(String consents, int position) {
        // A null string, or one shorter than the position, counts as not granted, e.g. position
        // 755 needs at least 755 characters.
        if (consents == null)
            return false;
        if (consents.length() < position) {
            return false;
        } else
            return consents.charAt(position - 1) == '1';
    }

    /**
     * Determines if the user has consented to this purpose. If not, then we log a message.
     */
    private boolean hasConsentFor(List<Integer> purposes, String purposesConsent, boolean vendorConsent) {
        // Each listed purpose needs its consent bit, and the first missing one returns false; only
        // when all are present does vendor consent decide the result.
        for (Integer purpose : purposes) {
            if (!hasAttribute(purposesConsent, purpose)) {
                Log.e(TAG, "hasConsentFor: denied for purpose #" + purpose);
                return false;
            }
        }
        return vendorConsent;
    }

    /**
        Determines if the user has consented to this purpose.
        If not and we don't have legitimate interest, then we log a message.
     */
    private boolean hasConsentOrLegitimateInterestFor(List<Integer> purposes, String purposesConsent, String purposesLITransparency, boolean vendorConsent, boolean vendorLI) {
        for (Integer purpose : purposes) {
            // A purpose passes on either basis: legitimate interest needs both the purpose
            // transparency bit and vendor legitimate interest, and consent needs both the purpose
            // consent bit and vendor consent.
            boolean legitimateInterest = hasAttribute(purposesLITransparency, purpose) && vendorLI;
            boolean consent = hasAttribute(purposesConsent, purpose) && vendorConsent;
            if (!legitimateInterest && !consent) {
                Log.e(TAG, "hasConsentOrLegitimateInterestFor: denied for #" + purpose);
                return false;
            }
        }
        // Reached only when every purpose passed; an empty list also ends here.
        return true;
    }

    /**
     * Decides whether ads may be requested at all: purpose 1 needs consent, and purposes 2, 7, 9
     * and 10 need consent or legitimate interest, each paired with the vendor's own flag. When UMP
     * reports consent as not required, the preferences are not read.
     */
    public boolean canShowAds(Context context) {
        if (UserMessagingPlatform.getConsentInformation(getApplicationContext()).getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED)
            return true;
        // Get an instance of the SharedPreferences editor for the app's preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Reads the IAB TCF consent values stored by the consent platform.
        String purposeConsentStatus = prefs.getString("IABTCF_PurposeConsents", "");
        String vendorConsentStatus = prefs.getString("IABTCF_VendorConsents", "");
        String vendorLegitimateInterests = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        // 755 is Google's IAB vendor id.
        boolean vendorConsent = hasAttribute(vendorConsentStatus, 755);
        boolean vendorLegitimateInterest = hasAttribute(vendorLegitimateInterests, 755);
        // Purposes that need consent, checked by hasConsentFor.
        List<Integer> purposes = new ArrayList<>();
        purposes.add(1);
        // Purposes that accept consent or legitimate interest.
        List<Integer> legitimate_purposes = new ArrayList<>();
        legitimate_purposes.add(2);
        legitimate_purposes.add(7);
        legitimate_purposes.add(9);
        legitimate_purposes.add(10);

        // The legitimate interest check runs only if hasConsentFor passed, because the &&
        // short-circuits.
        boolean canShow =
                                hasConsentFor(
                                                purposes, purposeConsentStatus, vendorConsent
                                    )
                                &&
                                hasConsentOrLegitimateInterestFor(
                                                legitimate_purposes, purposeConsentStatus, purposeLegitimateInterests,
                                                vendorConsent, vendorLegitimateInterest
                                    );
        return canShow;
    }

    /**
     * Checks whether personalized ads can be shown based on the TCF v2.0 standard.
     *
     * <p>This method takes a {@link Context} as a parameter and uses its shared preferences to
     * retrieve the values needed to check whether personalized ads can be shown.
     *
     * @param context to use to retrieve shared preferences;
     *                should, ideally, be the application context, rather than the activity context.
     * @return true if the TCF V2.0 consents allow personalized ads; false otherwise.
     */
    public boolean canShowPersonalizedAds(Context context) {
        if (UserMessagingPlatform.getConsentInformation(getApplicationContext()).getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED)
            return true;
        // Get an instance of the SharedPreferences editor for the app's preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Reads the IAB TCF consent values stored by the consent platform.
        String purposeConsentStatus = prefs.getString("IABTCF_PurposeConsents", "");
        String vendorConsentStatus = prefs.getString("IABTCF_VendorConsents", "");
        String vendorLegitimateInterests = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", "");

        // 755 is Google's IAB vendor id.
        boolean vendorConsent = hasAttribute(vendorConsentStatus, 755);
        boolean vendorLegitimateInterest = hasAttribute(vendorLegitimateInterests, 755);
        // Unlike canShowAds, purposes 3 and 4 also need consent here; the legitimate interest list
        // is the same.
        List<Integer> purposes = new ArrayList<>();
        purposes.add(1);
        purposes.add(3);
        purposes.add(4);
        List<Integer> legitimate_purposes = new ArrayList<>();
        legitimate_purposes.add(2);
        legitimate_purposes.add(7);
        legitimate_purposes.add(9);
        legitimate_purposes.add(10);

        boolean canShow =
                hasConsentFor(
                        purposes, purposeConsentStatus, vendorConsent
                )
                        &&
                        hasConsentOrLegitimateInterestFor(
                                legitimate_purposes, purposeConsentStatus, purposeLegitimateInterests,
                                vendorConsent, vendorLegitimateInterest
                        );
        return canShow;
    }

    /**
     * Stores every argument on each call, but starts the consent flow only while no banner view
     * exists.
     */
    void initAd(Bundle savedInstanceState, int layoutResID, int adViewId,
                String adMobApplicationId, String adUnitIdBanner, String adUnitIdInterstitial, String adUnitIdRewarded,
                String adUnitIdRewardedInterstitial, String adUnitIdRectangle, String testDevice,
                String bannerProvider, String interstitialProvider, String rectangleProvider,
                String appNamePrefs, String appName, String privacyPolicy, boolean isMain, OnInitAdCompleted onInitAdCompleted) {
        this.onInitAdCompleted = onInitAdCompleted;
        this.appNamePrefs = appNamePrefs;
        this.appName = appName;
        this.isMain = isMain;
        Log.d(TAG, "INICIALIZANDO..." + this.isMain);
        this.privacyPolicy = privacyPolicy;

        adViewResId = adViewId;
        this.adMobBannerId = adUnitIdBanner;
        this.adMobInterstitialId = adUnitIdInterstitial;
        this.adMobRewardedId = adUnitIdRewarded;
        this.adMobRewardedInterstitialId = adUnitIdRewardedInterstitial;
        this.adMobRectangleId = adUnitIdRectangle;
        this.adMobTestDeviceId = testDevice;
        this.bannerProvider = bannerProvider;
        this.interstitialProvider = interstitialProvider;
        this.rectangleProvider = rectangleProvider;

        // Already initialized.
        if (adView != null) {
            return;
        }

        // A null or empty provider falls back to AdMob; any value other than ADMOB makes
        // setMediation skip that format.
        if(bannerProvider == null || bannerProvider.isEmpty()) this.bannerProvider = ADMOB;
        if(interstitialProvider == null || interstitialProvider.isEmpty()) this.interstitialProvider = ADMOB;
        if(rectangleProvider == null || rectangleProvider.isEmpty()) this.rectangleProvider = ADMOB;

        consentInformation = UserMessagingPlatform.getConsentInformation(getApplicationContext());


        // Debug settings for this consent request, tied to one hashed test device.
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(getApplicationContext())
                .setDebugGeography(2)
                .addTestDeviceHashedId("57914A7BA7E3C33B489F16F8B88ACC58")
                .build();
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setConsentDebugSettings(debugSettings)
                .setTagForUnderAgeOfConsent(false)
                .build();

        // Success and failure both continue to needsShowConsent, so a consent error does not stop
        // initialization; these callbacks run later, not inside initAd.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    needsShowConsent();
                },
                formError -> { // Consent gathering failed.
                    needsShowConsent();
                });
    }

    public void initFrameworkAppsPurchase(String server, FrameworkAppsPurchase.OnInitPurchaseCompleted onInitPurchaseCompleted) {
        // setServer is called on the class, not on this helper, and it runs before the in-app flow
        // starts.
        FrameworkAppsPurchase.setServer(server);
        frameworkAppsPurchase.setOnInitPurchaseCompleted(onInitPurchaseCompleted);
        frameworkAppsPurchase.startInApp();
    }

    // Mutes or unmutes the music stream used by the ads.
    final void muteAds(boolean mute) {
        Log.d(TAG, "Mute: " + mute);
        if (audioManager == null)
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // ADJUST_MUTE and ADJUST_UNMUTE exist from API 23; older versions use setStreamMute. Flag
        // 0 means no volume UI is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE,
                    0);
        else
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
    }

    /**
     * Inner load callback that stores a loaded interstitial on the enclosing activity.
     */
    public class AdActivityInterstitialAdLoadCallback extends InterstitialAdLoadCallback {
        final AdActivity adActivity;

        public AdActivityInterstitialAdLoadCallback(AdActivity adActivity) {
            // adActivity is always the enclosing instance, whatever argument is passed.
            this.adActivity = AdActivity.this;
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            AdActivity.this.interstitialAd = interstitialAd;
            // The content callback is attached before any show, so dismissal and show failures
            // reach AdActivityInterstitialFullScreenContentCallback, which clears the slot and
            // loads the next ad.
            interstitialAd.setFullScreenContentCallback(new AdActivityInterstitialFullScreenContentCallback(this));
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            // A failed load starts a new one right away, as long as the activity is not finishing.
            Log.d("canary", "Interstitial failed: "+loadAdError.toString());
            AdActivity activity = weakActivity.get();
            if(activity!=null && !activity.isFinishing())
                adMobLoadInterstitial();
        }
    }

    /**
     * Inner load callback that stores a loaded rewarded ad.
     */
    public class AdActivityRewardedAdLoadCallback extends RewardedAdLoadCallback {
        final AdActivity adActivity;

        public AdActivityRewardedAdLoadCallback(AdActivity adActivity) {
            this.adActivity = AdActivity.this;
        }

        @Override
        public void onAdLoaded(final RewardedAd ad) {
            // showInterstitial sets its own full-screen callback on each show.
            AdActivity.this.rewardedAd = ad;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Log.d("canary", "rewarded failed: "+loadAdError.toString());
            // Clearing the slot makes showInterstitial report a close at once instead of trying to
            // show.
            AdActivity.this.rewardedAd = null;
            AdActivity activity = weakActivity.get();
            if(activity!=null && !activity.isFinishing())
                adMobLoadRewarded();
        }
    }

    /**
     * Inner load callback for rewarded interstitials; on failure it clears the slot and calls the
     * rewarded interstitial loader.
     */
    public class AdActivityRewardedInterstitialAdLoadCallback extends RewardedInterstitialAdLoadCallback {
        final AdActivity adActivity;

        public AdActivityRewardedInterstitialAdLoadCallback(AdActivity adActivity) {
            this.adActivity = AdActivity.this;
        }

        @Override
        public void onAdLoaded(final RewardedInterstitialAd ad) {
            // The loaded ad is not kept.
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Log.d("canary", "rewarded interstitial failed: "+loadAdError.toString());
            AdActivity.this.rewardedInterstitialAd = null;
            AdActivity activity = weakActivity.get();
            if(activity!=null && !activity.isFinishing())
                adMobLoadRewardedInterstitial();
        }
    }

    /**
     * Reports whether the device uses fixed volume, in which case the mute calls here have no
     * audible effect.
     */
    public boolean isVolumeFixed() {
        if (audioManager == null)
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        return audioManager.isVolumeFixed();
    }

    protected void muteAdsPreference() {
        boolean defaultValue = false;

        getSharedPreferences(appNamePrefs, MODE_PRIVATE).getBoolean("muteAds", defaultValue);
    }

    /**
     * The form is shown only on the main activity: when consent is REQUIRED, or when it was
     * OBTAINED but neither canShowAds nor canShowPersonalizedAds passes, so the user is asked
     * again. Every other case, including every non-main activity, goes on to setMediation.
     */
    public void needsShowConsent(){
        boolean show = false;
        int status = UserMessagingPlatform.getConsentInformation(getApplicationContext()).getConsentStatus();
        if (isMain) {
            if (status == ConsentInformation.ConsentStatus.REQUIRED) show = true;
            else if (status == ConsentInformation.ConsentStatus.OBTAINED && !canShowAds(getApplicationContext()) && !canShowPersonalizedAds(getApplicationContext()))
                show = true;
        }
        if(show) getConsent(true);
        else { // Initialize the Google Mobile Ads SDK.
            setMediation();
        }
    }

    // Implements a function to request user consent for gathering information.
    public void getConsent(boolean canRequestAds) {
        // Refreshes consent info, this time without debug settings, before the form is loaded.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();


        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> { // Consent info updated successfully.
                    // With canRequestAds false the form is skipped. Every path, including errors
                    // while loading or showing the form, ends in setMediation.
                    if(canRequestAds)
                        UserMessagingPlatform.loadConsentForm(
                                getApplicationContext(),
                                consentForm -> consentForm.show(AdActivity.this, formError -> setMediation()),
                                formError -> setMediation());
                    else
                        setMediation();
                },
                formError -> { // Consent gathering failed.
                    setMediation();
                });
    }

    /**
     * Final step of the consent flow, reached from every path and possibly more than once, so
     * guards keep its effects from repeating.
     */
    private void setMediation() {
        // The main activity waits for a network connection.
        if(isMain && !Network.isNetworkAvailable(getApplicationContext())) {
            // Nothing retries from here directly; dismissing the no-internet dialog calls reload,
            // which may recreate the main activity.
            return;
        }

        // Once SDK initialization has completed, later calls do nothing.
        if (mediationInit) {
            return;
        }

        // Completion is reported once, before the consent check and before any ad is set up, so it
        // fires even when ads will not load.
        if (onInitAdCompleted != null) {
            onInitAdCompleted.onInitAdCompleted();
            onInitAdCompleted = null;
        }

        // Initialize the Google Mobile Ads SDK once, if consent allows ads and the user is not premium.
        if (consentInformation.canRequestAds() && (canShowAds(getApplicationContext()) || canShowPersonalizedAds(getApplicationContext())) && !isMobileAdsInitializeCalled.getAndSet(true) && !frameworkAppsPurchase.isPremium()) {
            MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    adMobTestDeviceId = adMobTestDeviceId;
                    // Each format is set up only when its provider is AdMob.
                    if (bannerProvider.equals(ADMOB)) {
                        adView = new AdView(getApplicationContext());
                        // The banner is sized to the current screen width, and the view with
                        // adViewResId must be a FrameLayout to receive it.
                        AdSize adSize = getAdSize();
                        adView.setAdSize(adSize);
                        adView.setAdUnitId(adMobBannerId);

                        ((FrameLayout) findViewById(adViewResId)).addView(adView);

                        // Start loading the ad in the background.
                        AdRequest adRequest = adMobGetAdRequest(null);
                            adView.loadAd(adRequest);
                    }

                    if (interstitialProvider.equals(ADMOB)) {
                        // All three loaders check isMain themselves, so a non-main activity loads
                        // no full-screen ads here.
                        adMobLoadInterstitial();
                        adMobLoadRewarded();
                        adMobLoadRewardedInterstitial();
                    }
                    if (rectangleProvider.equals(ADMOB)) {
                        rectangleAdView = new AdView(getApplicationContext());
                        // Inline adaptive size of 320 by 250 dp. The rectangle view is loaded here
                        // but not attached; onBackPressed passes it to ExitDialog.
                        AdSize adSize = AdSize.getInlineAdaptiveBannerAdSize(320, 250);
                            rectangleAdView.setAdSize(adSize);
                        rectangleAdView.setAdUnitId(adMobRectangleId);

                        // Start loading the ad in the background.
                        AdRequest adRequest = adMobGetAdRequest(null);
                        rectangleAdView.loadAd(adRequest);
                    }
                    // Set only after initialization completes, which is when the early return in
                    // setMediation starts to apply.
                    mediationInit = true;
                }
            });
            muteAdsPreference();
        } else {
            // When ads cannot be requested, the purchase helper is marked temporarily premium
            // instead.
            frameworkAppsPurchase.setTempPremium();
        }
    }

    // Converts density-independent pixels to pixels.
    private int toPixelUnits(int adHeightInDp) {
        float scale = getResources().getDisplayMetrics().density;
        // e.g. 50 dp at density 3.0 gives 150 px; rounding handles fractional densities.
        return Math.round(adHeightInDp * scale);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(networkChangeReceiver);
        // Restores the music stream while the activity is not in front.
        muteAds(false);

        if (adView != null) {
            adView.pause();
        }
        if (rectangleAdView != null) {
            rectangleAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver runs right after registering
        // and checks the current network.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // If a full-screen ad is still up, the user's mute choice, which onPause undid, is applied
        // again.
        if(interstitialShowing) {
            muteAds(getMuteAdsPreference());
        }

        if (adView != null) {
            adView.resume();
        }
        if (rectangleAdView != null) {
            rectangleAdView.resume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // An open exit dialog is closed on a configuration change and rebuilt through
        // onBackPressed.
        if(cdd != null && cdd.isShowing()){
            cdd.dismiss();
            onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
            // Same mute reapply as in onResume, for a return from the stopped state.
            if(interstitialShowing) {
                muteAds(getMuteAdsPreference());
            }
    }

    @Override
    public void onStop() {
        // Unmutes the music stream when the activity is no longer visible.
        muteAds(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unmutes the music stream, then destroys both ad views and detaches them from their
        // parents.
        muteAds(false);
        if (adView != null) {
            adView.destroy();
            adView.removeAllViews();
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
            adView = null;
        }
        if (rectangleAdView != null) {
            rectangleAdView.destroy();
            rectangleAdView.removeAllViews();
            ViewGroup parent = (ViewGroup) rectangleAdView.getParent();
            if (parent != null) {
                parent.removeView(rectangleAdView);
            }
            rectangleAdView = null;
        }
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    /**
     * Shows the exit dialog on the main activity unless the user is premium.
     */
    @Override
    public void onBackPressed() {
        // Premium users and non-main activities get the default back behaviour.
        if(frameworkAppsPurchase.isPremium() || !this.isMain){
            super.onBackPressed();
            return;
        }
        // getRectangleAdView returns null for premium users, but that case has already returned
        // above.
        cdd = new ExitDialog(this, getRectangleAdView(), appName);
        cdd.show();
    }

    /**
     * Static, so the count is shared by every activity in the process; it starts at -1 so the
     * first call moves it to 0 and shows an ad.
     */
    static int countInterstitial = -1;

    /**
     * Shows an ad on one call in each run of limit calls, and otherwise reports a close at once.
     * e.g. limit 3: the counter goes 0, 1, 2, 0, so calls 1 and 4 show; a limit of 1 or less shows
     * on every call.
     */
    public void showInterstitial(int cont, OnInterstitialAdClosedListener onInterstitialAdClosedListener, OnUserEarnedRewardListener onUserEarnedRewardListener, TypeInterstitial typeInterstitial, int limit) {
        countInterstitial++;
        if (countInterstitial >= limit) countInterstitial = 0;
        if (!frameworkAppsPurchase.isPremium() && countInterstitial <= 0) {
            // Stored before showing, so the interstitial content callback can call it and then
            // clear it.
            this.onInterstitialAdClosedListener = onInterstitialAdClosedListener;
            if (typeInterstitial == TypeInterstitial.INTERSTITIAL) {
                if (interstitialAd != null) {
                    // The close is reported later by
                    // AdActivityInterstitialFullScreenContentCallback.
                    interstitialAd.show(this);
                } else {
                    // No ad is loaded, so the caller is told at once and its flow goes on.
                    if(onInterstitialAdClosedListener!=null) onInterstitialAdClosedListener.onAdClosed();
                }
            } else if (typeInterstitial == TypeInterstitial.REWARDED) {
                if (rewardedAd != null) {
                    // Set anew for each show, replacing any earlier callback. Dismissal or a
                    // failure to show reports the close and starts loading the next rewarded ad.
                    rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            if(onInterstitialAdClosedListener!=null) onInterstitialAdClosedListener.onAdClosed();

                            adMobLoadRewarded();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            if(onInterstitialAdClosedListener!=null) onInterstitialAdClosedListener.onAdClosed();

                            adMobLoadRewarded();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Applies the stored mute choice when the ad appears; this callback
                            // does not change interstitialShowing.
                            muteAds(getMuteAdsPreference());
                            super.onAdShowedFullScreenContent();
                        }
                    });
                    // The caller's reward listener is passed through unchanged.
                    rewardedAd.show(this,
                            onUserEarnedRewardListener
                    );
                } else {
                    if(onInterstitialAdClosedListener!=null) onInterstitialAdClosedListener.onAdClosed();
                }
            } else if (typeInterstitial == TypeInterstitial.REWARDED_INTERSTITIAL) {
                if (rewardedInterstitialAd != null) {
                    rewardedInterstitialAd.show(this,
                            new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(RewardItem rewardItem) {
                                    if(onInterstitialAdClosedListener!=null) onInterstitialAdClosedListener.onAdClosed();
                                }
                            });
                } else {
                    if(onInterstitialAdClosedListener!=null) onInterstitialAdClosedListener.onAdClosed();
                }
            }
        } else {
            // Premium users and calls skipped by the counter get an immediate close.
            if(onInterstitialAdClosedListener!=null) onInterstitialAdClosedListener.onAdClosed();
        }
    }

    /**
     * Callback that ends an ad flow, whether an ad was shown, failed to show or was skipped.
     */
    public interface OnInterstitialAdClosedListener {
        void onAdClosed();
    }

    /**
     * Listener for the current full-screen ad; the interstitial content callback clears it after
     * calling it.
     */
    OnInterstitialAdClosedListener onInterstitialAdClosedListener = null;

    /**
     * Non-null while the no-internet dialog exists; the receiver checks it so it never builds a
     * second one.
     */
    AlertDialog dialogNoInternet = null;
    // Crear una clase interna que extienda BroadcastReceiver
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Network.isNetworkAvailable(getApplicationContext())) {
                Log.d(TAG, AdActivity.this.getClass().getSimpleName() + " El dispositivo está conectado a Internet");
                if(dialogNoInternet != null && dialogNoInternet.isShowing())
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogNoInternet.dismiss();
                        }
                    });
            } else {
                Log.d(TAG, AdActivity.this.getClass().getSimpleName() + " El dispositivo no está conectado a Internet");
                if (dialogNoInternet == null)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AdActivity.this);
                            // Not cancelable, so only the buttons, the back key or the network
                            // returning close it.
                            builder.setCancelable(false);
                            builder.setTitle(com.brisavel.frameworkapps.R.string.noInternet);
                            builder.setMessage(R.string.require_internet);
                            builder.setIcon(android.R.drawable.presence_offline);

                            // Add the buttons
                            builder.setPositiveButton(R.string.retry, null);
                            builder.setNeutralButton(com.brisavel.frameworkapps.R.string.updateAppButtonNotNow, null);

                            // Create the AlertDialog
                            dialogNoInternet = builder.create();
                            dialogNoInternet.show();
                            dialogNoInternet.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() { // Handling the alert dialog "Retry" button with the OnClick stops it from dismissing when you tap the button.
                                @Override
                                public void onClick(View v) {
                                    if (Network.isNetworkAvailable(AdActivity.this))
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogNoInternet.dismiss();
                                            }
                                        });
                                }
                            });
                            dialogNoInternet.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() { // The "Not now" button closes the app.
                                @Override
                                public void onClick(View v) {
                                    finishAffinity();
                                }
                            });
                            // Every dismissal, whether by retry or by the network returning,
                            // clears the field so a later loss builds a new dialog, then calls
                            // reload.
                            dialogNoInternet.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    dialogNoInternet = null;
                                    reload();
                                }
                            });
                            dialogNoInternet.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        finishAffinity();
                                        return true; // Consume the event so that it doesn't propagate to the next listener
                                    }
                                    return false;
                                }
                            });

                        }
                    });
            }
        }

    }

    /**
     * One receiver per activity, registered in onResume and unregistered in onPause.
     */
    private NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();

    private void reload(){
        Log.d(TAG, isMain + " " + this.getClass().getSimpleName());
        // Recreates only the main activity, and only when it hosts no fragments, so screens
        // showing fragments are left as they are.
        if(isMain && getSupportFragmentManager().getFragments().size() == 0)
            recreate();
    }

    /**
     * Saves the mute flag with commit, which writes synchronously, so the next
     * getMuteAdsPreference reads the new value. Both methods use the file named by appNamePrefs,
     * which initAd sets.
     */
    public void setMuteAdsPreference(boolean mute) {
        // Get a SharedPreferences object for the specified file
        SharedPreferences sharedPref = getSharedPreferences(
                appNamePrefs, MODE_PRIVATE);
        // Create a new editor
        SharedPreferences.Editor editor = sharedPref.edit();
        // Put the new value into the editor
        editor.putBoolean("muteAds", mute);
        // Save the changes
        editor.commit();
        muteAdsPreference();
    }

    /**
     * Defaults to false, so ads play sound until the user mutes them.
     */
    public boolean getMuteAdsPreference() {
        // Get a SharedPreferences object from your context
        SharedPreferences sharedPref = getSharedPreferences(
                appNamePrefs, Context.MODE_PRIVATE);

        // Read the value from the shared preferences
        boolean mute = sharedPref.getBoolean("muteAds", false);
        return mute;
    }

    public void showPrivacyDialog() {
        privacyDialog = new PrivacyDialog(this, appName);
        privacyDialog.show();
    }

    PrivacyDialog privacyDialog;
    /**
     * Returns null for premium users even when a banner exists; it is also null before SDK
     * initialization completes, or when the banner provider is not AdMob.
     */
    public AdView getAdView(){
        if(frameworkAppsPurchase != null && frameworkAppsPurchase.isPremium()) return null;
        return adView;
    }

    /**
     * Same premium rule as getAdView, for the rectangle view.
     */
    public AdView getRectangleAdView(){
        if(frameworkAppsPurchase != null && frameworkAppsPurchase.isPremium()) return null;
        return rectangleAdView;
    }

    /**
     * Told once, from setMediation, that the consent flow has finished, whether or not ads will
     * load.
     */
    public interface OnInitAdCompleted {
        void onInitAdCompleted();
    }

    public void endFrameworkAppsPurchase() {
        // Counterpart of initFrameworkAppsPurchase; it ends the in-app flow.
        frameworkAppsPurchase.endInApp();
    }

    /**
     * Selects which loaded slot showInterstitial uses.
     */
    public enum TypeInterstitial {
        INTERSTITIAL, REWARDED, REWARDED_INTERSTITIAL
    }

}
