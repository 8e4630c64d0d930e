/*
 * Runs an app's startup sequence and its subscription and in-app update screens on top of
 * AdActivity. init stores the caller's settings, shows a splash built from launcher icon layers,
 * and starts purchase setup. When that setup completes, updateApp may first query Google Play for
 * an immediate update, then runs Update. Update's success callback posts the ad step to the main
 * thread: the premium path calls onInitAdCompleted directly, and the other path hands this
 * activity to initAd as its completion callback. onInitAdCompleted swaps in the real layout, fires
 * the init listener once and offers any update found earlier, and the fields carry init's
 * arguments across these asynchronous steps.
 */
package com.brisavel.frameworkappsads;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.brisavel.frameworkapps.AppRate;
import com.brisavel.frameworkapps.FrameworkAppsPurchase;
import com.brisavel.frameworkapps.Network;
import com.brisavel.frameworkapps.OnInitListener;
import com.brisavel.frameworkapps.OnPurchaseListener;
import com.brisavel.frameworkapps.OnUpdateListener;
import com.brisavel.frameworkapps.ScaleView;
import com.brisavel.frameworkapps.Update;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Implements OnInitAdCompleted so that initAd can hand control back to onInitAdCompleted when ad
 * setup ends.
 */
public class FrameworkAppsActivityAds extends AdActivity implements AdActivity.OnInitAdCompleted {
    /**
     * Log tag shared by the update-related log calls below.
     */
    static final String TAG = "FrameworkAppsActivity";

    /**
     * Preferences name passed on to AppRate, Update and initAd, and returned by getAppNamePrefs.
     */
    String appNamePrefs;
    String appName;

    /**
     * A value of -1 or lower skips AppRate initialisation in the Update success callback;
     * otherwise both counts go to AppRate.init.
     */
    int daysUntilPromptRate;
    int launchesUntilPromptRate;

    /**
     * Set at the end of onInitAdCompleted; once it is true, updateApp returns at once, so a
     * repeated purchase-init callback does not restart the update and ad sequence.
     */
    public boolean isInit = false;

    //Init Ads
    Bundle savedInstanceState;
    /**
     * These fields hold init's arguments until the delayed runnable in updateApp passes them to
     * initAd, or until onInitAdCompleted uses the layout, scale and view ids.
     */
    int layoutResID;
    int adViewResId;
    String adMobApplicationId;
    String adMobTestDeviceId;
    boolean scaleEnabled;
    int mainFixViewResId;
    String privacyPolicy;
    boolean isMain;
    /**
     * Notified once by onInitAdCompleted and then cleared.
     */
    OnInitListener initListener;

    // Create a ActivityResultLauncher with an ActivityResultCallback
    ActivityResultLauncher activityResultLauncher;

    // Update
    AppUpdateManager appUpdateManager;
    /**
     * Non-null only after the Play update check reported an available update that allows the
     * IMMEDIATE type; a success with no such update, a failure or a cancellation resets it to
     * null.
     */
    AppUpdateInfo appUpdateInfo;

    /**
     * Formats a price with a dot separator: whole values get no decimals and all others get
     * exactly two. The decimals count taken from Float.toString matters only through the
     * whole-number test that zeroes it, so 5.0f prints as 5, 2.5f as 2.50 and 4.99f as 4.99.
     */
    public String floatToString(float price) {
        String stringPrice = Float.toString(price);
        int index = stringPrice.indexOf('.');
        int length = stringPrice.length();
        int decimals = length - index - 1;
        // Math.round gives an int that is compared back as a float, so the test is true only when
        // price has no fractional part.
        if (Math.round(price) == price) {
            stringPrice = Integer.toString((int) price);
            decimals = 0;
        }
        // The separators are forced so that output does not depend on the device locale; a
        // comma-decimal locale would otherwise print 4,99. Neither pattern contains grouping, so
        // 1234.5f gives 1234.50 with no comma.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormatSymbols.setGroupingSeparator(',');
        if (decimals != 0) {
            // DecimalFormat rounds half-even to two places, so 2.4991f, the annual price split
            // over twelve months, shows as 2.50.
            DecimalFormat format = new DecimalFormat("0.00", decimalFormatSymbols);
            return format.format(price);
        } else {
            DecimalFormat format = new DecimalFormat("0", decimalFormatSymbols);
            return format.format(price);
        }
    }

