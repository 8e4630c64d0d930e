/*
 * Stores a user's age and gender in the "DemographicTargetedAds" preferences file and reads them
 * back, with 0 and an empty string meaning not set.
 */
package com.brisavel.frameworkapps;

import android.content.Context;
import android.content.SharedPreferences;

public class DemographicTargetedAds {
    static final String GENDER_MALE = "Male";
    static final String GENDER_FEMALE = "Female";
    static final String NO_GENDER = "";
    static final int NO_AGE = 0;
    private static final String AGE = "AGE";
    private static final String GENDER = "GENDER";

    static boolean exists(Context context) {
        int age = getAge(context);
        String gender = getGender(context);

        // True if either value is set. For example, age 0 with gender "Male" gives true, and only
        // age 0 with an empty gender gives false.
        return !(age == NO_AGE && gender.equals(NO_GENDER));
    }

    static int getAge(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DemographicTargetedAds", 0);
        return prefs.getInt(AGE, NO_AGE);
    }

    static String getGender(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DemographicTargetedAds", 0);
        return prefs.getString(GENDER, NO_GENDER);
    }

    public static void setAge(Context context, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("DemographicTargetedAds", 0).edit();
        editor.putInt(AGE, value);
        // commit() writes synchronously, so a following getAge call sees the new value.
        editor.commit();
    }

    public static void setGender(Context context, Gender value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("DemographicTargetedAds", 0).edit();

        // Only FEMALE stores "Female"; MALE and any other value store "Male".
        switch (value) {
            case FEMALE:
                editor.putString(GENDER, GENDER_FEMALE);
                break;
            default:
                editor.putString(GENDER, GENDER_MALE);
                break;
        }

        editor.commit();
    }

    enum Gender {
        MALE,
        FEMALE,
    }
}
