/*
 * Drives the real main screen under Robolectric. pickPhoto starts LocalServer and the activity,
 * writes a solid 64x48 JPEG to the cache and answers the photo picker's request with that file.
 * openHub then opens the filters hub, tagged "filters". Lists are driven by clicking rows at an
 * enum's ordinal and waiting, with waitFor, for a fragment count or a view's visibility.
 * workingPath reads the hub's working file from the state it saves under "IMAGE_PATH". turn
 * recreates the activity, so later lookups must use the refreshed activity field. The adapter
 * tests reach each adapter's private "pool" executor through reflection.
 */
package com.brisavel.whatscrop;

import static com.brisavel.whatscrop.MainActivityStartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brisavel.instafilters.MainListArtisticDialogFragment;
import com.brisavel.instafilters.MainListBasicDialogFragment;
import com.brisavel.instafilters.MainListColorDialogFragment;
import com.brisavel.instafilters.MainListDialogFragment;
import com.brisavel.instafilters.MainListProfessionalDialogFragmenty;
import com.brisavel.instafilters.R;
import com.brisavel.instafilters.adapter.ArtisticArrayAdapter;
import com.brisavel.instafilters.adapter.BasicArrayAdapter;
import com.brisavel.instafilters.adapter.ColorArrayAdapter;
import com.brisavel.instafilters.adapter.ProfessionalArrayAdapter;
import com.brisavel.instafilters.controller.ImageFilterController;
import com.brisavel.instafilters.presets.ImagePresetsController;
import com.brisavel.localserver.LocalServer;
import com.evlalor.StickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/** The filter hub as the main screen opens it, on a photo made here. */
@RunWith(RobolectricTestRunner.class)
public class FiltersFromMainScreenTest {

    /**
     * pickPhoto sets these three fields, and turn replaces activity. The waitFor lambdas read the
     * field, so after a turn they see the new activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    File photo;

    /** Picks a photo made here on the main screen and chooses its filters item. */
    MainListDialogFragment openHub() throws Exception {
        // The filters item only has a photo to work on once pickPhoto has returned.
        pickPhoto().getMenu().performIdentifierAction(com.brisavel.whatscrop.R.id.menu_filters, 0);
        return fragment("filters");
    }

    /** Starts the main screen and picks a photo made here; returns the toolbar. */
    Toolbar pickPhoto() throws Exception {
        LocalServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(120, 90, 60));
        photo = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The menu is used only once the image view is laid out, which shows the screen is ready.
        waitFor(() -> activity.findViewById(com.brisavel.whatscrop.R.id.image) != null);
        Toolbar toolbar = activity.findViewById(com.brisavel.whatscrop.R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(com.brisavel.whatscrop.R.id.menu_select_photo, 0);
        // The screen's pending request for a result is answered with RESULT_OK and the photo's
        // file URI, just as a picker would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return toolbar;
    }

    /** The main screen torn down and made anew, as when the device turns. */
    void turn() {
        controller.recreate();
        // After recreate, controller.get returns the new instance. Without this line every lookup
        // would still search the destroyed activity.
        activity = controller.get();
    }

    <T extends Fragment> T fragment(String tag) {
        // The wait lasts until the fragment also has a view, because click and the callers reach
        // into getView.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Only rows the list has already laid out as children can be clicked this way.
     */
    static void click(Fragment fragment, int listId, int row) {
        ((ViewGroup) fragment.getView().findViewById(listId)).getChildAt(row).performClick();
    }

    static String workingPath(MainListDialogFragment hub) {
        Bundle state = new Bundle();
        // The path is read from the saved state, so the test needs no access to the hub's fields.
        hub.onSaveInstanceState(state);
        return state.getString("IMAGE_PATH");
    }

    static byte[] bytes(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            // The exception is wrapped unchecked so this can be called inside waitFor lambdas.
            throw new UncheckedIOException(e);
        }
    }

    static int pixel(String path) {
        // (32,24) is the centre of the 64x48 photo.
        return BitmapFactory.decodeFile(path).getPixel(32, 24);
    }

    void presetRewritesWorkingFile(MainListDialogFragment.MENU menu, String tag) throws Exception {
        MainListDialogFragment hub = openHub();
        File work = new File(workingPath(hub));
        byte[] before = Files.readAllBytes(work.toPath());
        // The hub row is found by the MENU ordinal, so the order of rows in list_options must
        // follow MENU's order.
        click(hub, R.id.list_options, menu.ordinal());
        click(fragment(tag), R.id.list_filter, 0);
        // The Save button turning visible is taken as the sign that the preset has finished and
        // written the file.
        waitFor(() -> hub.getView().findViewById(R.id.done_button).getVisibility() == View.VISIBLE);
        assertFalse(Arrays.equals(before, Files.readAllBytes(work.toPath())));
    }

