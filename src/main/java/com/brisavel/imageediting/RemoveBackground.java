/*
 * Starts a background-removal request: it logs its own analytics event and then calls the shared
 * ImageEditing request with the "removebg_mask" endpoint, passing RemoveBackground.Params as the
 * options.
 */
package com.brisavel.imageediting;

import com.brisavel.frameworkapps.FrameworkAppsPurchase;
import com.brisavel.frameworkappsutils.Analytics;

import java.io.File;

public abstract class RemoveBackground extends ImageEditing {
    /**
     * Sent as the endpoint form field for every background-removal call.
     */
    private static Endpoint endpoint = new Endpoint("removebg_mask");

    /**
     * Inits the request to the image editing API.
     *
     * @param bypassVerification                  Whether the request is sent as rewarded instead of with the subscription data.
     * @param frameworkAppsPurchase               The {@link FrameworkAppsPurchase} object.
     * @param analytics                           The {@link Analytics} object used to log the event.
     * @param onRequestImageEditingListener       A listener for getting the success or failure of the image editing request.
     * @param file                                File to be edited
     * @param params                              Parameters to be added to the request to the API (depend on the end point).
     */
    public static void imageEditing(boolean bypassVerification, FrameworkAppsPurchase frameworkAppsPurchase, Analytics analytics, OnRequestImageEditingListener onRequestImageEditingListener, File file, Params params) {
        // The event is recorded before the request, whatever its outcome.
        analytics.setFirebaseAnalytics(Analytics.EVENT_AI_REMOVE_BACKGROUND);
        imageEditing(bypassVerification, frameworkAppsPurchase, onRequestImageEditingListener, endpoint, file, params);
    }

    /**
     * Public fields are serialized by name; seed stays out of the JSON while null, and the
     * threshold and erode values are sent with the defaults shown.
     */
    public static class Params extends ImageEditing.Params {
        public Boolean alpha_matting = false;
        public Boolean post_process_mask = false;
        public Boolean only_mask = true;
        public Integer seed = null;
        public Integer alpha_matting_foreground_threshold = 240;
        public Integer alpha_matting_background_threshold = 20;
        public Integer alpha_matting_erode_size = 5;
    }
}
