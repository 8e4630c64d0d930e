/*
 * Stand-in (stubs/): a store for the Robolectric host, where Google Play cannot be had. It lives in
 * the billing library's package because ProductDetails is built from its JSON form there. It
 * connects at once, offers the products FrameworkAppsPurchase names at placeholder prices, owns
 * nothing and sells nothing: every purchase flow ends as one the user cancels.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalBillingClient extends BillingClient {

    /** The in-app remove_ads product, and the vip subscription with its three base plans and the annual free trial. */
    private static final String[] PRODUCTS = {
            "{\"productId\":\"remove_ads\",\"type\":\"inapp\",\"title\":\"Remove ads\",\"name\":\"Remove ads\",\"description\":\"No ads\","
                    + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"4.99 EUR\"}}",
            "{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\",\"name\":\"VIP\",\"description\":\"Everything unlocked\",\"subscriptionOfferDetails\":["
                    + offer("weekly", "", phase(2990000, "P1W", 1, 0))
                    + "," + offer("monthly", "", phase(7990000, "P1M", 1, 0))
                    + "," + offer("annual", "", phase(29990000, "P1Y", 1, 0))
                    + "," + offer("annual", "free-trial", phase(0, "P3D", 2, 1) + "," + phase(29990000, "P1Y", 1, 0))
                    + "]}"};

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int state = ConnectionState.DISCONNECTED;

    public LocalBillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static String offer(String basePlanId, String offerId, String phases) {
        return "{\"basePlanId\":\"" + basePlanId + "\",\"offerId\":\"" + offerId + "\",\"offerIdToken\":\"" + basePlanId + "-" + offerId
                + "\",\"pricingPhases\":[" + phases + "]}";
    }

    /**
     * formattedPrice is micros / 1e6 as Java prints a double, so 2990000 gives 2.99 EUR and 0
     * gives 0.0 EUR; the store sends a price formatted for the user's locale.
     */
    private static String phase(long micros, String period, int recurrenceMode, int cycles) {
        return "{\"priceAmountMicros\":" + micros + ",\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"" + micros / 1e6 + " EUR\","
                + "\"billingPeriod\":\"" + period + "\",\"recurrenceMode\":" + recurrenceMode + ",\"billingCycleCount\":" + cycles + "}";
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        // A later disconnection is never reported: onBillingServiceDisconnected is never called,
        // and the state stays CONNECTED until endConnection.
        state = ConnectionState.CONNECTED;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Override
    public void endConnection() {
        state = ConnectionState.CLOSED;
    }

    @Override
    public int getConnectionState() {
        return state;
    }

    @Override
    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    /** Every product of the store; the caller picks the ones it asked for. */
    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> products = new ArrayList<>();
        try {
            for (String json : PRODUCTS) {
                products.add(new ProductDetails(json));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), products));
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.emptyList()));
    }

    @Override
    public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener) {
        queryPurchasesAsync((QueryPurchasesParams) null, responseListener);
    }

    /** The flow opens; the user leaves it without buying. */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Always ITEM_NOT_OWNED, whatever purchase the params name, as no purchase ever exists
        // here.
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED)));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        // The token handed back is null here, where the library passes back the token of the
        // purchase it consumed.
        main.post(() -> responseListener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), null));
    }

    // Nothing in the program calls the rest: the store has none of it.

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported unsupported, where the library answers by what the installed
        // Play Store supports.
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener dialogListener) {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener dialogListener) {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener responseListener) {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener responseListener) {
        // This and the methods below call their listener at once on the caller's thread, before
        // returning, where the library answers later on the main thread.
        responseListener.onAlternativeBillingOnlyTokenResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), null);
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener responseListener) {
        responseListener.onExternalOfferReportingDetailsResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), null);
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener responseListener) {
        responseListener.onBillingConfigResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), null);
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener responseListener) {
        responseListener.onAlternativeBillingOnlyAvailabilityResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED));
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener responseListener) {
        responseListener.onExternalOfferAvailabilityResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED));
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
        responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), Collections.emptyList());
    }

    @Override
    public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener responseListener) {
        responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), Collections.emptyList());
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), null);
    }
}
