/*
 * Drives app start-up around one in-app product. init stores the ad and rating settings, may show
 * a splash built from the launcher icon, builds a BillingClient and calls startInApp. Billing then
 * runs as a chain of async callbacks (startInApp, then queryInventory, then queryPurchasesAsync),
 * and each path ends in updateApp; whenever billing cannot be set up or the product is not
 * returned, mIsPremium is set to forzeNoAds. updateApp runs Update and, two seconds after it
 * succeeds, calls either initAd or onInitAdCompleted on the main thread. Purchases made later go
 * through purchaseProVersion and purchasesUpdatedListener and are reported to purchaseListener.
 */
package com.brisavel.frameworkapps;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.frameworkapps.ads.R;

import java.util.Arrays;
import java.util.List;

/**
 * Implements OnInitAdCompleted so it can pass itself to initAd as the callback for finished ad
 * setup.
 */
public class FrameworkAppsActivityAds extends AdActivity implements AdActivity.OnInitAdCompleted
{
    boolean isMain;
    /**
     * Copied into mIsPremium on every path where billing cannot be set up or the product is
     * missing, so true here makes the app run without ads in those cases.
     */
    boolean forzeNoAds;
    String privacyPolicy;
    OnPurchaseListener purchaseListener;
    OnInitListener initListener;
    String appNamePrefs;
    String appName;
    int daysUntilPromptRate;
    int launchesUntilPromptRate;
    int layoutResID;
    int adViewResId;
    /**
     * Kept from init only so that the delayed task in updateApp can hand it to initAd.
     */
    Bundle savedInstanceState;
    String adMobApplicationId;
    String adMobTestDeviceId;
    boolean scaleEnabled;
    int mainFixViewResId;
    /**
     * Set only at the end of onInitAdCompleted; once it is true, updateApp returns at once, so
     * later billing reconnects do not rebuild the layout or the ads.
     */
    public boolean isInit = false;
    float scale = 1f;
    OnPreferPurchaseListener onPreferPurchaseListener;

    public static boolean isPremium(Context context)
    {
        if (!mIsPremium)
        {
            if(Network.isNetworkAvailable(context))
            {

            }
            else
                return true;
        }
        return true;
    }

