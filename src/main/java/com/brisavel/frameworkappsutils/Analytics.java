/*
 * Sends named events to Firebase Analytics through one instance obtained in the constructor.
 * Callers pass one of the EVENT_ constants as the event name and, optionally, key/value pairs
 * whose keys are EVENT_PARAM_ constants. setFirebaseAnalytics turns those pairs into a Bundle of
 * string values and logs the event.
 */
package com.brisavel.frameworkappsutils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.AbstractMap;

public class Analytics {

	//analytics
	private final FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Event names; each is passed as the first argument of setFirebaseAnalytics.
	 */
	public static String EVENT_PHOTO_SELECT = "photo_select";
	public static String EVENT_PHOTO_NEW = "photo_new";
	public static String EVENT_PHOTO_TAKE = "photo_take";

	public static String EVENT_AI_OUTPAINTING = "ai_outpainting";

	public static String EVENT_REMOVE_BACKGROUND = "remove_background";
	public static String EVENT_BACKGROUND_BLURRED = "background_blurred";
	public static String EVENT_BACKGROUND_COLOR = "background_color";
	public static String EVENT_BACKGROUND_FRAME = "background_frame";
	public static String EVENT_BACKGROUND_FRAME_SEARCH = "background_frame_search";
	public static String EVENT_BACKGROUND_IMAGE = "background_image";
	public static String EVENT_BACKGROUND_IMAGE_SEARCH = "background_image_search";

	public static String EVENT_PHOTO_CUSTOM_BACKGROUND_SELECT = "photo_custom_background_select";
	public static String EVENT_FILTER_PROFESSIONAL = "filter_professional";
	public static String EVENT_FILTER_ARTISTIC = "filter_artistic";
	public static String EVENT_FILTER_SPECIAL_EFFECTS = "filter_special_effects";
	public static String EVENT_FILTER_COLOR = "filter_color";
	public static String EVENT_FILTER_BASIC = "filter_basic";
	public static String EVENT_CROP = "crop";
	public static String EVENT_FIT_SQUARE = "fit_square";
	public static String EVENT_FIT_CIRCLE = "fit_circle";
	public static String EVENT_FIT_FRAME = "fit_frame";
	public static String EVENT_FIT_MASK_ROUND = "fit_mask_round";

	public static String EVENT_BACKGROUND_PHOTO_SHADOW = "background_photo_shadow";
	public static String EVENT_BACKGROUND_PHOTO_BORDER = "background_photo_border";
	public static String EVENT_ROTATION_LEFT = "rotation_left";
	public static String EVENT_ROTATION_RIGHT = "rotation_right";
	public static String EVENT_ROTATION_CENTER = "rotation_center";
	public static String EVENT_ROTATION_ALIGN = "rotation_align";
	public static String EVENT_MUTE = "mute";

	public static String EVENT_RECOMMEND = "recommend";
	public static String EVENT_AI_REMOVE_BACKGROUND = "ai_remove_background";

	public static String EVENT_SET_AS_INSTAGRAM_FEED = "set_as_instagram_feed";
	public static String EVENT_SET_AS_PERSONAL = "set_as_personal";
	public static String EVENT_SET_AS_BUSINESS = "set_as_business";
	public static String EVENT_SET_AS_GALLERY = "set_as_gallery";

	/**
	 * Parameter keys for the pairs given to setFirebaseAnalytics. Every value is sent as a string,
	 * so flags such as the _ACTIVE ones must be turned into text by the caller.
	 */
	public static String EVENT_PARAM_FILTER_NAME = "filter_name";
	public static String EVENT_PARAM_BACKGROUND_COLOR = "background_color";

	public static String EVENT_PARAM_FIT_MASK_ROUND_ACTIVE = "fit_mask_round_active";
	public static String EVENT_PARAM_BACKGROUND_IMAGE_NAME_SEARCH = "background_image_name_search";
	public static String EVENT_PARAM_BACKGROUND_FRAME_NAME_SEARCH = "background_frame_name_search";
	public static String EVENT_PARAM_BACKGROUND_FRAME_NAME = "background_frame_name";
	public static String EVENT_PARAM_BACKGROUND_IMAGE_NAME = "background_image_name";

	public static String EVENT_PARAM_BACKGROUND_PHOTO_BORDER_ACTIVE = "background_photo_border_active";
	public static String EVENT_PARAM_BACKGROUND_BLURRED_ACTIVE = "background_blurred_active";
	public static String EVENT_PARAM_BACKGROUND_PHOTO_SHADOW_ACTIVE = "background_photo_shadow_active";

	public Analytics(Context context) {
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}



	/**
	 * Each pair becomes one string parameter in the Bundle, and a key given twice keeps its last
	 * value. With no pairs the bundle stays null and the event is logged without parameters. For
	 * example, setFirebaseAnalytics(EVENT_CROP) logs "crop" alone, while EVENT_FILTER_COLOR with
	 * new SimpleEntry<>(EVENT_PARAM_FILTER_NAME, "sepia") logs "filter_color" with
	 * filter_name=sepia.
	 */
	public void setFirebaseAnalytics(String event, AbstractMap.SimpleEntry<String, String>... values) {
		if (mFirebaseAnalytics == null)
			return;
		Bundle bundle = null;
		// The loop below never runs when there are no pairs, so the null bundle is never
		// dereferenced.
		if (values.length > 0)
			bundle = new Bundle();
		for (AbstractMap.SimpleEntry<String, String> v : values) {
			bundle.putString(v.getKey(), v.getValue());
		}
		mFirebaseAnalytics.logEvent(event, bundle);
	}



}
