/*
 * Receives Firebase Cloud Messaging messages and, when the data payload carries a title, copies
 * the title and body into the app's preferences under the same keys for other code to read. Token
 * refreshes are only logged.
 */
package com.brisavel.whatscrop;

import android.util.Log;

import com.brisavel.frameworkappsutils.ConfigurationManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AmalgamFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "AmalgamFirebaseMessagingService";

    public static String REMOTE_MESSAGE_TITLE_KEY = "remote-message-title";
    public static String REMOTE_MESSAGE_BODY_KEY = "remote-message-body";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Only the title is checked, so a message with a title but no body stores a null body
        // value.
        if (remoteMessage.getData() != null && remoteMessage.getData().get(REMOTE_MESSAGE_TITLE_KEY) != null) {
            // Check if message contains a data payload.

            Log.d(TAG, "Message Data Title: " + remoteMessage.getData().get(REMOTE_MESSAGE_TITLE_KEY));
            Log.d(TAG, "Message Data Body: " + remoteMessage.getData().get(REMOTE_MESSAGE_BODY_KEY));

            // Copy message body and title into application preferences
            ConfigurationManager sharedPrefs = new ConfigurationManager(this, getString(R.string.app_name_prefs));

            sharedPrefs.putString(REMOTE_MESSAGE_TITLE_KEY, remoteMessage.getData().get(REMOTE_MESSAGE_TITLE_KEY));
            sharedPrefs.putString(REMOTE_MESSAGE_BODY_KEY, remoteMessage.getData().get(REMOTE_MESSAGE_BODY_KEY));
        }

        // Reached whether or not a title was found.
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "Refreshed token received");
    }
}
