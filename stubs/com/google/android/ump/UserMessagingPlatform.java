// Stand-in for the User Messaging Platform SDK (not served by any registry): hands out the app's consent information and a local consent form.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final ConsentInformation consentInformation = new ConsentInformation();
    // The application whose consent is held; another application (a new test) starts from the default.
    private static Context application;

    private UserMessagingPlatform() {
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext();
        // Unlike the SDK, which keeps the status on the device, the status lives in memory and
        // resets to NOT_REQUIRED when a different application context asks.
        if (application != app) {
            if (application != null) consentInformation.consentStatus = ConsentInformation.ConsentStatus.NOT_REQUIRED;
            application = app;
        }
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        ConsentForm form = new ConsentForm(getConsentInformation(context));
        new Handler(Looper.getMainLooper()).post(() -> onSuccess.onConsentFormLoadSuccess(form));
    }

    /** Test hook only: sets the consent status a test needs. Nothing in the app calls it. */
    public static void setConsentStatusForTest(int status) {
        consentInformation.consentStatus = status;
        application = null;
    }
}
