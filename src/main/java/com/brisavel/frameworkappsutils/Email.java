/*
 * Builds a mailto SENDTO intent, so only mail apps answer it, fills in recipients, subject and
 * body, and starts it; when no app can take it, the failure is only logged.
 */
package com.brisavel.frameworkappsutils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens the user's mail app with a message ready to send.
 */
public class Email {

    public static void compose(Context context, String[] addresses, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("Email", "No mail app: " + e);
        }
    }
}