    public String getAppNamePrefs() {
        return appNamePrefs;
    }

    /**
     * The listener is notified only if it is set before onInitAdCompleted runs, and it is dropped
     * after its single call.
     */
    public void setInitListener(OnInitListener initListener) {
        this.initListener = initListener;
    }

    float scale = 1.0f;

    /**
     * Starts the startup sequence. The Bundle and resource ids are stored but not used here; most
     * arguments are consumed later by initAd and onInitAdCompleted.
     */
    public void init(String googleAnalyticsTrackingId,
                     boolean forzeNoAds,
                     Bundle savedInstanceState, int layoutResID, int adViewResId,
                     String adMobApplicationId, String adMobTestDeviceId,
                     String appNamePrefs, String appName, final int daysUntilPromptRate, final int launchesUntilPromptRate,
                     boolean scaleEnabled, int mainFixViewResId, String privacyPolicy, boolean isMain) {

        // Applied first so that the purchase setup started at the end of this method sees the
        // no-ads setting.
        frameworkAppsPurchase.setForzeNoAds(forzeNoAds);

        this.appNamePrefs = appNamePrefs;
        this.appName = appName;
        this.daysUntilPromptRate = daysUntilPromptRate;
        this.launchesUntilPromptRate = launchesUntilPromptRate;

        this.savedInstanceState = savedInstanceState;
        this.layoutResID = layoutResID;
        this.adViewResId = adViewResId;
        this.adMobTestDeviceId = adMobTestDeviceId;
        this.adMobApplicationId = adMobApplicationId;

        this.scaleEnabled = scaleEnabled;
        this.mainFixViewResId = mainFixViewResId;
        this.privacyPolicy = privacyPolicy;
        this.isMain = isMain;

        // Splash screen built from the launcher icon layers, if they exist
        Resources res = null;
        // Any failure in the splash block, such as the package manager not finding this activity,
        // is printed and ignored, so startup continues without a splash.
        try {
            PackageManager packageManager = getPackageManager();
            ActivityInfo activityInfo = packageManager.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            try {
                // If the application's resources cannot be loaded, res stays null and both ids
                // stay 0, which skips the splash.
                res = packageManager.getResourcesForApplication(activityInfo.applicationInfo);
            } catch (Exception e) {
                res = null;
            }
            int id = 0;
            int id_bg = 0;
            if (res != null) {
                // The adaptive fore/back pair is tried first; if no foreground exists under that
                // name, the foreground/background pair is used instead. Ids are looked up in this
                // activity's own resources, and 0 means not found.
                id = getResources().getIdentifier("ic_launcher_adaptive_fore", "mipmap", this.getPackageName());
                id_bg = getResources().getIdentifier("ic_launcher_adaptive_back", "mipmap", this.getPackageName());
                if (id == 0) {
                    id = getResources().getIdentifier("ic_launcher_foreground", "mipmap", this.getPackageName());
                    id_bg = getResources().getIdentifier("ic_launcher_background", "mipmap", this.getPackageName());
                }
            }
            // Only the foreground id is tested, so a missing background leaves id_bg at 0. Any
            // exception while loading or binding the images is swallowed after the splash layout
            // is already shown.
            if (id != 0) {
                try {
                    setContentView(com.brisavel.frameworkapps.R.layout.splash);

                    Drawable drawable;
                    // Requested at XXXHIGH, the largest standard density bucket, so the image
                    // comes from the highest-resolution variant available.
                    drawable = res.getDrawableForDensity(id, DisplayMetrics.DENSITY_XXXHIGH, this.getTheme());
                    Drawable drawable_bg = res.getDrawableForDensity(id_bg, DisplayMetrics.DENSITY_XXXHIGH, this.getTheme());

                    ((ImageView) findViewById(com.brisavel.frameworkapps.R.id.iconBG)).setImageDrawable(drawable_bg);
                    ((ImageView) findViewById(com.brisavel.frameworkapps.R.id.icon)).setImageDrawable(drawable);
                    ((TextView) findViewById(com.brisavel.frameworkapps.R.id.name)).setText(appName);

                } catch (Exception e) {
                    //Nothing
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Purchase setup runs first so that premium status is known before updateApp chooses
        // between ad setup and going straight to the layout.
        initFrameworkAppsPurchase(googleAnalyticsTrackingId, new FrameworkAppsPurchase.OnInitPurchaseCompleted() {
            @Override
            public void onInitPurchaseCompleted() {
                updateApp();
            }
        });
    }

    /**
     * True only when a Play update was found and both the manager and the result launcher exist;
     * non-main activities never create appUpdateManager, so for them this stays false.
     */
    public boolean isUpdateAvailable() {
        if (appUpdateManager != null && appUpdateInfo != null && activityResultLauncher != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate because AndroidX requires activity result registration before the
        // activity is started. The callback only logs whether the update flow returned RESULT_OK.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // handle callback
                        if (result.getResultCode() != RESULT_OK) {
                            Log.d(TAG, "Update flow failed! Result code: " + result.getResultCode());
                        } else {
                            Log.d(TAG, "Update OK");
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the purchase setup begun in init once the activity is destroyed.
        endFrameworkAppsPurchase();
    }

    /**
     * Runs after purchase setup. It prepares the Update listener that continues to the ad step,
     * then either waits for the Play update check before starting Update (main activity) or starts
     * Update at once.
     */
    private void updateApp() {
        if (isInit) {
            return;
        }

        // Captured because this inside the anonymous listeners refers to the listener, not the
        // activity.
        final FrameworkAppsActivityAds activity = this;

        final Update update = new Update();
        // Update reports the ad networks and AdMob unit ids to use, and these are passed straight
        // into initAd.
        update.setSuccessfulListener(new OnUpdateListener() {
            @Override
            public void onUpdateSuccessful(final String bannerAdNetwork, final String interstitialAdNetwork, final String rectangleAdNetwork, String admobBannerId, String admobInterstitialId, String admobRewardedId, String admobRewardedInterstitialId, String admobRectangleId) {
                boolean onLine = Network.isNetworkAvailable(activity);
                if (daysUntilPromptRate > -1) {
                    AppRate.init(activity, appNamePrefs, appName, daysUntilPromptRate, launchesUntilPromptRate);
                }
                // The ad step is posted to the main looper with a 100 ms delay, so it runs on the
                // UI thread whichever thread Update calls back on.
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable r = new Runnable() {
                    public void run() {
                        // Premium users skip ad setup and go directly to onInitAdCompleted;
                        // otherwise initAd receives this activity as its completion callback.
                        if (FrameworkAppsActivityAds.this.frameworkAppsPurchase.isPremium()) {
                            onInitAdCompleted();
                        } else {
                            FrameworkAppsActivityAds.this.initAd(savedInstanceState, layoutResID, adViewResId, adMobApplicationId, admobBannerId, admobInterstitialId, admobRewardedId, admobRewardedInterstitialId, admobRectangleId, adMobTestDeviceId, bannerAdNetwork, interstitialAdNetwork, rectangleAdNetwork, appNamePrefs, appName, privacyPolicy, isMain, FrameworkAppsActivityAds.this);
                        }
                    }
                };
                handler.postDelayed(r, 100);
            }
        });

        // Only the main activity queries Google Play for an update.
        if (isMain) {
            Log.d(TAG, "isMain");
            // Initialize UpdateManager
            appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
            // Returns a task that checks for an update.
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();


            appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo result) {
                    // The update is kept only if it is available now and can be installed with the
                    // IMMEDIATE flow that startUpdateApp uses.
                    if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        Log.d(TAG, "is Updatable");
                        appUpdateInfo = result;
                    } else {
                        appUpdateInfo = null;
                    }
                }
            });

            // A failed or cancelled check leaves no update to offer.
            appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    appUpdateInfo = null;
                }
            });