    @Test
    public void basicPresetRewritesWorkingFile() throws Exception {
        presetRewritesWorkingFile(MainListDialogFragment.MENU.BASIC, "imageFiltersBasic");
    }

    @Test
    public void colorPresetRewritesWorkingFile() throws Exception {
        presetRewritesWorkingFile(MainListDialogFragment.MENU.COLOR, "imageFiltersColor");
    }

    @Test
    public void artisticPresetRewritesWorkingFile() throws Exception {
        presetRewritesWorkingFile(MainListDialogFragment.MENU.ARTISTIC, "imageFiltersArtistic");
    }

    /** The tap starts a filter as the device turns: its thread ends without crashing the app. */
    void filterAsTheDeviceTurns(String work, Runnable tap) throws Exception {
        // The bytes are taken before the tap, so any rewrite that follows counts as the filter
        // having run.
        byte[] before = bytes(work);
        tap.run();
        // A one-element array lets the handler lambda record the crash.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped so that an exception on the filter thread is recorded
        // instead of ending the run. The finally block puts the old handler back for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            turn();
            // The wait ends on either a crash or a changed working file.
            waitFor(() -> crash[0] != null || !Arrays.equals(before, bytes(work)));
            // Every live thread whose class simple name starts with "FilterThread" is joined, so a
            // late crash is caught before the assertion.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getSimpleName().startsWith("FilterThread"))
                    thread.join();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
    }

    void presetAsTheDeviceTurns(MainListDialogFragment.MENU menu, String tag) throws Exception {
        MainListDialogFragment hub = openHub();
        click(hub, R.id.list_options, menu.ordinal());
        // The tap runs inside filterAsTheDeviceTurns, after the bytes are taken and before the
        // turn.
        filterAsTheDeviceTurns(workingPath(hub), () -> click(fragment(tag), R.id.list_filter, 0));
    }

    @Test
    public void basicPresetAsTheDeviceTurns() throws Exception {
        presetAsTheDeviceTurns(MainListDialogFragment.MENU.BASIC, "imageFiltersBasic");
    }

    @Test
    public void colorPresetAsTheDeviceTurns() throws Exception {
        presetAsTheDeviceTurns(MainListDialogFragment.MENU.COLOR, "imageFiltersColor");
    }

    @Test
    public void artisticPresetAsTheDeviceTurns() throws Exception {
        presetAsTheDeviceTurns(MainListDialogFragment.MENU.ARTISTIC, "imageFiltersArtistic");
    }

    /** A photo that no longer decodes when the filters are chosen closes the hub. */
    @Test
    public void undecodablePhotoClosesTheHub() throws Exception {
        Toolbar toolbar = pickPhoto();
        // The photo is overwritten with three bytes after it was picked, so it no longer decodes
        // when the filters are chosen.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        toolbar.getMenu().performIdentifierAction(com.brisavel.whatscrop.R.id.menu_filters, 0);
        // Pending transactions are run so the hub's attempt to open takes place before the wait.
        activity.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    /** A working copy that no longer decodes closes the professional list, back to the hub. */
    @Test
    public void undecodableWorkingCopyClosesTheProfessionalList() throws Exception {
        MainListDialogFragment hub = openHub();
        Files.write(new File(workingPath(hub)).toPath(), new byte[] {1, 2, 3});
        click(hub, R.id.list_options, MainListDialogFragment.MENU.PROFESSIONAL.ordinal());
        activity.getSupportFragmentManager().executePendingTransactions();
        // Only the hub should be left, so the count falls back to 1.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 1);
    }

    @Test
    public void professionalFilterAppliesItsSeekBar() throws Exception {
        MainListDialogFragment hub = openHub();
        String work = workingPath(hub);
        int before = pixel(work);
        click(hub, R.id.list_options, MainListDialogFragment.MENU.PROFESSIONAL.ordinal());
        Fragment list = fragment("imageFiltersProfessional");
        click(list, R.id.list_filter, ImageFilterController.FILTER.HUE_SATURATION.ordinal());
        // Three fragments means the hub, the professional list and the editor are all open.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 3);
        // The editor is looked up by the same tag as the list.
        Fragment editor = fragment("imageFiltersProfessional");
        ((SeekBar) editor.getView().findViewById(R.id.brightness)).setProgress(180);
        editor.getView().findViewById(R.id.filter_accept).performClick();
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 2);
        // Red at the centre must rise by more than 20 after accepting brightness 180.
        assertTrue(Color.red(pixel(work)) > Color.red(before) + 20);
    }

