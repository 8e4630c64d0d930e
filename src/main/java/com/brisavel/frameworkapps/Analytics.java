/*
 * Holds event names and parameter keys and wraps FirebaseAnalytics, so a caller can log an event
 * with optional string parameters in one call. The constructor gets the FirebaseAnalytics instance
 * for the given context, and setFirebaseAnalytics turns each key/value entry into a Bundle string
 * before logging the event.
 */
package com.brisavel.frameworkapps;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.AbstractMap;

public class Analytics {

    //Photo Actions
    public static String EVENT_PHOTO_SELECT = "photo_select";
    public static String EVENT_PHOTO_TAKE = "photo_take";
    public static String EVENT_PHOTO_NEW = "photo_new";
    public static String EVENT_PHOTO_CUSTOM_BACKGROUND_SELECT = "photo_custom_background_select";
    //Background Actions
    public static String EVENT_BACKGROUND_IMAGE = "background_image";
    public static String EVENT_BACKGROUND_COLOR = "background_color";
    public static String EVENT_BACKGROUND_BLURRED = "background_blurred";
    public static String EVENT_BACKGROUND_PHOTO_BORDER = "background_photo_border";
    public static String EVENT_BACKGROUND_PHOTO_SHADOW = "background_photo_shadow";
    //Frame Actions
    public static String EVENT_BACKGROUND_FRAME = "background_frame";
    //Photo Actions
    public static String EVENT_CROP = "crop";
    public static String EVENT_ROTATION_ALIGN = "rotation_align";
    public static String EVENT_ROTATION_LEFT = "rotation_left";
    public static String EVENT_ROTATION_RIGHT = "rotation_right";
    public static String EVENT_ROTATION_CENTER = "rotation_center";
    //Fit Actions
    public static String EVENT_FIT_SQUARE = "fit_square";
    public static String EVENT_FIT_FRAME = "fit_frame";
    public static String EVENT_FIT_CIRCLE = "fit_circle";
    public static String EVENT_FIT_MASK_ROUND = "fit_mask_round";
    //Filter Actions
    public static String EVENT_FILTER_BASIC = "filter_basic";
    public static String EVENT_FILTER_PROFESSIONAL = "filter_professional";
    public static String EVENT_FILTER_SPECIAL_EFFECTS = "filter_special_effects";
    public static String EVENT_FILTER_COLOR = "filter_color";
    public static String EVENT_FILTER_ARTISTIC = "filter_artistic";
    //Share Actions
    public static String EVENT_SET_AS_PERSONAL = "set_as_personal";
    public static String EVENT_SET_AS_BUSINESS = "set_as_business";
    public static String EVENT_SET_AS_GALLERY = "set_as_gallery";
    //Sound Actions
    public static String EVENT_MUTE = "mute";

    //Other Actions
    public static String EVENT_RECOMMEND = "recommend";

    /**
     * Parameter keys, used as entry keys in setFirebaseAnalytics rather than as event names.
     */
    public static String EVENT_PARAM_BACKGROUND_IMAGE_NAME = "background_image_name";
    public static String EVENT_PARAM_BACKGROUND_BLURRED_ACTIVE = "background_blurred_active";
    public static String EVENT_PARAM_BACKGROUND_PHOTO_SHADOW_ACTIVE = "background_photo_shadow_active";
    public static String EVENT_PARAM_BACKGROUND_PHOTO_BORDER_ACTIVE = "background_photo_border_active";
    public static String EVENT_PARAM_BACKGROUND_FRAME_NAME = "background_frame_name";
    public static String EVENT_PARAM_FIT_MASK_ROUND_ACTIVE = "fit_mask_round_active";
    public static String EVENT_PARAM_FILTER_NAME = "filter_name";
    /**
     * Has the same text as EVENT_BACKGROUND_COLOR, but this one is a parameter key and that one an
     * event name.
     */
    public static String EVENT_PARAM_BACKGROUND_COLOR = "background_color";

    /**
     * Set once in the constructor and shared by every logging call on this instance.
     */
    private final FirebaseAnalytics mFirebaseAnalytics;

    public Analytics(Context context) {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /*
      Logs the event with the given entries as string parameters.
     */
    public void setFirebaseAnalytics(String analyticsEvent, AbstractMap.SimpleEntry<String, String>... entries) {

        // Nothing is logged if no instance was obtained.
        if (mFirebaseAnalytics == null)
            return;


        // With no entries the bundle stays null, the loop does not run, and the event is logged
        // without parameters. For example, EVENT_FILTER_BASIC with the entry
        // (EVENT_PARAM_FILTER_NAME, "sepia") logs "filter_basic" with filter_name = "sepia".
        Bundle bundle = null;
        if (entries.length > 0)
            bundle = new Bundle();

        for (AbstractMap.SimpleEntry<String, String> entry : entries) {
            // For duplicate keys, the later entry overwrites the earlier one in the Bundle.
            bundle.putString(entry.getKey(), entry.getValue());
        }
        mFirebaseAnalytics.logEvent(analyticsEvent, bundle);
    }
}
