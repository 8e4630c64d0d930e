// Stand-in for the User Messaging Platform SDK (not served by any registry): a plain local consent dialog whose one button gives consent to all purposes.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;

public final class ConsentForm {
    // The form's purposes (IAB TCF 1 to 10) and vendors (ids 1 to 1000), all accepted by its button.
    private static final int PURPOSES = 10;
    private static final int VENDORS = 1000;

    private final ConsentInformation consentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    // Stores the choice where consent readers look (IAB TCF keys in the default preferences).
    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        // Unlike the SDK's form, this dialog cannot be declined or cancelled: its only button
        // stores consent to every purpose and vendor and reports a null error.
        new AlertDialog.Builder(activity)
                .setTitle("Consent form")
                .setMessage("This app shows ads. Do you consent to the use of your data for ads?")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    prefs.edit().putString("IABTCF_PurposeConsents", ones(PURPOSES))
                            .putString("IABTCF_VendorConsents", ones(VENDORS))
                            .apply();
                    consentInformation.consentStatus = ConsentInformation.ConsentStatus.OBTAINED;
                    listener.onConsentFormDismissed(null);
                })
                .show();
    }

    private static String ones(int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, '1');
        return new String(chars);
    }
}
