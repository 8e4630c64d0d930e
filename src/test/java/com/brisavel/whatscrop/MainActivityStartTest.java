/*
 * Supplies the start and waitFor helpers that the framework tests reuse, and checks the first
 * launch. An unpaid user gets a banner, billing start-up reports exactly once with nothing owned,
 * and a required consent holds ads back until accepted. Asynchronous work is waited out by pumping
 * the main looper under a real-time deadline rather than by fixed delays.
 */
package com.brisavel.whatscrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.brisavel.frameworkapps.FrameworkAppsPurchase;
import com.brisavel.localserver.LocalServer;
import com.google.android.gms.ads.AdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /**
     * Runs the main looper, advancing its clock, until the condition holds (background tasks post
     * back to it).
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 30 seconds of real time, not looper time, so a condition that never
        // holds fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the looper clock by 50 ms and runs what became due, then sleeps
            // 20 ms so real background threads can post their results back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interrupts are rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts MainActivity through the host, with the local server up (once per JVM). */
    public static MainActivity start() {
        LocalServer.start();
        // setup() drives the activity through create, start, resume and visible before returning
        // it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test
    public void startShowsMainLayoutWithAdSlotForUnpaidUser() {
        MainActivity activity = start();
        waitFor(() -> activity.findViewById(R.id.adView) != null
                && ((FrameLayout) activity.findViewById(R.id.adView)).getChildCount() > 0);
        FrameLayout slot = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertTrue(slot.getChildAt(0) instanceof AdView);
        assertTrue(!activity.frameworkAppsPurchase.isPremium());
    }

    @Test
    public void billingStartCompletesExactlyOnceWithNothingOwned() {
        MainActivity activity = start();
        AtomicInteger calls = new AtomicInteger();
        FrameworkAppsPurchase purchase = new FrameworkAppsPurchase(activity);
        purchase.setOnInitPurchaseCompleted(calls::incrementAndGet);
        purchase.startInApp();
        waitFor(() -> calls.get() > 0);
        // After the first callback, five more seconds of looper time are run so that any second
        // callback would show up in the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, calls.get());
        assertTrue(!purchase.isPremium() && !purchase.isVIP());
    }

    @Test
    public void requiredConsentStopsAdsUntilGiven() {
        UserMessagingPlatform.setConsentStatusForTest(ConsentInformation.ConsentStatus.REQUIRED);
        MainActivity activity = start();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // No ad slot exists while the consent form is open.
        assertNull(activity.findViewById(R.id.adView));
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.adView) != null
                && ((FrameLayout) activity.findViewById(R.id.adView)).getChildCount() > 0);
        assertNotNull(activity.getAdView());
    }
}
