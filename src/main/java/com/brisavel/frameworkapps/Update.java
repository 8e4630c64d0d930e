/*
 * Runs a remote configuration and version check. init stores the context and the preferences file
 * name. If an earlier check succeeded, it reports the cached settings at once; then it starts an
 * AsyncTask that fetches a JSON document with GET. onPostExecute writes the JSON fields to
 * SharedPreferences and compares the installed versionCode with the required and latest versions.
 * It then either calls completed or shows a dialog whose buttons open the update link, finish the
 * activity, or call completed. completed delivers the settings to the listener at most once, so
 * setSuccessfulListener must be called before init for the cached path to report anything.
 */
package com.brisavel.frameworkapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Update {
    /**
     * When true, APP_VERSION() returns the test gallery path instead of the versioned one.
     */
    public static boolean DEBUG = false;
    public static final int RESOLUTION_HIGH = 2048;
    public static final int RESOLUTION_LOW = 512;
    /**
     * Starts at the high value and is public, so other code can switch it.
     */
    public static int RESOLUTION = RESOLUTION_HIGH;
    /**
     * The base address can be overridden through a system property; otherwise the built-in default
     * is used.
     */
    public static final String SERVER = System.getProperty("whatscrop.server", "https://www.apps-server.example");
    public static final String SERVER_APP = SERVER + "/whatscrop";
    private static final String APP_VERSION = "/v400";

    public static final String APP_TEST_GALLERY = "/TestGallery";

    private String appNamePrefs;

    /**
     * Static, so within one process the update dialog is shown once at most, across all Update
     * instances.
     */
    private static boolean updateDialogShown = false;

    private Context context;

    OnUpdateListener listener;

    /**
     * Returns the response body. It returns "Did not work!" when the entity has no content, and ""
     * after any exception, which is only logged. For those two results the JSON parse in
     * onPostExecute fails and the defaults stay in place.
     */
    private static String GET(String url) {
        InputStream isr = null;
        String result = "";

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpParams httpParameters = httpclient.getParams();

            // Establezca los tiempos de espera para evitar bloqueos
            int timeoutConnection = 5000;
            // Both the connect timeout and the socket read timeout are 5000 ms.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 5000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            isr = httpclient.execute(new HttpGet(url)).getEntity().getContent();

            if (isr != null)
                result = convertInputStreamToString(isr);
            else result = "Did not work!";
        }
        catch (Exception e) {
            String error = "Error desconocido";

            if (e.getLocalizedMessage() != null) error = e.getLocalizedMessage();
            else if (e.getMessage() != null) error = e.getMessage();
            Log.d("InputStream", error);
        }
        return result;
    }

    private void completed() {
        if (listener != null) {
            // The listener is cleared before the call, so later calls do nothing. For example,
            // init reports cached values and the network result then arrives to find no listener.
            // Missing keys fall back to placeholder values. onPostExecute writes no rewarded keys,
            // so those two use their placeholders unless the file already holds them.
            OnUpdateListener listenerT = listener;
            listener = null;
            SharedPreferences settings = context.getSharedPreferences(appNamePrefs, 0);
            listenerT.onUpdateSuccessful(settings.getString("bannerProvider", "admob"),
                    settings.getString("interstitialProvider", "admob"),
                    settings.getString("rectangleProvider", "admob"),
                    settings.getString("adMobBannerId", "YOUR_ADMOB_BANNER_ID"),
                    settings.getString("adMobInterstitialId", "YOUR_ADMOB_INTERSTITIAL_ID"),
                    settings.getString("adMobRewardedId", "YOUR_ADMOB_REWARDED_ID"),
                    settings.getString("adMobRewardedInterstitialId", "YOUR_ADMOB_REWARDED_INTERSTITIAL_ID"),
                    settings.getString("adMobRectangleId", "YOUR_ADMOB_RECTANGLE_ID"));
        }
    }

    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        // readLine strips line terminators, so the lines are joined with nothing between them:
        // "a\nb" becomes "ab". The stream is closed even if reading fails.
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";

        try {
            while((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            inputStream.close();
        }
        return result;
    }

    public void init(Context context, String appNamePrefs, boolean debug) {
        this.context = context;
        this.appNamePrefs = appNamePrefs;

        SharedPreferences settings = context.getSharedPreferences(appNamePrefs, 0);
        // initUpdate is written only after a complete parse. On later launches the stored values
        // therefore reach the listener without waiting for the network.
        if (settings.getBoolean("initUpdate", false)) {
            completed();
        }

        // Runs with no arguments, because doInBackground builds the URL itself.
        new HttpAsyncTaskUpdateApp().execute();
    }

    public void setSuccessfulListener(OnUpdateListener listener) {
        this.listener = listener;
    }

    public static final String APP_VERSION() {
        return (Update.DEBUG ? APP_TEST_GALLERY : APP_VERSION);
    }

    private class HttpAsyncTaskUpdateApp extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // The URL is the server app path, then the version or test path, then "/", the package
            // name and ".json".
            return Update.GET(Update.SERVER_APP + APP_VERSION() + "/" + context.getPackageName() + ".json");
        }

        @Override
        protected void onPostExecute(String result) {
            // The language string from resources selects which localized message key is read from
            // the JSON.
            String lang = context.getString(R.string.lang);
            int actualVersion = 0;
            int requiredVersion = 0;
            int lastVersion = 0;
            String lastApp = "";
            String adMobBannerId;
            String adMobInterstitialId;
            String adMobRectangleId;
            String bannerProvider;
            String interstitialProvider;
            String rectangleProvider;

            try {
                // If the package info can't be read, actualVersion stays 0.
                actualVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {}

            SharedPreferences settings = context.getSharedPreferences(appNamePrefs, 0);
            SharedPreferences.Editor editor = settings.edit();

            String updateAppMessage = "";

            // getString and getInt throw when a key is missing, so one absent field skips every
            // write, including initUpdate. Values parsed before the failure, such as
            // requiredVersion and lastVersion, are still used by the version check below.
            try {
                JSONObject root = new JSONObject(result);
                bannerProvider = root.getString("bannerProvider");
                interstitialProvider = root.getString("interstitialProvider");
                rectangleProvider = root.getString("rectangleProvider");
                requiredVersion = root.getInt("requiredVersion");
                lastVersion = root.getInt("lastVersion");
                lastApp = root.getString("lastApp");
                updateAppMessage = root.getString("updateAppMessage_" + lang);
                adMobBannerId = root.getString("adMobBannerId");
                adMobInterstitialId = root.getString("adMobInterstitialId");
                adMobRectangleId = root.getString("adMobRectangleId");

                editor.putString("bannerProvider", bannerProvider);
                editor.putString("interstitialProvider", interstitialProvider);
                editor.putString("rectangleProvider", rectangleProvider);
                editor.putInt("requiredVersion", requiredVersion);
                editor.putInt("lastVersion", lastVersion);
                editor.putString("lastApp", lastApp);
                editor.putString("updateAppMessage_" + lang, updateAppMessage);
                editor.putString("adMobBannerId", adMobBannerId);
                editor.putString("adMobInterstitialId", adMobInterstitialId);
                editor.putString("adMobRectangleId", adMobRectangleId);
                editor.putBoolean("initUpdate", true);
                // commit writes synchronously, before the version check runs.
                editor.commit();
            } catch (Exception e) {}

            final int finalActualVersion = actualVersion;
            final int finalRequiredVersion = requiredVersion;
            // When the parse fails entirely, both versions stay 0 and completed runs. Example:
            // actual 40, required 38, last 42 shows the dialog with a "not now" button. With
            // required 41, the negative button finishes the activity instead.
            if (finalRequiredVersion <= actualVersion && lastVersion <= actualVersion) {
                completed();
            } else {
                AlertDialog alert_confirm = new AlertDialog.Builder(context).create();
                alert_confirm.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (finalRequiredVersion > finalActualVersion) ((Activity) context).finish();
                            else completed();
                            arg0.dismiss();
                        }
                        return true;
                    }
                });
                alert_confirm.setTitle(context.getString(R.string.updateAppTitle));
                alert_confirm.setMessage(updateAppMessage);
                final String lastAppFinal = lastApp;
                alert_confirm.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.updateAppButtonOk),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // lastApp is opened as a URI with ACTION_VIEW, and then the
                                // current activity is finished.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lastAppFinal)));
                                ((Activity) context).finish();
                            }
                        });
                alert_confirm.setButton(AlertDialog.BUTTON_NEGATIVE,
                        context.getString(requiredVersion > actualVersion ? R.string.updateAppButtonCancel : R.string.updateAppButtonNotNow),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (finalRequiredVersion > finalActualVersion) ((Activity) context).finish();
                                else completed();
                            }
                        });
                // The dialog can only be left through its buttons or the back key.
                alert_confirm.setCancelable(false);

                // If the activity is finishing or a dialog was already shown, nothing happens
                // here: completed is not called and the activity is not finished.
                if (!((Activity) context).isFinishing() && updateDialogShown == false) {
                    alert_confirm.show();
                    // getButton returns the buttons only after show, so the caps setting has to
                    // come after it.
                    alert_confirm.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                    alert_confirm.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                    updateDialogShown = true;
                }
            }
        }
    }
}