            appUpdateInfoTask.addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    appUpdateInfo = null;
                }
            });

            // The complete listener fires after success, failure or cancellation alike, so Update
            // starts whatever the outcome of the Play check.
            appUpdateInfoTask.addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
                @Override
                public void onComplete(@NonNull Task<AppUpdateInfo> task) {
                    update.init(activity, appNamePrefs, frameworkAppsPurchase.isPremium());
                }
            });
        } else {
            // Non-main activities start Update at once, without a Play check.
            update.init(activity, appNamePrefs, frameworkAppsPurchase.isPremium());
        }
    }

    /**
     * Final startup step: replaces the splash with the real layout, notifies the init listener,
     * scales the fixed view when enabled, and then shows the update prompt if one was found.
     * isInit is set last.
     */
    @Override
    public void onInitAdCompleted() {
        setContentView(layoutResID);
        if (this.initListener != null) {
            this.initListener.onInitSuccessful();
            // Cleared after the call so the listener fires at most once, even if this method runs
            // again.
            this.initListener = null;
        }
        if (scaleEnabled) {
            // mainFixViewResId must name a view inside the layout just set, because findViewById
            // runs after setContentView.
            ScaleView.scaleContents(findViewById(mainFixViewResId), this);
        }

        // Check is Update Available
        startUpdateApp(true);
        isInit = true;
    }

    //SubScription
    public void showSubscriptionDialog(final OnPurchaseListener onPurchaseListener) {

        // All four offers must have their details loaded. Otherwise the listener gets
        // onPurchaseFailure with a null product and code -1, and no dialog is shown.
        if (frameworkAppsPurchase == null || !frameworkAppsPurchase.existsProductDetailsPremium() || !frameworkAppsPurchase.existsSubscriptionOfferDetailsWeekly() || !frameworkAppsPurchase.existsSubscriptionOfferDetailsMonthly() || !frameworkAppsPurchase.existsSubscriptionOfferDetailsAnnual()) {
            if (onPurchaseListener != null) {
                onPurchaseListener.onPurchaseFailure(null, -1);
            }
            return;
        }

        // Full-screen dialog with a white background and no title. setCancelable(false) stops
        // outside touches from dismissing it, so only the back key, the cancel image or a
        // successful purchase closes it.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.subscription);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The current attributes are copied and then widened to MATCH_PARENT so that the window
        // fills the screen.
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        params.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        final TextView priceWeekly = dialog.findViewById(R.id.price_weekly);
        final TextView priceMonthly = dialog.findViewById(R.id.price_monthly);
        final TextView saveMonthly = dialog.findViewById(R.id.save_monthly);
        final TextView priceAnnual = dialog.findViewById(R.id.price_annual);
        final TextView priceAnnualTrial = dialog.findViewById(R.id.price_annual_trial);
        final TextView saveAnnual = dialog.findViewById(R.id.save_annual);
        final TextView saveAnnualTrial = dialog.findViewById(R.id.save_annual_trial);
        final TextView calculatedAnnual = dialog.findViewById(R.id.calculated_annual);
        final TextView calculatedAnnualTrial = dialog.findViewById(R.id.calculated_annual_trial);
        final ImageView subscription_cancel = dialog.findViewById(R.id.subscription_cancel);
        final Button subscription_continue = dialog.findViewById(R.id.subscription_continue);
        final TextView priceMonthly1Old = dialog.findViewById(R.id.price_monthly_1_old);
        final TextView priceMonthly2Old = dialog.findViewById(R.id.price_monthly_2_old);
        final TextView priceMonthly3Old = dialog.findViewById(R.id.price_monthly_3_old);
        final TextView priceAnnual1Old = dialog.findViewById(R.id.price_annual_1_old);
        final TextView priceAnnual2Old = dialog.findViewById(R.id.price_annual_2_old);
        final TextView priceAnnual3Old = dialog.findViewById(R.id.price_annual_3_old);
        final TextView priceAnnualTrial1Old = dialog.findViewById(R.id.price_annual_trial_1_old);
        final TextView priceAnnualTrial2Old = dialog.findViewById(R.id.price_annual_trial_2_old);
        final TextView priceAnnualTrial3Old = dialog.findViewById(R.id.price_annual_trial_3_old);
        final RadioButton radioWeek = dialog.findViewById(R.id.radio_week);
        final RadioButton radioMonth = dialog.findViewById(R.id.radio_month);
        final RadioButton radioYear = dialog.findViewById(R.id.radio_year);
        final RadioButton radioYearTrial = dialog.findViewById(R.id.radio_year_trial);
        final LinearLayout optionWeek = dialog.findViewById(R.id.option_week);
        final LinearLayout optionMonth = dialog.findViewById(R.id.option_month);
        final LinearLayout optionYear = dialog.findViewById(R.id.option_year);
        final LinearLayout optionYearTrial = dialog.findViewById(R.id.option_year_trial);

        // Each option row and its radio button set the same exclusive state by hand, checking the
        // chosen plan and clearing the other three, so exactly one plan is selected at a time.
        optionWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioWeek.setChecked(true);
                radioMonth.setChecked(false);
                radioYear.setChecked(false);
                radioYearTrial.setChecked(false);
            }
        });

        radioWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioWeek.setChecked(true);
                radioMonth.setChecked(false);
                radioYear.setChecked(false);
                radioYearTrial.setChecked(false);
            }
        });
        // Checked-change listeners, not click listeners, repaint the row backgrounds, so
        // programmatic setChecked calls, including the initial selection below, also update the
        // look.
        radioWeek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                optionWeek.setBackground(getDrawable(checked ? R.drawable.round_selected : R.drawable.round_unselected));
            }
        });

        optionMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioWeek.setChecked(false);
                radioMonth.setChecked(true);
                radioYear.setChecked(false);
                radioYearTrial.setChecked(false);
            }
        });

        radioMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioWeek.setChecked(false);
                radioMonth.setChecked(true);
                radioYear.setChecked(false);
                radioYearTrial.setChecked(false);
            }
        });

        radioMonth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                optionMonth.setBackground(getDrawable(checked ? R.drawable.round_selected : R.drawable.round_unselected));
            }
        });

        optionYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioWeek.setChecked(false);
                radioMonth.setChecked(false);
                radioYear.setChecked(true);
                radioYearTrial.setChecked(false);
            }
        });

        optionYearTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioWeek.setChecked(false);
                radioMonth.setChecked(false);
                radioYear.setChecked(false);
                radioYearTrial.setChecked(true);
            }
        });

        radioYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioWeek.setChecked(false);
                radioMonth.setChecked(false);
                radioYear.setChecked(true);
                radioYearTrial.setChecked(false);
            }
        });
        // The yearly and yearly-trial listeners both repaint both rows because only one of the two
        // rows is visible at a time. This listener always resets the button label to subscribe.
        radioYear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                optionYear.setBackground(getDrawable(checked ? R.drawable.round_selected : R.drawable.round_unselected));
                optionYearTrial.setBackground(getDrawable(checked ? R.drawable.round_selected : R.drawable.round_unselected));
                subscription_continue.setText(R.string.subscription_subscribe);
            }
        });

        radioYearTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioWeek.setChecked(false);
                radioMonth.setChecked(false);
                radioYear.setChecked(false);
                radioYearTrial.setChecked(true);
            }
        });
        radioYearTrial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                optionYear.setBackground(getDrawable(checked ? R.drawable.round_selected : R.drawable.round_unselected));
                optionYearTrial.setBackground(getDrawable(checked ? R.drawable.round_selected : R.drawable.round_unselected));
                // The trial row shows the continue label while it is checked and the subscribe
                // label otherwise.
                subscription_continue.setText(checked ? R.string.subscription_continue : R.string.subscription_subscribe);
            }
        });

        // Prices come back as floats and are shown through floatToString followed by the currency
        // code with no space, so 2.99 with code EUR gives 2.99EUR.
        float _priceWeekly = frameworkAppsPurchase.getPrice(FrameworkAppsPurchase.PurchaseType.SUBSCRIPTION_WEEKLY);
        float _priceMonthly = frameworkAppsPurchase.getPrice(FrameworkAppsPurchase.PurchaseType.SUBSCRIPTION_MONTHLY);
        float _priceAnnual = frameworkAppsPurchase.getPrice(FrameworkAppsPurchase.PurchaseType.SUBSCRIPTION_ANNUAL);

        priceWeekly.setText(floatToString(_priceWeekly) + frameworkAppsPurchase.getPriceCurrencyCode(FrameworkAppsPurchase.PurchaseType.SUBSCRIPTION_WEEKLY));
        priceMonthly.setText(floatToString(_priceMonthly) + frameworkAppsPurchase.getPriceCurrencyCode(FrameworkAppsPurchase.PurchaseType.SUBSCRIPTION_MONTHLY));
        priceAnnual.setText(floatToString(_priceAnnual) + frameworkAppsPurchase.getPriceCurrencyCode(FrameworkAppsPurchase.PurchaseType.SUBSCRIPTION_ANNUAL));
        // The trial row shows the same annual price as the plain annual row.
        priceAnnualTrial.setText(floatToString(_priceAnnual) + frameworkAppsPurchase.getPriceCurrencyCode(FrameworkAppsPurchase.PurchaseType.SUBSCRIPTION_ANNUAL));

        // Struck-through reference prices use the weekly price: four weeks for a month and 52
        // weeks for a year, so weekly 2.99 gives 11.96 and 155.48. Only the first of each three
        // old views gets text here; the second and third only get the strike flag.
        priceMonthly1Old.setText(floatToString(4 * _priceWeekly) + frameworkAppsPurchase.getPriceCurrencyCode(FrameworkAppsPurchase.PurchaseType.SUBSCRIPTION_WEEKLY));
        // The strike-through flag is ORed into the paint flags of the current-price view, so its
        // other flags are kept.
        priceMonthly1Old.setPaintFlags(priceMonthly.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        priceMonthly2Old.setPaintFlags(priceMonthly.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        priceMonthly3Old.setPaintFlags(priceMonthly.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        priceAnnual1Old.setText(floatToString(52 * _priceWeekly) + frameworkAppsPurchase.getPriceCurrencyCode(FrameworkAppsPurchase.PurchaseType.SUBSCRIPTION_WEEKLY));
        priceAnnual1Old.setPaintFlags(priceAnnual.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        priceAnnual2Old.setPaintFlags(priceAnnual.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        priceAnnual3Old.setPaintFlags(priceAnnual.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        priceAnnualTrial1Old.setText(floatToString(52 * _priceWeekly) + frameworkAppsPurchase.getPriceCurrencyCode(FrameworkAppsPurchase.PurchaseType.SUBSCRIPTION_WEEKLY));
        priceAnnualTrial1Old.setPaintFlags(priceAnnual.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        priceAnnualTrial2Old.setPaintFlags(priceAnnual.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        priceAnnualTrial3Old.setPaintFlags(priceAnnual.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        float monthlyEquivalent = 12 * _priceMonthly;
        float priceBase;
        float pourcentaje;

        // Savings are measured against paying weekly for 52 weeks. With weekly 2.99 and monthly
        // 7.99, 95.88 / 155.48 = 0.6167, giving 38.33 percent, which is floored to 38 and shown
        // negated.
        priceBase = 52 * _priceWeekly;
        pourcentaje = 1 - (monthlyEquivalent / priceBase);
        pourcentaje *= 100;
        // The value is negated before printing, so a saving shows with a minus sign, such as -38%,
        // and a plan dearer than weekly shows as positive: -10.5 floors to -11 and prints 11%.
        saveMonthly.setText(((int) -Math.floor(pourcentaje) + "%"));

        // Same base for the annual plan: 29.99 / 155.48 = 0.1929, giving 80.71 percent, shown as
        // -80%. The trial row reuses this figure.
        pourcentaje = 1 - (_priceAnnual / priceBase);
        pourcentaje *= 100;
        saveAnnual.setText(((int) -Math.floor(pourcentaje) + "%"));
        saveAnnualTrial.setText(((int) -Math.floor(pourcentaje) + "%"));

        // Per-month cost of the annual plan, labelled with the weekly product's currency code:
        // 29.99 / 12 = 2.4991, shown as 2.50.
        monthlyEquivalent = _priceAnnual / 12;
        calculatedAnnual.setText(floatToString(monthlyEquivalent) + frameworkAppsPurchase.getPriceCurrencyCode(FrameworkAppsPurchase.PurchaseType.SUBSCRIPTION_WEEKLY));
        calculatedAnnualTrial.setText(floatToString(monthlyEquivalent) + frameworkAppsPurchase.getPriceCurrencyCode(FrameworkAppsPurchase.PurchaseType.SUBSCRIPTION_WEEKLY));

        // When a free trial is allowed, the trial row replaces the plain yearly row. Either way a
        // yearly option starts selected, and the setChecked call runs its change listener to paint
        // the row and set the label.
        if (frameworkAppsPurchase.allowFreeTrial()) {
            optionYear.setVisibility(View.GONE);
            optionYearTrial.setVisibility(View.VISIBLE);
            radioYearTrial.setChecked(true);
            subscription_continue.setText(R.string.subscription_continue);
        } else {
            optionYear.setVisibility(View.VISIBLE);
            optionYearTrial.setVisibility(View.GONE);
            radioYear.setChecked(true);
            subscription_continue.setText(R.string.subscription_subscribe);
        }

        // Every key event is consumed by returning true, and only the back key dismisses the
        // dialog, since setCancelable(false) would otherwise ignore it.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                }
                return true;
            }
        });
        // Runs on every dismissal, so onPurchaseCancel(null) is reached from the back key, from
        // the cancel image and also from the dismiss that follows a successful purchase.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onPurchaseListener != null) {
                    onPurchaseListener.onPurchaseCancel(null);
                }
            }
        });
        // The checked radio button picks the product, and yearly and yearly-trial both buy
        // SUBSCRIPTION_ANNUAL. Only success closes the dialog and reaches the caller; the failure
        // and cancel callbacks are empty, so the dialog stays open for another try.
        subscription_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (radioWeek.isChecked()) {
                    frameworkAppsPurchase.startPurchase(FrameworkAppsActivityAds.this, FrameworkAppsPurchase.PurchaseType.SUBSCRIPTION_WEEKLY, new OnPurchaseListener() {
                        @Override
                        public void onPurchaseSuccess(String productId) {
                            dialog.dismiss();
                            onPurchaseListener.onPurchaseSuccess(productId);
                        }

                        @Override
                        public void onPurchaseFailure(String productId, int responseCode) {

                        }

                        @Override
                        public void onPurchaseCancel(String productId) {

                        }
                    });
                } else if (radioMonth.isChecked()) {
                    frameworkAppsPurchase.startPurchase(FrameworkAppsActivityAds.this, FrameworkAppsPurchase.PurchaseType.SUBSCRIPTION_MONTHLY, new OnPurchaseListener() {
                        @Override
                        public void onPurchaseSuccess(String productId) {
                            dialog.dismiss();
                            onPurchaseListener.onPurchaseSuccess(productId);
                        }

                        @Override
                        public void onPurchaseFailure(String productId, int responseCode) {

                        }

                        @Override
                        public void onPurchaseCancel(String productId) {

                        }
                    });
                } else if (radioYear.isChecked() || radioYearTrial.isChecked()) {
                    frameworkAppsPurchase.startPurchase(FrameworkAppsActivityAds.this, FrameworkAppsPurchase.PurchaseType.SUBSCRIPTION_ANNUAL, new OnPurchaseListener() {
                        @Override
                        public void onPurchaseSuccess(String productId) {
                            dialog.dismiss();
                            onPurchaseListener.onPurchaseSuccess(productId);
                        }

                        @Override
                        public void onPurchaseFailure(String productId, int responseCode) {

                        }

                        @Override
                        public void onPurchaseCancel(String productId) {

                        }
                    });
                }
            }
        });
        subscription_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The animation style is set on the window attributes before show so that it applies when
        // the dialog appears.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // Showing is skipped for a finishing activity, whose window token may no longer be valid.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    public void showSubscriptionAccount() {
        // Opens the Play Store subscriptions page for this app's subscription id and package
        // through an ACTION_VIEW intent.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + frameworkAppsPurchase.getSubscriptionId() + "&package=" + getPackageName())));
    }

    /**
     * Does nothing unless isUpdateAvailable is true. With view true it first asks in an alert
     * titled with the app name; otherwise it starts the IMMEDIATE flow at once. Results arrive in
     * the launcher callback registered in onCreate.
     */
    public void startUpdateApp(boolean view) {
        Log.d(TAG, "startUpdateApp");
        if (isUpdateAvailable()) {
            if (view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Accepting starts the IMMEDIATE flow with asset pack deletion allowed, using the
                // info and launcher stored earlier.
                builder.setPositiveButton(com.brisavel.frameworkapps.R.string.updateAppButtonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {

                        // Starts the update flow with an IMMEDIATE update type..
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                activityResultLauncher,
                                // Setting IMMEDIATE update type..
                                AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE)
                                        .setAllowAssetPackDeletion(true)
                                        .build());
                    }
                });
                // The not-now button only closes the alert; the prompt returns only when
                // startUpdateApp is called again.
                builder.setNegativeButton(com.brisavel.frameworkapps.R.string.updateAppButtonNotNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {

                    }
                });
                builder.setIcon(this.getApplicationInfo().icon);
                builder.setTitle(appName);
                builder.setMessage(com.brisavel.frameworkapps.R.string.updateAppTitle);
                final AlertDialog dialog = builder.create();

                if (!isFinishing()) {
                    dialog.show();
                    // getButton returns the buttons only after show, so the all-caps styling is
                    // switched off here.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                }
            } else {
                // Same IMMEDIATE flow without asking, still skipped for a finishing activity.
                if (!isFinishing()) {
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            activityResultLauncher,
                            AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE)
                                    .setAllowAssetPackDeletion(true)
                                    .build());
                }
            }
        }
    }

    /**
     * When an update was found earlier, queries Play again and resumes the IMMEDIATE flow if an
     * update this app started is still in progress.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isUpdateAvailable()) {
            appUpdateManager
                    .getAppUpdateInfo()
                    .addOnSuccessListener(
                            appUpdateInfo -> {
                                // The lambda's appUpdateInfo parameter shadows the field, so the
                                // fresh info is used and the stored field is left unchanged.
                                if (appUpdateInfo.updateAvailability()
                                        == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                                    // If an in-app update is already running, resume the update.
                                    appUpdateManager.startUpdateFlowForResult(
                                            appUpdateInfo, activityResultLauncher, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
                                }
                            });
        }
    }
}
