/*
 * Dialog that downloads and shows the privacy policy in the device language. For non-premium or
 * temporary-premium users it first refreshes the consent status through the User Messaging
 * Platform. When consent is required or already obtained, the last bare link in the policy is
 * turned into one that opens the consent form. Loading runs on a background thread, and the page
 * or an error message is posted back to the main thread and rendered as HTML with a custom link
 * handler.
 */
package com.brisavel.frameworkappsads;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brisavel.frameworkapps.Network;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrivacyDialog extends Dialog implements View.OnClickListener {
    public AdActivity activity;
    public Dialog d;
    public Button accept;
    private TextView textView;
    /**
     * Set by showPrivacy before the download starts, and read by updatePolicy to decide whether to
     * add the consent-form link.
     */
    private boolean showConsent;
    private final String appName;
    /**
     * Base address for the policy pages and for relative links inside them. A system property can
     * override it.
     */
    private static final String POLICY = System.getProperty("whatscrop.privacy", "https://www.studio.example/privacy/");

    public PrivacyDialog(AdActivity activity, String _appName) {
        super(activity);
        this.activity = activity;
        this.appName = _appName;
    }


    private void askNeedsShowConsent() {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        // Only the REQUIRED and OBTAINED states get the consent link. Any other status shows the
        // plain policy.
        switch (consentInformation.getConsentStatus()) {
            case ConsentInformation.ConsentStatus.REQUIRED:
            case ConsentInformation.ConsentStatus.OBTAINED:
                showPrivacy(true);
                break;
            default:
                showPrivacy(false);
                break;

        }
    }

    private void downloadXml(String... urls) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            String result;
            try {
                // Any failure, not only IOException, becomes a message: the server-error text if
                // the network is up, otherwise the no-internet text.
                result = loadXmlFromNetwork(urls[0]);
            } catch (Exception e) {
                result = Network.isNetworkAvailable(activity) ? activity.getString(com.brisavel.frameworkapps.R.string.serverError) : activity.getString(com.brisavel.frameworkapps.R.string.noInternet);
            }
            final String finalResult = result;
            // The text view may only be touched on the main thread, hence the post through a
            // main-looper Handler.
            handler.post(() -> updatePolicy(finalResult));
        });
        // shutdown still lets the queued task finish. It only stops the executor from accepting
        // more work, so its thread can end.
        executor.shutdown();
    }

    private String loadXmlFromNetwork(String url) throws IOException {
        InputStream is = null;


        try {
            is = downloadUrl(url);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            String text = "";
            String line;
            // Lines are joined with no separator, so the page's line breaks are lost before the
            // HTML is parsed.
            while ((line = r.readLine()) != null) {
                text += line;
            }

            return text;
        } finally {
            if (is != null)
                is.close();
        }
    }

    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();

        // For HTTP error statuses getInputStream throws IOException, which reaches the catch in
        // downloadXml.
        return conn.getInputStream();
    }

    private void needShowConsent() {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                .setDebugGeography(2)
                .addTestDeviceHashedId("FA40C9CF56E0B31CEB7D56BD6B2685EA")
                .build();

        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // Both the success and the failure callbacks go on to askNeedsShowConsent. The policy is
        // therefore shown even when the update fails, using whatever consent status is cached.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> askNeedsShowConsent(), // Consent information state updated
                formError -> {
                    // Consent info update failed
                    askNeedsShowConsent();
                });
    }

    private void showPrivacy(boolean _showConsent) {
        showConsent = _showConsent;

        if (Network.isNetworkAvailable(activity)) {
            String lang = getContext().getString(com.brisavel.frameworkapps.R.string.lang);
            // Only Spanish and Catalan have their own pages, and any other language falls back to
            // English, so "fr" loads privacy_policy_en.html.
            lang = (lang.equals("es") || lang.equals("ca")) ? lang : "en";
            downloadXml(POLICY + "privacy_policy_" + lang + ".html");
        }
        else
            textView.setText(com.brisavel.frameworkapps.R.string.noInternet);
    }

    private void updatePolicy(String result) {
        // Cuts from the opening lang div up to, but not including, its "</div>", so "A<div
        // id="lang">X</div>B" becomes "A</div>B". If either marker is missing, the text is left
        // alone.
        int start = result.indexOf("<div id=\"lang\">");
        int end = result.indexOf("</div>", start);

        if (start > -1 && end > -1)
            result = result.substring(0, start) + result.substring(end);

        if (showConsent) {
            // Only the last bare "<a>" is changed, and skipping its 3 characters drops the old
            // tag, so "x<a>Form</a>" becomes "x<a href='#form'>Form</a>".
            start = result.lastIndexOf("<a>");

            if (start > -1) {
                result = result.substring(0, start) + "<a href='#form'>" + result.substring(start + 3);
            }
        }

        textView.setText(Html.fromHtml(result));
        // Taps on links are resolved by hand here. Every other callback returns false, leaving
        // those events unhandled by this method.
        textView.setMovementMethod(new MovementMethod() {

            @Override
            public void initialize(TextView widget, Spannable text) {

            }

            @Override
            public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) {
                boolean result = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        // Converts the touch point to layout coordinates by subtracting padding
                        // and adding scroll. A tap 40px down, with 10px top padding and a scroll
                        // of 100, maps to y 130.
                        x -= widget.getTotalPaddingLeft();
                        y -= widget.getTotalPaddingTop();

                        x += widget.getScrollX();
                        y += widget.getScrollY();

                        Layout layout = widget.getLayout();
                        int line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, x);

                        // Querying spans at a single offset finds the link under the finger, if
                        // there is one, and the first match is used.
                        URLSpan[] link = text.getSpans(off, off, URLSpan.class);

                        if (link.length != 0) {
                            String url =  link[0].getURL();

                            // The "#form" marker inserted by updatePolicy opens the consent form
                            // through the activity instead of a browser.
                            if (url.startsWith("#form"))
                                activity.getConsent(true);
                            else {
                                // Relative links are resolved by simply prefixing POLICY before
                                // they are opened in a viewer app.
                                if (!url.toLowerCase().startsWith("http"))
                                    url = POLICY + url;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                ContextCompat.startActivity(activity, intent, null);
                            }
                            result = true;
                        }
                        break;
                }

                return result;
            }

            @Override
            public boolean onTrackballEvent(TextView widget, Spannable text, MotionEvent event) {
                return false;
            }

            @Override
            public boolean onKeyDown(TextView widget, Spannable text, int keyCode, KeyEvent event) {
                return false;
            }

            @Override
            public boolean onKeyUp(TextView widget, Spannable text, int keyCode, KeyEvent event) {
                return false;
            }

            @Override
            public boolean onKeyOther(TextView view, Spannable text, KeyEvent event) {
                return false;
            }

            @Override
            public void onTakeFocus(TextView widget, Spannable text, int direction) {

            }

            @Override
            public boolean canSelectArbitrarily() {
                return false;
            }

            @Override
            public boolean onGenericMotionEvent(TextView widget, Spannable text, MotionEvent event) {
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_accept:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.privacy_dialog);
        textView = findViewById(R.id.text);
        textView.setText(com.brisavel.frameworkapps.R.string.loading);

        // Consent is checked only for users without premium or with temporary premium. Other
        // premium users go straight to the plain policy.
        if (!activity.frameworkAppsPurchase.isPremium() || activity.frameworkAppsPurchase.isTempPremium())
            needShowConsent();
        else
            showPrivacy(false);

        accept = findViewById(R.id.btn_accept);
        accept.setOnClickListener(this);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
