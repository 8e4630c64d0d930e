/*
 * Tests the filter screens reached from an image shared to the app. MainListActivity is the hub:
 * it lists filter groups, starts list activities for result, and each list or the professional
 * editor rewrites the image file in place and returns FILTER_RESULT. Screens are started through
 * start, which runs LocalServer first, and each next screen is built from the intent that the
 * previous one recorded. A test therefore walks from hub to list to editor and feeds the results
 * back up with receiveResult. The photo field, set by share, is the file whose bytes and pixels
 * the checks compare. Other tests cover recreation, restore, unreadable or missing images, and
 * images too wide to write back.
 */
package com.brisavel.whatscrop;

import static com.brisavel.whatscrop.MainActivityStartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.brisavel.instafilters.FilterProfessionalActivity;
import com.brisavel.instafilters.MainListActivity;
import com.brisavel.instafilters.MainListArtisticActivity;
import com.brisavel.instafilters.MainListBasicActivity;
import com.brisavel.instafilters.MainListColorActivity;
import com.brisavel.instafilters.MainListProfessionalActivity;
import com.brisavel.instafilters.R;
import com.brisavel.instafilters.controller.ImageFilterController;
import com.brisavel.instafilters.presets.ImagePresetsController;
import com.brisavel.localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** The filter screens of an image shared to the app. */
@RunWith(RobolectricTestRunner.class)
public class SharedImageFiltersTest {

    /**
     * The file written by share, reused to compare bytes or pixels before and after a filter.
     */
    File photo;

