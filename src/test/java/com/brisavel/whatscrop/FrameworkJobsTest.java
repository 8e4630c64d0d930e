/*
 * Each test starts MainActivity with the shared start helper, often waiting for the banner first.
 * It then triggers one framework action, through the drawer menu, a back press, a broadcast or a
 * served config, and polls the main looper with waitFor until the expected dialog, intent or
 * stored value appears. Dialogs are read through Robolectric's latest-dialog shadows, so every
 * check sees only the most recently shown one, and each check has to follow its own trigger. State
 * shared outside the test, namely the LocalServer replacement and the update-manager shadow's
 * store field, must be set before start, and the server replacement must be undone afterwards.
 */
package com.brisavel.whatscrop;

import static com.brisavel.whatscrop.MainActivityStartTest.start;
import static com.brisavel.whatscrop.MainActivityStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brisavel.frameworkappsads.ExitDialog;
import com.brisavel.frameworkappsads.PrivacyDialog;
import com.brisavel.localserver.LocalServer;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The framework's jobs on the main screen, each through MainActivity as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkJobsTest {

    /** Start-up run to the main screen with its banner. */
    private static MainActivity startedWithAds() {
        // start() returns once setup has run, but the banner is filled asynchronously, so the wait
        // below polls until the adView slot exists and holds a child; tests built on this helper
        // begin with ads already loaded.
        MainActivity activity = start();
        waitFor(() -> activity.findViewById(R.id.adView) != null
                && ((FrameLayout) activity.findViewById(R.id.adView)).getChildCount() > 0);
        return activity;
    }

    /**
     * Returns null when no AlertDialog was shown or the latest one is dismissed, so a wait
     * comparing a title against it keeps polling until a matching dialog is actually on screen.
     */
    private static String latestAlertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * The tests fire drawer items through performIdentifierAction on this menu rather than by
     * tapping item views.
     */
    private static Menu drawer(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
    }

    @Test
    public void remoteConfigFromLocalServerReachesAdsAndNewerVersionShowsUpdateDialog() throws Exception {
        // The same path is both the stub file read from disk and the key whose served response is
        // replaced.
        String path = "/whatscrop/v400/com.brisavel.whatscrop.json";
        String config = new String(Files.readAllBytes(Paths.get("stubs/localserver" + path)));
        // Changes lastVersion from 400 to 401 only in the served text, so start-up sees a version
        // one above the stub file's and raises the update dialog; String.replace leaves the text
        // unchanged if the file's spacing differs from the exact match used here.
        LocalServer.replaceForTest(path, config.replace("\"lastVersion\": 400", "\"lastVersion\": 401"));
        try {
            MainActivity activity = start();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("A new version of WhatsCrop is ready in the store.", shadowOf(update).getMessage().toString());
            // Declining the update lets start-up go on to load ads, whose unit ids then come from
            // the same served config.
            update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            waitFor(() -> activity.getAdView() != null && activity.getRectangleAdView() != null);
            assertEquals("local-server/banner", activity.getAdView().getAdUnitId());
            assertEquals("local-server/rectangle", activity.getRectangleAdView().getAdUnitId());
        } finally {
            // Runs in finally so the bumped config is withdrawn even when an assertion fails,
            // before other tests in the JVM use the same server.
            LocalServer.replaceForTest(path, null);
        }
    }

    @Test
    public void drawerItemsDoTheirCalls() {
        MainActivity activity = startedWithAds();
        Menu drawer = drawer(activity);
        // Each item is checked right after its call because the next call replaces the latest
        // dialog; consent and contact are waited for because their results arrive later.
        drawer.performIdentifierAction(R.id.nav_privacy_policy, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrivacyDialog);
        drawer.performIdentifierAction(R.id.nav_consent, 0);
        waitFor(() -> "Consent form".equals(latestAlertTitle()));
        drawer.performIdentifierAction(R.id.nav_review, 0);
        assertEquals(activity.getString(com.brisavel.frameworkapps.R.string.rateTitle), latestAlertTitle());
        drawer.performIdentifierAction(R.id.nav_settings_mute_app, 0);
        assertTrue(activity.getMuteAdsPreference() && drawer.findItem(R.id.nav_settings_mute_app).isChecked());
        drawer.performIdentifierAction(R.id.nav_instagram, 0);
        // getNextStartedActivity consumes this intent, so the later peek for the contact email
        // cannot match the link intent.
        assertEquals("https://instagram.com/whatscrop.app", shadowOf(activity).getNextStartedActivity().getDataString());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4294967296 bytes (4 GiB); setting it on the shadowed ActivityManager fixes
        // any memory value the contact action reads.
        memory.totalMem = 4L << 30;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        drawer.performIdentifierAction(R.id.nav_contact_error, 0);
        // Uses peek rather than get, so the wait does not consume the intent it checks for.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App Name: WhatsCrop"));
    }

    @Test
    public void privacyDialogShowsServedPolicyAndItsLinkReopensConsent() {
        // Forcing REQUIRED before start makes a consent form show first and gives the privacy
        // policy its consent link later.
        UserMessagingPlatform.setConsentStatusForTest(ConsentInformation.ConsentStatus.REQUIRED);
        MainActivity activity = start();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog firstForm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting lets ads load; firstForm is kept to tell it apart from the form the link
        // reopens.
        firstForm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getAdView() != null);

        drawer(activity).performIdentifierAction(R.id.nav_privacy_policy, 0);
        TextView text = ShadowDialog.getLatestDialog().findViewById(com.brisavel.frameworkappsads.R.id.text);
        // Also waits for a layout, since the tap position below is computed from it.
        waitFor(() -> text.getText().toString().contains("does not upload them") && text.getLayout() != null);
        assertFalse(text.getText().toString().contains("Español"));
        Spannable policy = (Spannable) text.getText();
        URLSpan[] links = policy.getSpans(0, policy.length(), URLSpan.class);
        // The consent link is the last URLSpan and points to the in-page anchor #form.
        assertEquals("#form", links[links.length - 1].getURL());

        // One character past the span start lands inside the link text rather than on its edge.
        int offset = policy.getSpanStart(links[links.length - 1]) + 1;
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout coordinates exclude padding, so the total left and top padding are added; y is
        // the middle of the link's line, e.g. a line from 40 to 60 with 8 of top padding gives (40
        // + 60) / 2 + 8 = 58.
        float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
        // A single ACTION_UP at that point is passed straight to the text's movement method, which
        // is where a link tap is handled.
        text.getMovementMethod().onTouchEvent(text, policy, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Requiring an AlertDialog other than firstForm shows the link opened a fresh form.
        waitFor(() -> "Consent form".equals(latestAlertTitle()) && ShadowAlertDialog.getLatestAlertDialog() != firstForm);
    }

    @Test
    public void privacyPolicyHasNoConsentLinkWhenConsentDoesNotApply() {
        // Consent status is left at its default here, unlike the test above, so the policy must
        // carry no URLSpan at all.
        MainActivity activity = startedWithAds();
        drawer(activity).performIdentifierAction(R.id.nav_privacy_policy, 0);
        TextView text = ShadowDialog.getLatestDialog().findViewById(com.brisavel.frameworkappsads.R.id.text);
        waitFor(() -> text.getText().toString().contains("does not upload them"));
        Spannable policy = (Spannable) text.getText();
        assertEquals(0, policy.getSpans(0, policy.length(), URLSpan.class).length);
    }

    /** The store stand-in's products fill the paywall; Continue opens its flow, which sells nothing. */
    @Test
    public void paywallShowsTheStorePricesAndContinueLeavesTheUserUnpaid() {
        MainActivity activity = startedWithAds();
        drawer(activity).performIdentifierAction(R.id.nav_vip, 0);
        Dialog paywall = ShadowDialog.getLatestDialog();
        assertTrue(paywall.isShowing());
        assertEquals("2.99EUR", ((TextView) paywall.findViewById(com.brisavel.frameworkappsads.R.id.price_weekly)).getText().toString());
        assertEquals("-80%", ((TextView) paywall.findViewById(com.brisavel.frameworkappsads.R.id.save_annual_trial)).getText().toString());
        assertTrue(((RadioButton) paywall.findViewById(com.brisavel.frameworkappsads.R.id.radio_year_trial)).isChecked());
        paywall.findViewById(com.brisavel.frameworkappsads.R.id.subscription_continue).performClick();
        // Runs the work posted by the purchase flow before checking that the paywall stays open
        // and neither premium nor VIP was granted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(paywall.isShowing());
        assertFalse(activity.frameworkAppsPurchase.isPremium() || activity.frameworkAppsPurchase.isVIP());
    }

    @Test
    public void backShowsExitDialogWithRectangleAdAndYesFinishes() {
        MainActivity activity = startedWithAds();
        waitFor(() -> activity.getRectangleAdView() != null);
        activity.onBackPressed();
        ExitDialog exit = (ExitDialog) ShadowDialog.getLatestDialog();
        FrameLayout slot = exit.findViewById(com.brisavel.frameworkappsads.R.id.rectangleAdView);
        // assertSame requires the rectangle AdView already loaded on the main screen to be the
        // very instance placed in the dialog's slot, not a newly built one.
        assertSame(activity.getRectangleAdView(), slot.getChildAt(0));
        exit.yes.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingPromptAppearsAfterTheCountedLaunch() {
        MainActivity activity = startedWithAds();
        // No trigger is needed here: the prompt comes from start-up itself, titled with the rate
        // string formatted with the app name.
        waitFor(() -> activity.getString(com.brisavel.frameworkapps.R.string.rate, "WhatsCrop").equals(latestAlertTitle()));
    }

    @Test
    public void lostNetworkShowsDialogUntilItReturns() {
        MainActivity activity = startedWithAds();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Saved before clearing so the same NetworkInfo can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network plus the connectivity broadcast is how the loss reaches the app's
        // receiver.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String noInternet = activity.getString(com.brisavel.frameworkapps.R.string.noInternet);
        waitFor(() -> noInternet.equals(latestAlertTitle()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the positive button while still offline must leave the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Only restoring the network and broadcasting again lets the dialog close.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !dialog.isShowing());
    }

    /** Plays the store for AppUpdateManagerFactory.create. */
    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowAppUpdateManagerFactory {
        /**
         * Shared between the test and the shadow: create returns whatever is set here, so a test
         * must assign it before the activity starts.
         */
        static FakeAppUpdateManager store;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return store;
        }
    }

    /**
     * instrumentedPackages makes Robolectric instrument the Play Core update package so this
     * shadow can replace the factory's create.
     */
    @Test
    @Config(shadows = ShadowAppUpdateManagerFactory.class, instrumentedPackages = "com.google.android.play.core.appupdate")
    public void playUpdateIsOfferedAndStartsTheImmediateFlow() {
        ShadowAppUpdateManagerFactory.store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // Advertises versionCode 401 as an IMMEDIATE update, which the app offers in a dialog
        // titled with the app name.
        ShadowAppUpdateManagerFactory.store.setUpdateAvailable(401, AppUpdateType.IMMEDIATE);
        MainActivity activity = startedWithAds();
        waitFor(() -> "WhatsCrop".equals(latestAlertTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The fake records when the immediate flow starts, so polling it shows the positive button
        // launched that flow.
        waitFor(ShadowAppUpdateManagerFactory.store::isImmediateFlowVisible);
    }

    @Test
    public void pushedMessageTitleAndBodyAreStored() {
        Application app = RuntimeEnvironment.getApplication();
        // The package and FLAG_RECEIVER_FOREGROUND aim the message at the app's own receiver,
        // which passes it on as a started service.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("remote-message-title", "New frames").putExtra("remote-message-body", "Hearts and stars"));
        // Robolectric only records started services, so the intent is fetched here and the service
        // is built and run by hand below.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent event = shadowOf(app).getNextStartedService();
        assertEquals(AmalgamFirebaseMessagingService.class.getName(), event.getComponent().getClassName());
        Robolectric.buildService(AmalgamFirebaseMessagingService.class, event).create().startCommand(0, 1);
        // Mode 0 is MODE_PRIVATE; the file name comes from the app_name_prefs string resource.
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.app_name_prefs), 0);
        // Waits on the body key since storing may finish after startCommand returns.
        waitFor(() -> prefs.contains("remote-message-body"));
        assertEquals("New frames", prefs.getString("remote-message-title", null));
        assertEquals("Hearts and stars", prefs.getString("remote-message-body", null));
    }
}
