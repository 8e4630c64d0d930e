/*
 * Tracks what the user owns in Play Billing and sells the subscription plans. startInApp builds
 * the billing client and connects. queryInventory then sends four asynchronous queries whose
 * callbacks fill the product-details and purchase fields, and a shared counter and a once-only
 * flag make the init callback fire a single time on the main thread. Purchases from the buy flow
 * arrive in onPurchasesUpdated, pass through acknowledge and are stored by keepPurchase, and those
 * stored purchases are what isPremium and isVIP read. The price and offer getters read the cached
 * subscription details, so until init completes they give 0, an empty code or false; endInApp
 * drops the client, and a later startInApp builds a new one.
 */
package com.brisavel.frameworkapps;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.LocalBillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Play Billing state of the app. Premium (no ads, HD) is the INAPP product PRODUCT_PREMIUM or an
 * active subscription; VIP (everything unlocked) is an active subscription to PRODUCT_SUBSCRIPTION,
 * bought through its weekly, monthly or annual base plan. The annual plan may carry a free-trial
 * offer. Without a store nothing is owned, so the user is neither premium nor VIP.
 */
public class FrameworkAppsPurchase {

    static final String TAG = "FrameworkAppsPurchase";
    static final String PRODUCT_PREMIUM = "remove_ads";
    static final String PRODUCT_SUBSCRIPTION = "vip";

    /**
     * Static, so one value is shared by every instance; this class only stores and returns it.
     */
    private static String server;

    private final Context context;
    /**
     * Created by startInApp only when null and set back to null by endInApp; acknowledge and
     * startPurchase check it for null before using it.
     */
    private BillingClient billingClient;
    private OnInitPurchaseCompleted onInitPurchaseCompleted;
    /**
     * Holds the listener of the latest startPurchase call; onPurchasesUpdated reads it, so a newer
     * purchase attempt also takes over reports for an older one.
     */
    private OnPurchaseListener onPurchaseListener;

    /**
     * Filled by queryInventory; null when the query failed or the product was missing from the
     * answer.
     */
    private ProductDetails productDetailsPremium;
    private ProductDetails productDetailsSubscription;
    /**
     * A non-null value means owned. queryInventory sets these, to null when a query finds no paid
     * purchase, and keepPurchase sets them after an acknowledgement.
     */
    private Purchase premiumPurchase;
    private Purchase subscriptionPurchase;

    /**
     * Set by the app through setForzeNoAds; makes isPremium true without any purchase.
     */
    private boolean forzeNoAds = false;
    /**
     * Only ever set to true here and read through isTempPremium; isPremium does not look at it.
     */
    private boolean tempPremium = false;

    public FrameworkAppsPurchase(Context context) {
        this.context = context;
    }

    public static void setServer(String server) {
        FrameworkAppsPurchase.server = server;
    }

    public static String getServer() {
        return server;
    }

    public void setOnInitPurchaseCompleted(OnInitPurchaseCompleted onInitPurchaseCompleted) {
        this.onInitPurchaseCompleted = onInitPurchaseCompleted;
    }

