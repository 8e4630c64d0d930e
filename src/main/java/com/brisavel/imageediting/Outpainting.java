/*
 * Starts an outpainting request: it logs an analytics event and then delegates to the shared
 * ImageEditing request with the "outpaint" endpoint. Outpainting.Params holds the options; Gson
 * sends them keyed by field name.
 */
package com.brisavel.imageediting;

import com.brisavel.frameworkapps.FrameworkAppsPurchase;
import com.brisavel.frameworkappsutils.Analytics;

import java.io.File;
import java.util.List;

public abstract class Outpainting extends ImageEditing {
    /**
     * Sent as the endpoint name, so it has to match a name the service accepts.
     */
    private static Endpoint endpoint = new Endpoint("outpaint");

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
        // Logged before the request starts, so the event is counted even when the request later
        // fails.
        analytics.setFirebaseAnalytics(Analytics.EVENT_AI_OUTPAINTING);
        imageEditing(bypassVerification, frameworkAppsPurchase, onRequestImageEditingListener, endpoint, file, params);
    }

    // Enum for walk type values
    enum walk {
        /**
         * Gson writes enum constants by their names, so these exact spellings reach the service
         * inside walk_type.
         */
        left,
        right,
        up,
        down,
        backward
    }

    /**
     * Inside this class Params means this subclass, so imageEditing here only takes outpainting
     * options. Null fields such as prompt or seed are omitted from the JSON; the others send their
     * defaults, e.g. a 1024 by 1024 output.
     */
    public static class Params extends ImageEditing.Params {
        String prompt = null;
        String negative_prompt = null;
        Integer width = 1024;
        Integer height = 1024;
        List<walk> walk_type = null;
        Integer width_translation_per_step = 32;
        Integer height_translation_per_step = 32;
        Float translation_factor = 0.1f;
        Integer num_inference_steps = 20;
        Integer num_interpolation_steps = 60;
        Boolean as_video = false;
        Integer fps = 120;
        Integer seed = null;
        Integer samples = 1;
        String webhook = null;
        String track_id = null;
    }
}