    /** An image shared to the app, as the system hands it to the activity the manifest names. */
    Intent share() throws Exception {
        // A plain activity used only for its cache directory and package manager.
        Activity context = Robolectric.setupActivity(Activity.class);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(120, 90, 60));
        photo = new File(context.getCacheDir(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // Resolving the intent picks the activity whose filter accepts an image/jpeg SEND; the
        // first test checks that it is MainListActivity.
        intent.setComponent(intent.resolveActivity(context.getPackageManager()));
        return intent;
    }

    /** Starts the activity and waits for its content (the view with the given id). */
    static <T extends Activity> T start(Class<T> type, Intent intent, int viewId) {
        // Starts LocalServer before the activity is built, so that it is running while the screen
        // is created.
        LocalServer.start();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Content can appear after setup, so the test waits for the given view before the caller
        // uses it.
        waitFor(() -> activity.findViewById(viewId) != null);
        return activity;
    }

    /**
     * The intent most recently started by open, kept so its result can be delivered back to the
     * screen that launched it.
     */
    Intent started;

    /** Taps a row and returns the screen it starts. */
    <T extends Activity> T open(Activity from, int listId, int row, Class<T> type, int viewId) {
        ((ViewGroup) from.findViewById(listId)).getChildAt(row).performClick();
        // The row click launches its screen for result; the recorded intent is both checked and
        // reused to start that screen.
        started = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        return start(type, started, viewId);
    }

    /**
     * Waits until the child finishes, checks RESULT_OK with FILTER_RESULT true, and returns the
     * result intent so it can be passed up the chain.
     */
    static Intent filterResult(Activity child) {
        waitFor(child::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        assertTrue(shadowOf(child).getResultIntent().getBooleanExtra("FILTER_RESULT", false));
        return shadowOf(child).getResultIntent();
    }

    @Test
    public void sharedImageOpensTheFilterList() throws Exception {
        Intent intent = share();
        assertEquals(MainListActivity.class.getName(), intent.getComponent().getClassName());
        MainListActivity hub = start(MainListActivity.class, intent, R.id.list_options);
        // The hub shows one row per MENU value.
        assertEquals(MainListActivity.MENU.values().length, ((ViewGroup) hub.findViewById(R.id.list_options)).getChildCount());
    }

    @Test
    public void basicPresetRewritesTheFileAndSaveReturnsItsPath() throws Exception {
        MainListActivity hub = start(MainListActivity.class, share(), R.id.list_options);
        // The file's bytes before any filter, to prove that the preset rewrote it.
        byte[] before = Files.readAllBytes(photo.toPath());
        MainListBasicActivity basic = open(hub, R.id.list_options, MainListActivity.MENU.BASIC.ordinal(),
                MainListBasicActivity.class, R.id.list_filter);
        ((ViewGroup) basic.findViewById(R.id.list_filter)).getChildAt(0).performClick();
        Intent result = filterResult(basic);
        assertFalse(Arrays.equals(before, Files.readAllBytes(photo.toPath())));

        // Hands the list's result back to the hub, which must then return the same file path as
        // IMAGE_PATH on Save.
        shadowOf(hub).receiveResult(started, Activity.RESULT_OK, result);
        hub.findViewById(R.id.save_button).performClick();
        assertTrue(hub.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(hub).getResultCode());
        assertEquals(photo.getPath(), shadowOf(hub).getResultIntent().getStringExtra("IMAGE_PATH"));
    }

    /** Restore shows only after a filter; it brings back the image as shared, which the compare overlay shows. */
    @Test
    public void restoreAfterAFilterBringsBackTheSharedImage() throws Exception {
        MainListActivity hub = start(MainListActivity.class, share(), R.id.list_options);
        byte[] shared = Files.readAllBytes(photo.toPath());
        View restore = hub.findViewById(R.id.restore_button);
        // Restore stays hidden until a filter has been applied.
        assertFalse(restore.isShown());
        MainListBasicActivity basic = open(hub, R.id.list_options, MainListActivity.MENU.BASIC.ordinal(),
                MainListBasicActivity.class, R.id.list_filter);
        ((ViewGroup) basic.findViewById(R.id.list_filter)).getChildAt(0).performClick();
        shadowOf(hub).receiveResult(started, Activity.RESULT_OK, filterResult(basic));
        assertTrue(restore.isShown());
        // The compare overlay holds the original image once a filter is in effect.
        assertNotNull(((ImageView) hub.findViewById(R.id.image_original)).getDrawable());

        restore.performClick();
        assertFalse(restore.isShown());
        // The saved state exposes the current IMAGE_PATH, whose bytes must equal the image as it
        // was shared.
        Bundle state = new Bundle();
        hub.onSaveInstanceState(state);
        assertArrayEquals(shared, Files.readAllBytes(new File(state.getString("IMAGE_PATH")).toPath()));
    }

    @Test
    public void professionalFilterRewritesTheFile() throws Exception {
        MainListActivity hub = start(MainListActivity.class, share(), R.id.list_options);
        // The centre pixel of the 64 x 48 photo before the filter.
        int before = BitmapFactory.decodeFile(photo.getPath()).getPixel(32, 24);
        MainListProfessionalActivity list = open(hub, R.id.list_options, MainListActivity.MENU.PROFESSIONAL.ordinal(),
                MainListProfessionalActivity.class, R.id.list_filter);
        // Rows in the professional list follow the FILTER enum order, so HUE_SATURATION's ordinal
        // is its row.
        FilterProfessionalActivity editor = open(list, R.id.list_filter, ImageFilterController.FILTER.HUE_SATURATION.ordinal(),
                FilterProfessionalActivity.class, R.id.brightness);
        ((SeekBar) editor.findViewById(R.id.brightness)).setProgress(180);
        editor.findViewById(R.id.filter_accept).performClick();
        Intent result = filterResult(editor);
        // Raising brightness to 180 must raise the red channel of the rewritten file by more than
        // 20.
        assertTrue(Color.red(BitmapFactory.decodeFile(photo.getPath()).getPixel(32, 24)) > Color.red(before) + 20);

        shadowOf(list).receiveResult(started, Activity.RESULT_OK, result);
        // Back from a list that received a filter result passes FILTER_RESULT on up.
        list.onBackPressed();
        filterResult(list);
    }

    /** After recreation the hub still offers to save its filter; a restore whose original is gone keeps it. */
    @Test
    public void theAppliedFilterOutlivesRecreationAndAFailedRestore() throws Exception {
        Intent intent = share();
        MainListActivity hub = start(MainListActivity.class, intent, R.id.list_options);
        MainListBasicActivity basic = open(hub, R.id.list_options, MainListActivity.MENU.BASIC.ordinal(),
                MainListBasicActivity.class, R.id.list_filter);
        ((ViewGroup) basic.findViewById(R.id.list_filter)).getChildAt(0).performClick();
        shadowOf(hub).receiveResult(started, Activity.RESULT_OK, filterResult(basic));
        Bundle state = new Bundle();
        // The hub's saved state after a filter, used to rebuild it as after recreation.
        hub.onSaveInstanceState(state);

        // Rebuilt from the same intent and the saved state, the hub must still show Restore.
        MainListActivity again = Robolectric.buildActivity(MainListActivity.class, intent).setup(state).get();
        waitFor(() -> again.findViewById(R.id.list_options) != null);
        View restore = again.findViewById(R.id.restore_button);
        assertTrue(restore.isShown());
        again.onBackPressed();
        // While a filter is applied and not saved, Back does not close the hub.
        assertFalse(again.isFinishing());

        // With the original file deleted, Restore cannot bring it back, so the hub stays open with
        // Restore shown and IMAGE_PATH still pointing at the filtered photo.
        assertTrue(new File(state.getString("ORIGINAL_PATH")).delete());
        restore.performClick();
        assertFalse(again.isFinishing());
        assertTrue(restore.isShown());
        Bundle after = new Bundle();
        again.onSaveInstanceState(after);
        assertEquals(photo.getPath(), after.getString("IMAGE_PATH"));
    }

    /** A filter list whose image cannot be read finishes before its rows exist, and closes cleanly. */
    @Test
    public void filterListsWithAMissingImageCloseCleanly() throws Exception {
        LocalServer.start();
        // IMAGE_PATH names a file in the cache that is never created.
        Intent missing = new Intent().putExtra("IMAGE_PATH", new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.jpg").getPath());
        for (Class<? extends Activity> type : Arrays.asList(MainListProfessionalActivity.class, MainListArtisticActivity.class)) {
            ActivityController<? extends Activity> list = Robolectric.buildActivity(type, missing).setup();
            waitFor(list.get()::isFinishing);
            // Runs the finished screen through pause, stop and destroy, which must all complete
            // without error.
            list.pause().stop().destroy();
        }
    }

    /** The artistic list recreated while a preset was being applied opens again. */
    @Test
    public void theArtisticListReopensWithThePresetBeingApplied() throws Exception {
        share();
        Bundle state = new Bundle();
        state.putString("IMAGE_PATH", photo.getPath());
        // State as saved in the middle of applying a preset; rebuilt with an empty intent, the
        // list must still fill its rows.
        state.putInt("CURRENT_PRESET", ImagePresetsController.PRESETS.SOFT_GLOW.ordinal());
        LocalServer.start();
        MainListArtisticActivity list = Robolectric.buildActivity(MainListArtisticActivity.class, new Intent()).setup(state).get();
        waitFor(() -> list.findViewById(R.id.list_filter) != null
                && ((ViewGroup) list.findViewById(R.id.list_filter)).getChildCount() > 0);
    }

    /** A share with no image to read closes each filter screen; the hub also when the shared file is no image. */
    @Test
    public void aShareWithNoReadableImageFinishesTheFilterScreens() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(MainListActivity.class, MainListBasicActivity.class,
                MainListColorActivity.class, MainListArtisticActivity.class, MainListProfessionalActivity.class)) {
            // The same share, but typed text/plain and aimed at each screen explicitly.
            Intent text = share().setType("text/plain").setClass(RuntimeEnvironment.getApplication(), type);
            assertTrue(type.getName(), Robolectric.buildActivity(type, text).setup().get().isFinishing());
        }
        Intent noStream = share();
        noStream.removeExtra(Intent.EXTRA_STREAM);
        // A share with no EXTRA_STREAM gives the hub nothing to open.
        assertTrue(Robolectric.buildActivity(MainListActivity.class, noStream).setup().get().isFinishing());

        Intent intent = share();
        // A file that exists but holds text; the hub finishes only after trying to decode it,
        // hence the wait.
        Files.write(photo.toPath(), "not an image".getBytes());
        MainListActivity hub = Robolectric.buildActivity(MainListActivity.class, intent).setup().get();
        waitFor(hub::isFinishing);
    }

    /** An image wider than JPEG allows, which the filters cannot write back. */
    static String wideImage() throws Exception {
        File wide = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(wide)) {
            // Only 4 rows high, so the bitmap stays small despite its width.
            Bitmap.createBitmap(65501, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return wide.getPath();
    }

    /** A filter whose result cannot be written back is not reported as applied. */
    @Test
    public void aFilterThatCannotBeSavedIsNotReportedAsApplied() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(MainListBasicActivity.class, MainListColorActivity.class,
                MainListArtisticActivity.class)) {
            // Each list gets the wide image and applies its first row.
            Activity list = start(type, new Intent().putExtra("IMAGE_PATH", wideImage()), R.id.list_filter);
            waitFor(() -> ((ViewGroup) list.findViewById(R.id.list_filter)).getChildCount() > 0);
            ((ViewGroup) list.findViewById(R.id.list_filter)).getChildAt(0).performClick();
            waitFor(list::isFinishing);
            // The list finishes with RESULT_CANCELED instead of reporting the filter.
            assertEquals(type.getName(), Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        }
        // The editor needs the FILTER ordinal and the image size as extras besides the path.
        Activity editor = start(FilterProfessionalActivity.class, new Intent().putExtra("IMAGE_PATH", wideImage())
                .putExtra("FILTER", ImageFilterController.FILTER.HUE_SATURATION.ordinal())
                .putExtra("IMAGE_WIDTH", 65501).putExtra("IMAGE_HEIGHT", 4), R.id.filter_accept);
        editor.findViewById(R.id.filter_accept).performClick();
        waitFor(editor::isFinishing);
        // The default of true means that a false result shows the editor set FILTER_RESULT to
        // false explicitly.
        assertFalse(shadowOf(editor).getResultIntent().getBooleanExtra("FILTER_RESULT", true));
    }

    @Test
    public void startedFromTheHomeScreenWithNoImageItFinishes() {
        Intent home = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainListActivity.class);
        // A launcher start carries no image, so the hub finishes in onCreate.
        assertTrue(Robolectric.buildActivity(MainListActivity.class, home).create().get().isFinishing());
    }
}