    /**
     * Every billing path ends here. It can run again after purchaseProVersion restarts the
     * connection, and the isInit guard turns those later calls into no-ops.
     */
    private void updateApp()
    {
        if(isInit)
            return;

        Update update = new Update();

        update.setSuccessfulListener(new OnUpdateListener()
        {
            @Override
            public void onUpdateSuccessful(final String bannerProvider, String interstitialProvider, String rectangleProvider, final String adMobBannerId, String adMobInterstitialId, String adMobRectangleId)
            {
                // Network state is sampled once, when Update succeeds, and not when the delayed
                // task runs two seconds later.
                final boolean isNetworkAvailable = Network.isNetworkAvailable(FrameworkAppsActivityAds.this);
                // A negative daysUntilPromptRate skips the rating prompt setup; zero or more
                // passes both thresholds to AppRate.
                if(daysUntilPromptRate>-1)
                    AppRate.init(FrameworkAppsActivityAds.this, appNamePrefs, appName, daysUntilPromptRate, launchesUntilPromptRate);

                // Posted to the main looper so that the view work in initAd or setContentView runs
                // on the UI thread, whichever thread delivers the update callback.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        // Ads are set up only when the device is online and the user is not
                        // premium; offline and premium both go straight to onInitAdCompleted.
                        if(isNetworkAvailable)
                        {
                            if(mIsPremium)
                            {
                                onInitAdCompleted();
                            }
                            else
                            {
                                // Passes the ad ids and providers reported by Update, plus this
                                // activity as the OnInitAdCompleted callback.
                                initAd(savedInstanceState, layoutResID, adViewResId, adMobApplicationId, adMobBannerId, adMobInterstitialId, adMobRectangleId, adMobTestDeviceId, bannerProvider, interstitialProvider, rectangleProvider, appNamePrefs, appName, onPreferPurchaseListener, privacyPolicy, isMain, FrameworkAppsActivityAds.this);
                            }
                        }
                        else
                            onInitAdCompleted();
                    }
                }, 2000);
            }
        });
        update.init(this, appNamePrefs, isPremium(this));
    }

    /**
     * Converts the price from micros to currency units: for example, 1990000 micros becomes 1.99.
     * Returns 0 until queryInventory has stored productDetails.
     */
    public float getPrice()
    {
        if(productDetails != null)
        {
            return productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()/1000000f;
        }
        return 0f;
    }

    /**
     * Returns an empty string until queryInventory has stored the product's details.
     */
    public String getPriceCurrencyCode()
    {
        if(productDetails != null)
        {
            return productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        }
        return "";
    }

    /**
     * Call this once at activity start-up, before any purchase call, because billingClient is
     * built only here and both startInApp and purchaseProVersion use it. It returns before billing
     * or ads are ready; readiness is signalled later through initListener.
     */
    public void init(boolean forzeNoAds, Bundle savedInstanceState, int layoutResID, int adViewResId, String adMobApplicationId, String adMobTestDeviceId, final String appNamePrefs, String appName, int daysUntilPromptRate, int launchesUntilPromptRate, boolean scaleEnabled, int mainFixViewResId, OnPreferPurchaseListener onPreferPurchaseListener, String privacyPolicy, boolean isMain)
    {
        this.forzeNoAds = forzeNoAds;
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
        this.onPreferPurchaseListener = onPreferPurchaseListener;
        this.privacyPolicy = privacyPolicy;
        this.isMain = isMain;

        try
        {
            PackageManager packageManager = getPackageManager();
            ActivityInfo activityInfo = null;
            // Looks up this activity's own entry to reach its ApplicationInfo, from which the
            // app's Resources are loaded below.
            activityInfo = packageManager.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);

            Resources resources = null;

            try
            {
                resources = packageManager.getResourcesForApplication(activityInfo.applicationInfo);
            } catch (PackageManager.NameNotFoundException e)
            {

            }

            if (resources != null)
            {
                // The splash is shown only when the app ships an adaptive foreground mipmap. A
                // result of zero means there is no such resource, and the current view then stays
                // until onInitAdCompleted.
                int structure = getResources().getIdentifier("ic_launcher_adaptive_fore", "mipmap", getPackageName());
                int back = getResources().getIdentifier("ic_launcher_adaptive_back", "mipmap", getPackageName());

                if (structure != 0)
                {
                    try
                    {
                        // The splash stays on screen through the billing and update callbacks
                        // until onInitAdCompleted replaces it with layoutResID.
                        setContentView(R.layout.splash);

                        // A missing background or launcher drawable throws NotFoundException,
                        // which is swallowed so that start-up goes on with a partly filled splash.
                        Drawable structureDrawable = null;
                        Drawable backDrawable = null;

                        // From Lollipop on, the foreground and background layers are loaded at
                        // xxxhdpi density and stacked in two ImageViews; older versions use the
                        // plain ic_launcher mipmap with no background.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            structureDrawable = resources.getDrawableForDensity(structure, DisplayMetrics.DENSITY_XXXHIGH, getTheme());
                            backDrawable = resources.getDrawableForDensity(back, DisplayMetrics.DENSITY_XXXHIGH, getTheme());

                            ImageView iconBG = (ImageView)findViewById(R.id.iconBG);
                            iconBG.setImageDrawable(backDrawable);
                        }
                        else
                        {
                            int mipmap = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
                            structureDrawable = resources.getDrawableForDensity(mipmap, DisplayMetrics.DENSITY_XXXHIGH);
                        }

                        ImageView icon = (ImageView)findViewById(R.id.icon);
                        icon.setImageDrawable(structureDrawable);

                        TextView name = (TextView)findViewById(R.id.name);
                        name.setText(this.appName);
                    }
                    catch(Resources.NotFoundException e)
                    {

                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the activity entry cannot be found, the splash is skipped but billing setup below
            // still runs.
            e.printStackTrace();
        }

        // purchasesUpdatedListener is a field set at construction, so it already exists when the
        // client is built here; the billing library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        startInApp();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public void onInitAdCompleted()
    {
        // Replaces the splash with the app's own layout; the view with id mainFixViewResId must
        // exist in it for the scaling step below.
        setContentView(layoutResID);

        if(initListener != null)
        {
            initListener.onInitSuccessful();
            // Cleared after one call, so the listener fires at most once even if this method runs
            // again.
            initListener = null;
        }

        if(scaleEnabled)
        {
            // Runs after setContentView because findViewById needs the new content in place.
            ScaleView.scaleContents(findViewById(mainFixViewResId), this);
        }

        // Set last, so updateApp starts ignoring further calls only once the real layout is shown.
        isInit = true;
    }

    /**
     * Needs init to have run. Without productDetails, which is set only after queryInventory finds
     * the product, no billing flow is launched: the connection is restarted to fetch it again, and
     * the listener is told the purchase did not happen.
     */
    public void purchaseProVersion()
    {
        Log.d(TAG, "purchaseProVersion");
        Log.d(TAG, "productDetails " + productDetails);

        int responseCode;
        if(productDetails != null)
        {

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    Arrays.asList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(productDetails)
                                    .build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            Log.d(TAG, "billingFlowParams " + billingFlowParams);

            // A successful launch only opens the purchase screen; the outcome arrives later in
            // purchasesUpdatedListener.
            responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();

            Log.d(TAG, "responseCode " + responseCode);

            // A failed launch takes the same restart-and-report path as a missing product; the
            // second argument true marks the purchase as not done.
            if(responseCode != BillingClient.BillingResponseCode.OK)
            {
                // Restarting re-runs queryInventory, and the updateApp call at its end does
                // nothing once isInit is set.
                startInApp();
                if(purchaseListener != null)
                    purchaseListener.onPurchaseSuccessful(null, true);
            }
        }
        else
        {
            startInApp();
            if(purchaseListener != null)
                purchaseListener.onPurchaseSuccessful(null, true);
        }
    }

    /**
     * Receives the results of flows started by purchaseProVersion. Only purchases that contain
     * PRODUCT_PREMIUM are acknowledged. An OK result with a null list, a user cancel, or any other
     * error each report failure with a null payload.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
        {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            {
                for (final Purchase purchase: purchases)
                {
                    List<String> productIds = purchase.getProducts();
                    for(int i=0; i<productIds.size(); i++)
                    {
                        if(productIds.get(i).equals(PRODUCT_PREMIUM))
                        {
                            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();

                            builder.setPurchaseToken(purchase.getPurchaseToken());

                            // Play refunds in-app purchases that are left unacknowledged, so
                            // mIsPremium is set and success is reported only after the
                            // acknowledgement succeeds.
                            if (!purchase.isAcknowledged())
                            {
                                billingClient.acknowledgePurchase(builder.build(), new AcknowledgePurchaseResponseListener()
                                {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                                    {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                        {
                                            mIsPremium = true;
                                            if (purchaseListener != null)
                                                purchaseListener.onPurchaseSuccessful(purchase.getDeveloperPayload(), false);
                                        }
                                        else
                                        {
                                            if (purchaseListener != null)
                                                purchaseListener.onPurchaseSuccessful(purchase.getDeveloperPayload(), true);
                                        }
                                    }
                                });
                            }
                            // Stops scanning this purchase's product ids once the premium id has
                            // been handled.
                            break;
                        }
                    }
                }
            }
            else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
            {
                if (purchaseListener != null)
                    purchaseListener.onPurchaseSuccessful(null, true);
            }
            else
            {
                if (purchaseListener != null)
                    purchaseListener.onPurchaseSuccessful(null, true);
            }
        }
    };

    static final String TAG = "FrameworkAppsActivity";
    /**
     * The single in-app product id that is queried, bought and matched in purchase lists.
     */
    static final String PRODUCT_PREMIUM = "remove_ads";

    /**
     * Built in init and shared by every billing call; it is null before init runs.
     */
    private BillingClient billingClient = null;
    /**
     * Set by queryInventory when the store returns PRODUCT_PREMIUM; purchaseProVersion, getPrice
     * and getPriceCurrencyCode all depend on it.
     */
    private ProductDetails productDetails = null;

    /**
     * Connects the billing client. On success it goes on to queryInventory; otherwise it takes
     * forzeNoAds as the premium state and continues to updateApp, so a failed setup does not block
     * start-up.
     */
    void startInApp()
    {
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingServiceDisconnected() {}

            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                    queryInventory();
                else
                {
                    mIsPremium = forzeNoAds;
                    updateApp();
                }
            }
        });
    }

    /**
     * Asks the store for PRODUCT_PREMIUM as an INAPP product. The response leads either to
     * queryPurchasesAsync when the product is found, or to the forzeNoAds fallback and updateApp
     * when the query fails or the product is absent.
     */
    void queryInventory()
    {
        List<QueryProductDetailsParams.Product> productList = Arrays.asList(
                QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_PREMIUM)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener()
                {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList)
                    {
                        Log.d(TAG, "onProductDetailsResponse: " + billingResult.getResponseCode());

                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        {
                            mIsPremium = forzeNoAds;
                            updateApp();
                        }
                        else
                        {
                            Log.d(TAG, "onProductDetailsResponse: " + productDetailsList.size());
                            Log.d(TAG, "onProductDetailsResponse: " + productDetailsList.toString());
                            for(ProductDetails productDetail : productDetailsList)
                            {
                                Log.d(TAG, "getProduct: " + productDetail.getProductId() );
                                if(productDetail.getProductId().equals(PRODUCT_PREMIUM))
                                {
                                    productDetails = productDetail;
                                    queryPurchasesAsync();
                                }
                            }

                            // Reached both when the list was empty and when no entry matched the
                            // id; the store lookup then counts as failed.
                            if(productDetails == null)
                            {
                                mIsPremium = forzeNoAds;
                                updateApp();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Restores ownership of PRODUCT_PREMIUM from the store's record of owned INAPP purchases,
     * acknowledging it if needed, and then ends in updateApp, so start-up waits for this answer.
     */
    void queryPurchasesAsync()
    {
        Log.d(TAG, "queryPurchasesAsync");
        if (billingClient != null )
        {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    new PurchasesResponseListener()
                    {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
                        {
                            if(list == null || list.size() == 0)
                            {
                                if(purchaseListener != null)
                                    purchaseListener.onPurchaseSuccessful(null, true);
                            }

                            for (final Purchase purchase: list)
                            {
                                Log.d(TAG, "removeAdsPurchase" + purchase);

                                String productId = null;
                                if (purchase != null)
                                {
                                    List<String> products = purchase.getProducts();
                                    // Only the first product id of each purchase is checked here,
                                    // unlike purchasesUpdatedListener, which scans all of them.
                                    if(products.size() > 0)
                                    {
                                        productId = products.get(0);
                                        int purchaseState = purchase.getPurchaseState();
                                        Log.d(TAG, "purchaseState: " + purchaseState);
                                        // Pending or unspecified purchases do not grant premium.
                                        if (purchaseState == Purchase.PurchaseState.PURCHASED)
                                        {
                                            if(productId.equals(PRODUCT_PREMIUM))
                                            {
                                                Log.d(TAG, "isAcknowledged: " + purchase.isAcknowledged());
                                                // A purchase that is owned but not yet acknowledged
                                                // is acknowledged here before premium is granted.
                                                if (!purchase.isAcknowledged())
                                                {
                                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                            AcknowledgePurchaseParams.newBuilder()
                                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                                    .build();

                                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
                                                            {
                                                                @Override
                                                                public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                                                                {
                                                                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                                                                    {
                                                                        mIsPremium = true;
                                                                        if(purchaseListener != null)
                                                                            purchaseListener.onPurchaseSuccessful(null, false);
                                                                    }
                                                                    else
                                                                    {
                                                                        if(purchaseListener != null)
                                                                            purchaseListener.onPurchaseSuccessful(null, true);
                                                                    }
                                                                }
                                                            }
                                                    );
                                                } else
                                                {
                                                    // Already acknowledged, so premium is granted
                                                    // straight away.
                                                    mIsPremium = true;
                                                    if(purchaseListener != null)
                                                        purchaseListener.onPurchaseSuccessful(null, false);
                                                }
                                            }
                                            else
                                            {
                                                if(purchaseListener != null)
                                                    purchaseListener.onPurchaseSuccessful(null, false);
                                            }
                                        }
                                        else
                                        {
                                            if(purchaseListener != null)
                                                purchaseListener.onPurchaseSuccessful(null, false);
                                        }
                                    }
                                }
                            }

                            // Runs right after the loop, without waiting for any acknowledgement
                            // started above.
                            updateApp();
                        }
                    });
        }
        else
            updateApp();
    }

    /**
     * Must be set before the start-up chain reaches onInitAdCompleted, or the one-time
     * notification is missed.
     */
    public void setInitListener(OnInitListener initListener)
    {
        this.initListener = initListener;
    }

    /**
     * Read by every purchase result path; with no listener set, results are dropped.
     */
    public void setPurchaseListener(OnPurchaseListener purchaseListener)
    {
        this.purchaseListener = purchaseListener;
    }
}
