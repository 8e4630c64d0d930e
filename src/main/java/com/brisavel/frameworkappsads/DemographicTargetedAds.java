/*
 * Stores an age and a gender in a private SharedPreferences file and reads them back. Age 0 and
 * the empty string mark a value that was never set, and exists reports whether either value has
 * been stored.
 */
package com.brisavel.frameworkappsads;

import android.content.Context;
import android.content.SharedPreferences;

public class DemographicTargetedAds {
    static final String GENDER_MALE = "Male";
    static final String GENDER_FEMALE = "Female";
    static final String NO_GENDER = "";
    static final int NO_AGE = 0;
    private static final String AGE = "AGE";
    private static final String GENDER = "GENDER";

    static boolean exists (Context context){
        int age = getAge(context);
        String gender = getGender(context);

        // True if at least one value is set, so age 0 with gender "Female" still returns true.
        return (age != DemographicTargetedAds.NO_AGE || !gender.equals(DemographicTargetedAds.NO_GENDER));
    }

    static int getAge(Context context){
        SharedPreferences pref = context.getSharedPreferences("DemographicTargetedAds", Context.MODE_PRIVATE);

        return pref.getInt(AGE, DemographicTargetedAds.NO_AGE);
    }

    static String getGender(Context context){
        SharedPreferences pref = context.getSharedPreferences("DemographicTargetedAds", Context.MODE_PRIVATE);

        return pref.getString(GENDER, DemographicTargetedAds.NO_GENDER);
    }

    public static void setAge(Context context, int age) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("DemographicTargetedAds", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(AGE, age);
        // commit writes synchronously, so a getAge call made right after this one sees the new
        // value.
        edit.commit();
    }

    public static void setGender(Context context, Gender gender) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("DemographicTargetedAds", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Any value other than FEMALE, null included, is stored as "Male".
        if (gender == Gender.FEMALE)
            edit.putString(GENDER, GENDER_FEMALE);
        else
            edit.putString(GENDER, GENDER_MALE);
        edit.commit();
    }

    enum Gender {MALE, FEMALE}
}
