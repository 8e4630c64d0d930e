/*
 * Base activity that shows AdMob banner, interstitial and medium-rectangle ads after a consent
 * check. A subclass calls initAd, which stores the ad unit ids and providers, requests consent
 * information and then either runs showConsent or goes straight to setMediation; the consent flow
 * calls setMediation once the user answers or the form fails. setMediation initializes MobileAds
 * and builds each ad whose provider is "admob", leaving them in the adView, rectangleAdView and
 * interstitial fields that later calls read. showInterstitial posts a delayed message whose
 * handler shows the loaded interstitial or calls the close listener at once, while the lifecycle
 * overrides pause, resume and destroy the banner and mute or unmute the music stream.
 */
package com.brisavel.frameworkapps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.frameworkapps.ads.R;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AdActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance; when true, onBackPressed skips the exit dialog
     * and ShowInterstitialHandler calls the close listener without showing an ad.
     */
    static boolean mIsPremium = false;

    /**
     * Fetched lazily by muteAds and isVolumeFixed and kept across all instances once set.
     */
    private static AudioManager audioManager = null;
    private final String ADMOB = "admob";
    /**
     * Called by setMediation before the premium check, so it runs for premium users too, and again
     * on each setMediation call made before mediationInit turns true.
     */
    private OnInitAdCompleted onInitAdCompleted;
    private String adMobTestDeviceId;
    private String bannerProvider;
    private String interstitialProvider;
    private String rectangleProvider;
    private String adMobBannerId;
    private String adMobInterstitialId;
    private String adMobRectangleId;
    private String privacyPolicy;
    private String appNamePrefs;
    /**
     * Assigned in showConsent before load() so the form listener can call show() on it once it has
     * loaded.
     */
    private ConsentForm consentForm = null;
    private AdView adView;
    private AdView rectangleAdView;
    private InterstitialAd interstitial;
    private String appName;
    /**
     * Set only inside the MobileAds initialization callback, so setMediation calls made before
     * initialization finishes, or for premium users, are not blocked by it.
     */
    private boolean mediationInit = false;
    /**
     * True from the moment an interstitial is shown until it is dismissed; onPause mutes the
     * stream only while it is set.
     */
    private boolean interstitialShowing;
    private boolean isMain = false;
    /**
     * Id of the FrameLayout that receives the banner; it must be in the activity's current layout
     * when MobileAds finishes initializing.
     */
    private int adViewResId;
    private ConsentInformation consentInformation;

    /**
     * Called for every ad load, so the test device configuration is reapplied each time before the
     * plain request is built. The fixed ids go into the Mobile Ads request configuration, and five
     * of them are also registered with the consent SDK.
     */
    private AdRequest adMobGetAdRequest() {
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("DE4E2AE7113ACDF0E81875BB5BACDBEA");
        testDeviceIds.add("0D43DCD95B027C996DCCE57919F0197B");
        testDeviceIds.add("F6269EDA3B221C965E35D57F3BF7F845");
        testDeviceIds.add("6854DBAAE3CE29E184C5636CBC741074");
        testDeviceIds.add("6C4C9B2508082F6CC28F45423544D523");
        ConsentInformation.getInstance(this).addTestDevice("DE4E2AE7113ACDF0E81875BB5BACDBEA");
        ConsentInformation.getInstance(this).addTestDevice("0D43DCD95B027C996DCCE57919F0197B");
        ConsentInformation.getInstance(this).addTestDevice("F6269EDA3B221C965E35D57F3BF7F845");
        ConsentInformation.getInstance(this).addTestDevice("6854DBAAE3CE29E184C5636CBC741074");
        ConsentInformation.getInstance(this).addTestDevice("6C4C9B2508082F6CC28F45423544D523");

        // A null or empty configured id is skipped, leaving only the fixed list.
        if (adMobTestDeviceId != null && !adMobTestDeviceId.equals(""))
            testDeviceIds.add(adMobTestDeviceId);
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        // The request configuration is process-wide, so it applies to every later request and not
        // only to the one returned here.
        MobileAds.setRequestConfiguration(requestConfiguration);

        return new AdRequest.Builder().build();
    }

    /**
     * Loads asynchronously; the interstitial field stays null until a load succeeds, so a show
     * request made before then just calls the close listener.
     */
    private void adMobLoadInterstitial() {
        AdRequest adRequest = adMobGetAdRequest();

        InterstitialAd.load(this, adMobInterstitialId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                adMobLoadInterstitial(); // recursive call until loaded
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // Read by ShowInterstitialHandler; it is set back to null after each dismissal and
                // refilled by the next load.
                interstitial = interstitialAd;
                // Code to be executed when an ad finishes loading.
            }
        });
    }

    /**
     * Derives the banner width in dp from the display width. For example, 1080 px at density 2.625
     * gives 411.4, which the int cast truncates to 411 dp.
     */
    private AdSize getAdSize() {

        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public boolean getMuteAdsPreference() {
        return getSharedPreferences(appNamePrefs, 0).getBoolean("muteAds", false);
    }

    public AdView getRectangleAdView() {
        return rectangleAdView;
    }

    /**
     * Posts the change on a Handler tied to the calling thread's looper. Muting is posted with no
     * delay and unmuting after 1000 ms.
     */
    private void muteAds(final boolean mute) {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (audioManager == null)
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // API 23 and later mute through adjustStreamVolume with ADJUST_MUTE or
                // ADJUST_UNMUTE; older versions use setStreamMute. Flags of 0 show no volume UI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, (mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE), 0);
                } else {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
                }
            }
        }, mute ? 0 : 1000);
    }

    /**
     * Entry point that every consent path ends in. The mediationInit guard only stops calls after
     * initialization has completed.
     */
    private void setMediation() {
        if (mediationInit)
            return;

        if (onInitAdCompleted != null)
            onInitAdCompleted.onInitAdCompleted();

        // Premium users skip MobileAds initialization entirely, so no ad view or interstitial is
        // created and mediationInit stays false.
        if (!FrameworkAppsActivityAds.isPremium(this)) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.d("MEDIATION", "COMPLETE");
                    // The consent values are only logged; ads are loaded whatever they hold.
                    boolean required = ConsentInformation.getInstance(AdActivity.this).isRequestLocationInEeaOrUnknown();
                    ConsentStatus consentStatus = ConsentInformation.getInstance(AdActivity.this).getConsentStatus();
                    Log.d("MEDIATION", "required: " + required);
                    Log.d("MEDIATION", "ConsentStatus: " + consentStatus);

                    adMobTestDeviceId = adMobTestDeviceId;

                    // Providers are compared to "admob"; any other value leaves that ad type
                    // unloaded here. initAd replaces null or empty providers with "admob" before
                    // this runs.
                    if (bannerProvider.equals(ADMOB)) {
                        adView = new AdView(AdActivity.this);

                        AdSize size = getAdSize();
                        adView.setAdSize(size);
                        // The banner is added to the FrameLayout named by adViewResId before
                        // loading, so that id must exist in the current layout.
                        adView.setAdUnitId(adMobBannerId);
                        ((FrameLayout) findViewById(adViewResId)).addView(adView);
                        adView.loadAd(adMobGetAdRequest());
                    }

                    if (interstitialProvider.equals(ADMOB)) {
                        adMobLoadInterstitial();
                    }

                    // The rectangle ad is loaded but not attached to any parent here; ExitDialog
                    // adds it to its own container.
                    if (rectangleProvider.equals(ADMOB)) {
                        rectangleAdView = new AdView(AdActivity.this);

                        rectangleAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                        rectangleAdView.setAdUnitId(adMobRectangleId);
                        rectangleAdView.loadAd(adMobGetAdRequest());
                    }

                    mediationInit = true;
                }
            });

            muteAdsPreference();
        }
    }

    // custom function to convert dp value to pixel units
    private int toPixelUnits(int dp) {

        // get the screen density
        float density = this.getResources().getDisplayMetrics().density;

        // Rounds to the nearest pixel, e.g. 15 dp at density 1.5 is 22.5, which rounds to 23 px.
        return Math.round((float) dp * density);
    }

    /**
     * Stores every argument in fields before anything else. Once a banner exists, a repeat call
     * only refreshes those fields and neither requests consent nor rebuilds ads. Otherwise it
     * defaults the providers and starts the asynchronous consent update that leads to showConsent
     * or setMediation.
     */
    void initAd(Bundle savedInstanceState, int layoutResID, int adViewResId, String adMobApplicationId, String admobBannerId,
                String admobInterstitialId, String admobRectangleId, String admobTestDeviceId,
                String bannerProvider, String interstitialProvider, String rectangleProvider,
                String appNamePrefs, String appName, OnPreferPurchaseListener onPreferPurchaseListener,
                String privacyPolicy, boolean isMain, OnInitAdCompleted onInitAdCompleted) {

        this.onInitAdCompleted = onInitAdCompleted;
        this.appNamePrefs = appNamePrefs;
        this.appName = appName;
        this.isMain = isMain;
        this.privacyPolicy = privacyPolicy;

        this.adViewResId = adViewResId;
        this.adMobBannerId = admobBannerId;
        this.adMobInterstitialId = admobInterstitialId;
        this.adMobRectangleId = admobRectangleId;
        this.adMobTestDeviceId = admobTestDeviceId;
        this.bannerProvider = bannerProvider;
        this.interstitialProvider = interstitialProvider;
        this.rectangleProvider = rectangleProvider;

        // adView is only non-null after setMediation built a banner. With a non-admob banner
        // provider it stays null, so each call requests consent again.
        if (adView != null)
            return;

        // The defaults check the parameters but write the fields, so a null or empty provider
        // becomes "admob".
        if (bannerProvider == null || bannerProvider.isEmpty())
            this.bannerProvider = ADMOB;
        if (interstitialProvider == null || interstitialProvider.isEmpty())
            this.interstitialProvider = ADMOB;
        if (rectangleProvider == null || rectangleProvider.isEmpty())
            this.rectangleProvider = ADMOB;

        // Both callbacks lead to ads being set up, so a failed consent update still loads ads.
        ConsentInformation.getInstance(this).requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // For EEA or unknown locations the consent flow runs only while "ShowConsentForm"
                // is still true (the default). showConsent sets it to false, so later launches go
                // straight to setMediation.
                if (ConsentInformation.getInstance(AdActivity.this).isRequestLocationInEeaOrUnknown()) {
                    SharedPreferences prefs = getSharedPreferences(appNamePrefs, 0);
                    if (prefs.getBoolean("ShowConsentForm", true))
                        showConsent(AdActivity.this, appNamePrefs, onPreferPurchaseListener, true);
                    else
                        setMediation();
                } else {
                    setMediation();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                setMediation();
            }
        });
    }

    /**
     * Returns false below Lollipop, where AudioManager.isVolumeFixed does not exist; otherwise it
     * reports the AudioManager value.
     */
    public boolean isVolumeFixed() {
        boolean isVolumeFixed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (audioManager == null)
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            isVolumeFixed = audioManager.isVolumeFixed();
        }
        return isVolumeFixed;
    }

    protected void muteAdsPreference() {
        getSharedPreferences(appNamePrefs, 0).getBoolean("muteAds", false);
    }

    @Override
    public void onBackPressed() {
        // The exit dialog is used only by a non-premium activity marked as main. A null rectangle
        // ad view just leaves the dialog's ad area empty.
        if (!mIsPremium && isMain) {
            ExitDialog cdd = new ExitDialog(this, getRectangleAdView(), appName);
            cdd.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        // Mutes only while an interstitial is on screen and the user enabled "muteAds".
        if (interstitialShowing && getMuteAdsPreference())
            muteAds(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume whatever the preference, so a stream muted during an interstitial
        // is restored about a second later.
        muteAds(false);
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * commit() writes synchronously, so getMuteAdsPreference sees the new value right after this
     * returns.
     */
    public void setMuteAdsPreference(boolean mute) {
        SharedPreferences.Editor editor = getSharedPreferences(appNamePrefs, 0).edit();
        editor.putBoolean("muteAds", mute);
        editor.commit();
        muteAdsPreference();
    }

    /**
     * With no privacy policy URL, or an invalid one, there is no form to show and this goes
     * straight to setMediation.
     */
    public void showConsent(final Context context, final String appNamePrefs, final OnPreferPurchaseListener onPreferPurchaseListener, final boolean preview) {
        if (this.privacyPolicy == null || this.privacyPolicy.equals("")) {
            setMediation();
            return;
        }

        // Written when the form closes; the preview branch writes the same "ShowConsentForm" key
        // under the same name through the activity itself.
        final SharedPreferences prefs = context.getSharedPreferences(appNamePrefs, 0);
        try {
            URL privacyUrl = new URL(this.privacyPolicy);
            ConsentForm.Builder builder = new ConsentForm.Builder(this, privacyUrl)
                    .withListener(new ConsentFormListener() {
                        @Override
                        public void onConsentFormLoaded() {
                            // initAd always passes preview as true, so a dialog comes first.
                            // Continue and cancel go to setMediation without the form, and the
                            // info button opens the consent form.
                            if (preview) {

                                // Ask first whether to continue or to see the consent form
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

                                alertBuilder.setTitle(R.string.preConsentTitle)
                                        .setMessage(R.string.preConsentMessage)
                                        .setPositiveButton(R.string.preConsentContinue,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // User clicked OK button
                                                        dialog.dismiss();
                                                        setMediation();
                                                    }
                                                })
                                        .setNegativeButton(R.string.preConsentInfo, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                consentForm.show();
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                        setMediation();
                                    }
                                });

                                AlertDialog dialog = alertBuilder.create();

                                alertBuilder.show();
                                // Set as soon as the dialog is shown, so the consent flow is not
                                // repeated on later launches even if the user never answers.
                                getSharedPreferences(appNamePrefs, 0).edit().putBoolean("ShowConsentForm", false).apply();
                            } else
                                consentForm.show();
                        }

                        @Override
                        public void onConsentFormError(String errorDescription) {
                            setMediation();
                        }

                        @Override
                        public void onConsentFormOpened() {
                            // Consent form was displayed.
                        }

                        @Override
                        public void onConsentFormClosed(
                                ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                            prefs.edit().putBoolean("ShowConsentForm", false).apply();
                            if (userPrefersAdFree) {
                                // Buy or Subscribe
                                onPreferPurchaseListener.onPreferPurchase();
                            }
                            // Ads are still set up after the user chooses the ad-free option;
                            // onPreferPurchase only starts the purchase path.
                            setMediation();
                        }
                    })
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption();

            // The ad-free choice is offered only when a purchase listener is given.
            if (onPreferPurchaseListener != null) {
                builder.withAdFreeOption();
            }
            // Assigned before load() because onConsentFormLoaded reads the field to show it.
            consentForm = builder.build();
            consentForm.load();
        } catch (Exception e) {
            // Any exception while building or loading the form, including a malformed URL, falls
            // back to loading ads.
            setMediation();
        }
    }

    /**
     * Packs the listener into obj and the type's ordinal into arg1, then posts after the delay.
     * For example, 500 ms with NON_SKIPPABLE_VIDEO sends arg1 = 1, handled 500 ms later. The type
     * must not be null, since ordinal() is called on it.
     */
    public void showInterstitial(int milliSeconds, OnAdClosedListener onAdClosedListener, TypeInterstitial typeInterstitial) {
        Handler showInterstitialHandler = new ShowInterstitialHandler();
        Message m = new Message();
        m.obj = onAdClosedListener;
        m.arg1 = typeInterstitial.ordinal();
        showInterstitialHandler.sendMessageDelayed(m, milliSeconds);
    }

    public interface OnAdClosedListener {
        public void onAdClosed();
    }

    public interface OnInitAdCompleted {
        public void onInitAdCompleted();
    }

    public enum TypeInterstitial {
        INTERSTITIAL,
        NON_SKIPPABLE_VIDEO
    }

    /**
     * Runs on the looper of the thread that called showInterstitial. It takes one of three paths:
     * premium and no loaded ad both call the listener at once, and a loaded ad is shown with the
     * listener deferred until it is dismissed.
     */
    class ShowInterstitialHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            OnAdClosedListener onAdClosedListener = (OnAdClosedListener) msg.obj;
            TypeInterstitial typeInterstitial = TypeInterstitial.values()[msg.arg1];
            if (mIsPremium) {
                if (onAdClosedListener != null)
                    onAdClosedListener.onAdClosed();
            } else if (interstitial != null) {
                FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the ad reference to null so the ad is not shown a second time.
                        interstitialShowing = false;
                        interstitial = null;
                        if (onAdClosedListener != null)
                            onAdClosedListener.onAdClosed();
                        // Dismissal starts the next load, so a later showInterstitial call can
                        // find an ad ready.
                        adMobLoadInterstitial();
                    }
                };
                interstitial.setFullScreenContentCallback(fullScreenContentCallback);
                // Set before show() so that an onPause triggered by the full-screen ad can mute
                // the stream.
                interstitialShowing = true;
                interstitial.show(AdActivity.this);
            } else {
                if (onAdClosedListener != null)
                    onAdClosedListener.onAdClosed();
            }
        }
    }
}