    /** Runs one professional filter from the hub; returns the editor's view before accepting. */
    View professional(MainListDialogFragment hub, ImageFilterController.FILTER filter, int checkId) {
        click(hub, R.id.list_options, MainListDialogFragment.MENU.PROFESSIONAL.ordinal());
        Fragment list = fragment("imageFiltersProfessional");
        click(list, R.id.list_filter, filter.ordinal());
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 3);
        View editor = fragment("imageFiltersProfessional").getView();
        // A checkId of 0 means no option in the editor is clicked.
        if (checkId != 0)
            editor.findViewById(checkId).performClick();
        editor.findViewById(R.id.filter_accept).performClick();
        // Two fragments means the editor has closed and the list is showing again.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 2);
        ((DialogFragment) list).getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return editor;
    }

    /** A flip in a first visit of the professional list stays when a later visit flips nothing. */
    @Test
    public void flipSurvivesALaterProfessionalVisit() throws Exception {
        MainListDialogFragment hub = openHub();
        professional(hub, ImageFilterController.FILTER.FLIP, R.id.horizontal);
        // The hub must be the only fragment again before the second visit starts.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 1);
        professional(hub, ImageFilterController.FILTER.SEPIA, 0);
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 1);
        ActivityResult[] result = new ActivityResult[1];
        // The listener is set before Save, so the result is caught.
        hub.setOnResultListener(r -> result[0] = r);
        hub.getView().findViewById(R.id.done_button).performClick();
        waitFor(() -> result[0] != null);
        // The horizontal flip from the first visit must still be reported after the sepia visit.
        assertTrue(result[0].getData().getBooleanExtra("FLIP_HORIZONTAL", false));
    }

    /** After the device turns, quitting a flipped photo still asks to save, and the save reports the flip. */
    @Test
    public void filterAndFlipSurviveTheDeviceTurning() throws Exception {
        MainListDialogFragment hub = openHub();
        professional(hub, ImageFilterController.FILTER.FLIP, R.id.horizontal);
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 1);
        turn();
        // The old hub was destroyed by the turn, so the restored one is looked up again.
        MainListDialogFragment restored = fragment("filters");
        ActivityResult[] result = new ActivityResult[1];
        restored.setOnResultListener(r -> result[0] = r);
        // Back on the restored hub, with a flip pending, must bring up the save prompt.
        restored.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The positive button saves, which is what leads to the RESULT_OK result below.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> result[0] != null);
        assertEquals(Activity.RESULT_OK, result[0].getResultCode());
        assertTrue(result[0].getData().getBooleanExtra("FLIP_HORIZONTAL", false));
    }

    @Test
    public void saveShowsTheFilteredPhotoOnTheMainScreen() throws Exception {
        MainListDialogFragment hub = openHub();
        String work = workingPath(hub);
        // A remove-background mask cutting the left edge: the filtered photo keeps the cut.
        Bitmap mask = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 8; x++) {
                mask.setPixel(x, y, Color.WHITE);
            }
        }
        // Lossless WebP keeps the mask's edge exact. The file is named remove-background-1.webp in
        // the external files folder.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), "remove-background-1.webp"))) {
            mask.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
        }
        click(hub, R.id.list_options, MainListDialogFragment.MENU.COLOR.ordinal());
        click(fragment("imageFiltersColor"), R.id.list_filter, 0);
        View save = hub.getView().findViewById(R.id.done_button);
        waitFor(() -> save.getVisibility() == View.VISIBLE);
        save.performClick();
        waitFor(() -> activity.getSupportFragmentManager().getFragments().isEmpty());
        StickerView canvas = activity.findViewById(com.brisavel.whatscrop.R.id.image);
        // After saving, the canvas shows the working file itself, not the picked photo.
        assertEquals(work, canvas.imageData.restoreImageData().getPath());
        Bitmap shown = ((BitmapDrawable) canvas.getDrawable()).getBitmap();
        assertEquals(pixel(work), shown.getPixel(32, 24));
        // (2,24) lies inside the 8 columns cut by the mask, so it must be fully transparent.
        assertEquals(0, Color.alpha(shown.getPixel(2, 24)));
        // The colour filter must have changed the centre pixel compared with the original photo.
        assertTrue(pixel(work) != pixel(photo.getPath()));
    }

    /** Restore rewrites the working copy: the hub never writes a file that may be the photo. */
    @Test
    public void restoreBringsBackTheOriginal() throws Exception {
        MainListDialogFragment hub = openHub();
        String work = workingPath(hub);
        click(hub, R.id.list_options, MainListDialogFragment.MENU.BASIC.ordinal());
        click(fragment("imageFiltersBasic"), R.id.list_filter, 0);
        View restore = hub.getView().findViewById(R.id.restore_button);
        waitFor(() -> restore.getVisibility() == View.VISIBLE);
        restore.performClick();
        // Restore hides its own button at once.
        assertEquals(View.GONE, restore.getVisibility());
        assertEquals(work, workingPath(hub));
        // The working copy is rewritten byte for byte from the photo, and its path stays the same.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(work).toPath()));
    }

    /** Restore with the original gone leaves the filtered working copy and its Save. */
    @Test
    public void restoreWithTheOriginalGoneKeepsTheFilter() throws Exception {
        MainListDialogFragment hub = openHub();
        String work = workingPath(hub);
        click(hub, R.id.list_options, MainListDialogFragment.MENU.BASIC.ordinal());
        click(fragment("imageFiltersBasic"), R.id.list_filter, 0);
        View restore = hub.getView().findViewById(R.id.restore_button);
        waitFor(() -> restore.getVisibility() == View.VISIBLE);
        Bundle state = new Bundle();
        hub.onSaveInstanceState(state);
        // The test asserts the delete succeeded, so the original is truly gone before Restore is
        // pressed.
        assertTrue(new File(state.getString("ORIGINAL_PATH")).delete());
        restore.performClick();
        assertEquals(work, workingPath(hub));
        // The filtered copy is kept, so Save stays visible.
        assertEquals(View.VISIBLE, hub.getView().findViewById(R.id.done_button).getVisibility());
    }

    /**
     * A row bound again while its earlier preview is still on the way (a list scrolled fast), with
     * the worker held until that preview shows: the row still draws while the next one renders.
     */
    static void rowStaysDrawable(ArrayAdapter<?> adapter) throws Exception {
        ViewGroup parent = new FrameLayout(adapter.getContext());
        // getDeclaredField on the concrete class only finds a "pool" field declared by that class
        // itself.
        Field field = adapter.getClass().getDeclaredField("pool");
        field.setAccessible(true);
        ExecutorService pool = (ExecutorService) field.get(adapter);
        CountDownLatch busy = new CountDownLatch(1);
        View row = adapter.getView(0, null, parent);
        // The blocker is queued after the first row's preview, so the preview asked for by the
        // rebind below waits behind it.
        pool.submit(() -> {
            busy.await();
            return null;
        });
        adapter.getView(0, row, parent);
        ImageView preview = row.findViewById(R.id.thumb_filter);
        // The first preview still reaches the row while the next one is held.
        waitFor(() -> preview.getDrawable() != null);
        busy.countDown();
        // Waiting on an empty task queued after the others lets the held preview run first.
        pool.submit(() -> null).get();
        // Drawing the row must not throw once its later preview has rendered.
        preview.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void presetRowsKeepDrawingWhileTheirNextPreviewRenders() throws Exception {
        activity = MainActivityStartTest.start();
        Bitmap thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        MainListBasicDialogFragment.BasicFilterValue basic = new MainListBasicDialogFragment.BasicFilterValue();
        // Each preset list ends with a null entry. The artistic test below treats that position as
        // the footer.
        rowStaysDrawable(new BasicArrayAdapter(activity, Arrays.asList(basic, null), thumb));
        MainListColorDialogFragment.ColorFilterValue color = new MainListColorDialogFragment.ColorFilterValue();
        rowStaysDrawable(new ColorArrayAdapter(activity, Arrays.asList(color, null), thumb));
        MainListArtisticDialogFragment.PresetValue preset = new MainListArtisticDialogFragment.PresetValue();
        preset.name = ImagePresetsController.PRESETS.VINTAGE;
        rowStaysDrawable(new ArtisticArrayAdapter(activity, Arrays.asList(preset, null), thumb));
        MainListProfessionalDialogFragmenty.FilterValue filter = new MainListProfessionalDialogFragmenty.FilterValue();
        // The first FILTER is used, since the professional list has no footer entry.
        filter.name = ImageFilterController.FILTER.values()[0];
        rowStaysDrawable(new ProfessionalArrayAdapter(activity, Arrays.asList(filter), thumb));
    }

    /** A recycled footer handed back for the footer position is returned as it is. */
    @Test
    public void artisticFooterIsReusedForTheFooter() {
        activity = MainActivityStartTest.start();
        MainListArtisticDialogFragment.PresetValue preset = new MainListArtisticDialogFragment.PresetValue();
        preset.name = ImagePresetsController.PRESETS.VINTAGE;
        ArtisticArrayAdapter adapter = new ArtisticArrayAdapter(activity, Arrays.asList(preset, null),
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ViewGroup parent = new FrameLayout(activity);
        // Position 1 is the null entry, which the adapter gives the footer view.
        View footer = adapter.getView(1, null, parent);
        // Handing the footer back as convertView must return the very same view.
        assertEquals(footer, adapter.getView(1, footer, parent));
    }
}