    /**
     * Connects to Play Billing and loads products and purchases. The OnInitPurchaseCompleted set
     * before this call runs once on the main thread when that is done, whether it worked or not.
     */
    public void startInApp() {
        // Captured now, so calling setOnInitPurchaseCompleted after startInApp does not change who
        // is told.
        final OnInitPurchaseCompleted callback = onInitPurchaseCompleted;
        // Setup failure, disconnect, an exception or the last query answering can each end the
        // init; getAndSet lets only the first of them post the callback, so a disconnect after a
        // finished inventory does nothing.
        final AtomicBoolean completed = new AtomicBoolean(false);
        final Runnable complete = new Runnable() {
            @Override
            public void run() {
                if (!completed.getAndSet(true) && callback != null) {
                    // Billing callbacks may arrive on another thread, so the callback is posted to
                    // the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onInitPurchaseCompleted();
                        }
                    });
                }
            }
        };

        try {
            // A second startInApp reuses the existing client; only endInApp clears it.
            if (billingClient == null) {
                // The Robolectric host sets whatscrop.localstore: a store stand-in that sells nothing.
                billingClient = Boolean.getBoolean("whatscrop.localstore")
                        ? new LocalBillingClient(this::onPurchasesUpdated)
                        : BillingClient.newBuilder(context)
                        .setListener(this::onPurchasesUpdated)
                        .enablePendingPurchases()
                        .build();
            }
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
                    // Only an OK setup queries the inventory; any other code ends the init with
                    // nothing loaded, leaving isPremium to rest on forzeNoAds alone.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        try {
                            // complete is handed on, so the callback waits for all four query
                            // answers instead of running now.
                            queryInventory(complete);
                        } catch (Exception e) {
                            Log.e(TAG, "queryInventory", e);
                            complete.run();
                        }
                    } else {
                        complete.run();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A connection lost before the queries answer ends the init; once the init has
                    // completed, the flag makes this call do nothing.
                    complete.run();
                }
            });
        } catch (Exception e) {
            // A throw while building the client or connecting still runs complete, so a failure
            // here also reaches the callback.
            Log.e(TAG, "startInApp", e);
            complete.run();
        }
    }

    // Runs the four queries side by side; complete runs once all have answered.
    private void queryInventory(final Runnable complete) {
        // One count per query below; each callback decrements in a finally block, so a query whose
        // answer throws while being read still lets the count reach zero.
        final AtomicInteger pending = new AtomicInteger(4);
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                if (pending.decrementAndGet() == 0)
                    complete.run();
            }
        };

        billingClient.queryProductDetailsAsync(productDetailsParams(PRODUCT_PREMIUM, BillingClient.ProductType.INAPP), (billingResult, list) -> {
            try {
                productDetailsPremium = findProductDetails(billingResult, list, PRODUCT_PREMIUM);
            } finally {
                done.run();
            }
        });
        billingClient.queryProductDetailsAsync(productDetailsParams(PRODUCT_SUBSCRIPTION, BillingClient.ProductType.SUBS), (billingResult, list) -> {
            try {
                productDetailsSubscription = findProductDetails(billingResult, list, PRODUCT_SUBSCRIPTION);
            } finally {
                done.run();
            }
        });
        // Purchases are queried per product type and findPurchase then picks the owned one by
        // product id.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult, list) -> {
            try {
                premiumPurchase = findPurchase(billingResult, list, PRODUCT_PREMIUM);
            } finally {
                done.run();
            }
        });
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult, list) -> {
            try {
                subscriptionPurchase = findPurchase(billingResult, list, PRODUCT_SUBSCRIPTION);
            } finally {
                done.run();
            }
        });
    }

    /**
     * Builds a query for exactly one product id of the given type.
     */
    private static QueryProductDetailsParams productDetailsParams(String productId, String productType) {
        return QueryProductDetailsParams.newBuilder()
                .setProductList(Arrays.asList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build()))
                .build();
    }

    private static ProductDetails findProductDetails(BillingResult billingResult, List<ProductDetails> list, String productId) {
        // A failed query or a null list gives null, which the exists getters report as absent.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (ProductDetails productDetails : list) {
                if (productDetails.getProductId().equals(productId))
                    return productDetails;
            }
        }
        return null;
    }

    // A purchased product found here counts at once; an unacknowledged one is acknowledged too.
    private Purchase findPurchase(BillingResult billingResult, List<Purchase> list, String productId) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                // Pending purchases are skipped, so only paid purchases count as owned; the first
                // match wins.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getProducts().contains(productId)) {
                    // Acknowledged with no listener, so its result goes unreported; the purchase
                    // is returned whether or not the acknowledgement later succeeds.
                    if (!purchase.isAcknowledged())
                        acknowledge(purchase, null);
                    return purchase;
                }
            }
        }
        return null;
    }

    // Keeps the purchase once Play has it acknowledged, then tells the listener.
    private void acknowledge(final Purchase purchase, final OnPurchaseListener listener) {
        // The listener is told the first product id of the purchase.
        final String productId = purchase.getProducts().get(0);
        // An already acknowledged purchase is kept and reported at once, with no call to Play.
        if (purchase.isAcknowledged()) {
            keepPurchase(purchase);
            if (listener != null)
                listener.onPurchaseSuccess(productId);
            return;
        }
        // The connection may already be ended with the activity.
        if (billingClient == null)
            return;
        // On OK the purchase becomes owned and success is reported; any other code leaves
        // ownership unchanged and reports failure with that code.
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                keepPurchase(purchase);
                if (listener != null)
                    listener.onPurchaseSuccess(productId);
            } else if (listener != null) {
                listener.onPurchaseFailure(productId, billingResult.getResponseCode());
            }
        });
    }

    private void keepPurchase(Purchase purchase) {
        // A purchase listing both ids is stored as the subscription; one listing neither is
        // ignored.
        if (purchase.getProducts().contains(PRODUCT_SUBSCRIPTION))
            subscriptionPurchase = purchase;
        else if (purchase.getProducts().contains(PRODUCT_PREMIUM))
            premiumPurchase = purchase;
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Read once, so every purchase in this update reports to the same listener.
        final OnPurchaseListener listener = onPurchaseListener;
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            boolean purchased = false;
            // Each paid purchase of either product is acknowledged and reported separately, so the
            // listener may hear success more than once for one update.
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && (purchase.getProducts().contains(PRODUCT_SUBSCRIPTION) || purchase.getProducts().contains(PRODUCT_PREMIUM))) {
                    purchased = true;
                    acknowledge(purchase, listener);
                }
            }
            // A pending purchase is not paid yet.
            if (!purchased && listener != null)
                listener.onPurchaseFailure(null, responseCode);
        } else if (listener != null) {
            // A cancel by the user goes to onPurchaseCancel and every other code to
            // onPurchaseFailure; both get a null product id here.
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
                listener.onPurchaseCancel(null);
            else
                listener.onPurchaseFailure(null, responseCode);
        }
    }

    public void endInApp() {
        // With the client gone, later acknowledge and startPurchase calls skip billing; purchases
        // already found stay cached.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * No ads: the premium product, an active subscription, or ads switched off by the app.
     */
    public boolean isPremium() {
        return forzeNoAds || premiumPurchase != null || isVIP();
    }

    public boolean isVIP() {
        // Only an owned subscription purchase grants VIP; forzeNoAds does not.
        return subscriptionPurchase != null;
    }

    public boolean isTempPremium() {
        return tempPremium;
    }

    public void setTempPremium() {
        tempPremium = true;
    }

    public void setForzeNoAds(boolean forzeNoAds) {
        this.forzeNoAds = forzeNoAds;
    }

    /**
     * The offer bought for the plan: the free-trial offer of the annual plan when the user may
     * take it, else the plain base plan.
     */
    private ProductDetails.SubscriptionOfferDetails getOfferDetails(PurchaseType type) {
        // Remembers the base-plan offer, which has a null offer id, and returns a free-trial offer
        // at once only for the annual plan. For example, annual with offers [base, trial] gives
        // the trial, while weekly with [base, trial] gives the base, since trials count only for
        // annual.
        ProductDetails.SubscriptionOfferDetails found = null;
        if (productDetailsSubscription != null && productDetailsSubscription.getSubscriptionOfferDetails() != null) {
            for (ProductDetails.SubscriptionOfferDetails offer : productDetailsSubscription.getSubscriptionOfferDetails()) {
                // Offers of other base plans are skipped; offers that have an offer id and are not
                // free trials are never chosen.
                if (!offer.getBasePlanId().equals(type.basePlanId))
                    continue;
                if (isFreeTrial(offer)) {
                    if (type == PurchaseType.SUBSCRIPTION_ANNUAL)
                        return offer;
                } else if (offer.getOfferId() == null) {
                    found = offer;
                }
            }
        }
        return found;
    }

    private static boolean isFreeTrial(ProductDetails.SubscriptionOfferDetails offer) {
        // A null offer counts as no trial, which allowFreeTrial relies on when there is no annual
        // offer.
        if (offer == null)
            return false;
        // Any zero-priced phase marks a trial, wherever it sits in the list.
        for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
            if (phase.getPriceAmountMicros() == 0)
                return true;
        }
        return false;
    }

    // The recurring price is the last pricing phase, after any trial.
    private ProductDetails.PricingPhase getRecurringPhase(PurchaseType type) {
        ProductDetails.SubscriptionOfferDetails offer = getOfferDetails(type);
        if (offer == null)
            return null;
        List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
        // For a trial offer with phases [0, 39990000 micros] this takes the second, so the price
        // shown is the one charged after the trial.
        return phases.isEmpty() ? null : phases.get(phases.size() - 1);
    }

    public float getPrice(PurchaseType type) {
        ProductDetails.PricingPhase phase = getRecurringPhase(type);
        // Micros to units: 4990000 becomes 4.99. A missing plan gives 0 rather than an error.
        return phase != null ? phase.getPriceAmountMicros() / 1000000f : 0f;
    }

    public String getPriceCurrencyCode(PurchaseType type) {
        ProductDetails.PricingPhase phase = getRecurringPhase(type);
        // An empty string when the plan has no offer.
        return phase != null ? phase.getPriceCurrencyCode() : "";
    }

    public boolean existsProductDetailsPremium() {
        return productDetailsPremium != null;
    }

    public boolean existsSubscriptionOfferDetailsWeekly() {
        return getOfferDetails(PurchaseType.SUBSCRIPTION_WEEKLY) != null;
    }

    public boolean existsSubscriptionOfferDetailsMonthly() {
        return getOfferDetails(PurchaseType.SUBSCRIPTION_MONTHLY) != null;
    }

    public boolean existsSubscriptionOfferDetailsAnnual() {
        return getOfferDetails(PurchaseType.SUBSCRIPTION_ANNUAL) != null;
    }

    public boolean allowFreeTrial() {
        // True only when getOfferDetails chose a zero-priced annual offer.
        return isFreeTrial(getOfferDetails(PurchaseType.SUBSCRIPTION_ANNUAL));
    }

    /**
     * Opens the Play purchase flow for the plan; the outcome reaches the listener.
     */
    public void startPurchase(Activity activity, PurchaseType type, OnPurchaseListener onPurchaseListener) {
        // Stored before any check, so even after the early failure below this listener hears later
        // purchase updates.
        this.onPurchaseListener = onPurchaseListener;
        ProductDetails.SubscriptionOfferDetails offer = getOfferDetails(type);
        // With no client (init not run, or endInApp called) or no offer for the plan, failure is
        // reported at once as ITEM_UNAVAILABLE.
        if (billingClient == null || offer == null) {
            onPurchaseListener.onPurchaseFailure(PRODUCT_SUBSCRIPTION, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            return;
        }
        // The offer token selects the base plan and, for annual, possibly the trial; it is paired
        // with the same ProductDetails it was read from.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Arrays.asList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetailsSubscription)
                        .setOfferToken(offer.getOfferToken())
                        .build()))
                .build();
        // Only launch errors are reported here; the outcome of a launched flow arrives later
        // through onPurchasesUpdated.
        int responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK)
            onPurchaseListener.onPurchaseFailure(PRODUCT_SUBSCRIPTION, responseCode);
    }

    public String getSubscriptionId() {
        // Null when no subscription is owned; otherwise the first product id of the stored
        // purchase.
        return subscriptionPurchase != null ? subscriptionPurchase.getProducts().get(0) : null;
    }

    /**
     * Read from the same stored subscription purchase as the signature, so the two are null
     * together.
     */
    public String getSubscriptionOriginalJSON() {
        return subscriptionPurchase != null ? subscriptionPurchase.getOriginalJson() : null;
    }

    public String getSubscriptionSignature() {
        return subscriptionPurchase != null ? subscriptionPurchase.getSignature() : null;
    }

    public interface OnInitPurchaseCompleted {
        void onInitPurchaseCompleted();
    }

    /**
     * Each constant carries the base plan id that getOfferDetails matches against the offers, so
     * the strings must equal the plan ids in Play.
     */
    public enum PurchaseType {
        SUBSCRIPTION_WEEKLY("weekly"), SUBSCRIPTION_MONTHLY("monthly"), SUBSCRIPTION_ANNUAL("annual");

        final String basePlanId;

        PurchaseType(String basePlanId) {
            this.basePlanId = basePlanId;
        }
    }

    /**
     * Only held as a field type by ImageEditing; nothing calls it.
     */
    public interface PurchaseVerificationListener {
    }
}
