/*
 * Drives the image picker dialog as a user would and checks what each pick leaves behind. The
 * helpers chain together: menu() chooses a toolbar entry once the main screen has laid out,
 * picker() waits for the picker at a given nesting depth to load its list, tap() clicks a row in
 * whichever list is visible, and row() scrolls until a holder exists. Results are read back in
 * three ways: from the main screen's image views, from the state restored through ImageData, and
 * from the photo file that an overlay pick rewrites.
 */
package com.bumptech.glide.samples.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.brisavel.whatscrop.MainActivityStartTest.start;
import static com.brisavel.whatscrop.MainActivityStartTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brisavel.imageviewmask.ImageViewMask;
import com.brisavel.localserver.LocalServer;
import com.brisavel.whatscrop.MainActivity;
import com.evlalor.ImageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The gallery picker against the catalogue replacement (stubs/localserver/gallery-app). */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** The picker shown last (a folder opens a nested one), once its list has loaded. */
    static ImagePickerDialogFragment picker(MainActivity activity, int depth) {
        // Depth counts fragments in the activity's fragment manager, so depth 2 is the picker
        // opened from a folder of the first. A non-null mediaStoreDataList is taken to mean that
        // its rows have loaded.
        waitFor(() -> {
            List<Fragment> all = activity.getSupportFragmentManager().getFragments();
            return all.size() >= depth && all.get(depth - 1) instanceof ImagePickerDialogFragment
                    && ((ImagePickerDialogFragment) all.get(depth - 1)).mediaStoreDataList != null;
        });
        // Calling this right after a tap on a folder blocks until the nested picker exists and has
        // loaded, so the next tap never hits an empty list.
        return (ImagePickerDialogFragment) activity.getSupportFragmentManager().getFragments().get(depth - 1);
    }

    /**
     * RecyclerView only has holders for positions that are laid out. Scrolling first and then
     * waiting lets any position be reached, and the holder returned is never null.
     */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Taps a row of the list shown: a folder opens, an item is picked. */
    static void tap(ImagePickerDialogFragment picker, int position) {
        // Folders and items sit in two lists, and only one of them is visible. Choosing by
        // visibility lets the same call address a folder at the top level and an item inside a
        // folder.
        RecyclerView list = picker.recyclerViewFolders.getVisibility() == View.VISIBLE ? picker.recyclerViewFolders : picker.recyclerViewImages;
        row(list, position).itemView.findViewById(R.id.background).performClick();
    }

    /** Chooses an item of the main screen's toolbar menu. */
    static void menu(MainActivity activity, int itemId) {
        // The toolbar menu and the main image are ready only some time after start(). The wait
        // needs both the image laid out (non-zero width) and the item present.
        // performIdentifierAction returns false when no such item exists, which the assertTrue
        // turns into a failure.
        waitFor(() -> activity.findViewById(com.brisavel.whatscrop.R.id.image) != null
                && activity.findViewById(com.brisavel.whatscrop.R.id.image).getWidth() > 0
                && ((Toolbar) activity.findViewById(com.brisavel.whatscrop.R.id.toolbar)).getMenu().findItem(itemId) != null);
        assertTrue(((Toolbar) activity.findViewById(com.brisavel.whatscrop.R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0));
    }

    /** A plain grey 64 x 64 photo file in the app's files. */
    static File greyPhoto(MainActivity activity, String name, Bitmap.CompressFormat format) throws IOException {
        // The file sits in the app's files directory so that the same path can be given to the
        // overlays picker, which blends into that file.
        File photo = new File(activity.getFilesDir(), name);
        Bitmap grey = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Mid grey (128) leaves room to move both up and down, so a blend is visible in every
        // channel.
        grey.eraseColor(Color.rgb(128, 128, 128));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            grey.compress(format, 100, out);
        }
        return photo;
    }

    /** Opens the overlays picker on a photo file, as the filter hub does. */
    static ImagePickerDialogFragment overlays(MainActivity activity, File photo) {
        // The picker reads these two arguments: the path of the photo to preview and blend, and
        // the type that selects the overlays catalogue. show() commits asynchronously, so callers
        // wait through picker().
        Bundle arguments = new Bundle();
        arguments.putString("image", photo.getAbsolutePath());
        arguments.putString("type", "overlays");
        ImagePickerDialogFragment overlays = new ImagePickerDialogFragment();
        overlays.setArguments(arguments);
        overlays.show(activity.getSupportFragmentManager(), "imagePicker");
        return overlays;
    }

    static int centre(ImageView view) {
        // This assumes the preview holds a BitmapDrawable; any other drawable fails with a
        // ClassCastException. For a 64 x 64 bitmap it reads pixel (32, 32).
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static List<String> titles(ImagePickerDialogFragment picker) {
        // The titles are listed in row order and include the closing "No more items" row, which
        // the assertions expect last.
        List<String> titles = new ArrayList<>();
        for (MediaStoreData row : picker.mediaStoreDataList) titles.add(row.title);
        return titles;
    }

    @Test
    public void pickedFrameIsShownOnTheMainScreenWithThePhotoPreviewedInIt() throws Exception {
        MainActivity activity = start();
        File photo = new File(activity.getCacheDir(), "photo.png");
        Bitmap blue = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Choosing "select photo" starts an activity for a result. The test answers that request
        // with the file's URI, as a gallery app would.
        menu(activity, com.brisavel.whatscrop.R.id.menu_select_photo);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        menu(activity, com.brisavel.whatscrop.R.id.menu_frame_image);
        ImagePickerDialogFragment frames = picker(activity, 1);
        // Row 0 is "Clear" and the last row is the end marker, so position 2 is the "Classic"
        // folder.
        assertEquals(List.of("Clear", "Shapes", "Classic", "Seasons", "No more items"), titles(frames));
        tap(frames, 2);
        ImagePickerDialogFragment classic = picker(activity, 2);
        // The rows of a frame folder preview the chosen photo inside an ImageViewMask. A drawable
        // is present only if the photo set above reached the picker.
        ImageViewMask preview = row(classic.recyclerViewImages, 2).itemView.findViewById(R.id.preview);
        assertNotNull(preview.getDrawable());               // the photo, framed in the window
        tap(classic, 2);                                    // 002, with a window

        ImageView frame = activity.findViewById(com.brisavel.whatscrop.R.id.image_frame);
        waitFor(() -> frame.getDrawable() != null);
        // The state is read back through ImageData, so the check covers what was saved as well as
        // what is shown. It checks both the frame path and its window rectangle.
        ImageData saved = new ImageData(activity, activity.findViewById(com.brisavel.whatscrop.R.id.image)).restoreImageData();
        assertTrue(saved.getFrame().endsWith("/frames/classic/002.webp"));
        assertEquals(new Rect(96, 96, 416, 416), saved.getFrameRect());
    }

    @Test
    public void pickedBackgroundIsShownOnTheMainScreen() {
        MainActivity activity = start();
        menu(activity, com.brisavel.whatscrop.R.id.menu_background_image);
        ImagePickerDialogFragment backgrounds = picker(activity, 1);
        assertEquals(List.of("Clear", "Nature", "Premium", "No more items"), titles(backgrounds));
        // Position 1 of the top-level list is the "Nature" folder; position 1 inside it is 001.
        tap(backgrounds, 1);
        tap(picker(activity, 2), 1);                        // nature/001

        ImageView background = activity.findViewById(com.brisavel.whatscrop.R.id.image_background);
        waitFor(() -> background.getDrawable() != null);
        ImageData saved = new ImageData(activity, activity.findViewById(com.brisavel.whatscrop.R.id.image)).restoreImageData();
        assertTrue(saved.getBackground().endsWith("/backgrounds/nature/001.webp"));
    }

    @Test
    public void vipFrameIsNotAppliedForAnUnpaidUser() {
        MainActivity activity = start();
        menu(activity, com.brisavel.whatscrop.R.id.menu_frame_image);
        // Seasons has subfolders, so three pickers are stacked. The item tapped in winter sits at
        // depth 3.
        tap(picker(activity, 1), 3);                        // seasons
        tap(picker(activity, 2), 2);                        // winter, VIP only
        ImagePickerDialogFragment winter = picker(activity, 3);
        tap(winter, 1);
        // The paywall; closed, it leaves the frame as it was.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(com.brisavel.frameworkappsads.R.id.subscription_cancel) != null);
        ShadowDialog.getLatestDialog().findViewById(com.brisavel.frameworkappsads.R.id.subscription_cancel).performClick();
        // The wait holds until the adapter's progress dialog has closed, so the checks below run
        // after the pick has been handled rather than while it is pending.
        waitFor(() -> !((RecyclerAdapterOverlay) winter.recyclerViewImages.getAdapter()).progressDialog.isShowing());

        // The picker stays open, and both the frame view and the saved state keep no frame. A
        // fresh start is an unpaid user.
        assertTrue(winter.isVisible());
        assertNull(((ImageView) activity.findViewById(com.brisavel.whatscrop.R.id.image_frame)).getDrawable());
        assertNull(new ImageData(activity, activity.findViewById(com.brisavel.whatscrop.R.id.image)).restoreImageData().getFrame());
    }

    @Test
    public void overlayPickBlendsTheOverlayIntoThePhotoFileAtTheChosenOpacity() throws Exception {
        MainActivity activity = start();
        File photo = greyPhoto(activity, "photo.jpg", Bitmap.CompressFormat.JPEG);
        AtomicReference<ActivityResult> result = new AtomicReference<>();
        // The picker reports its outcome through this listener instead of the activity, and the
        // AtomicReference carries it out of the callback.
        overlays(activity, photo).setOnResultListener(result::set);

        tap(picker(activity, 1), 2);                       // folder "Light"
        ImagePickerDialogFragment light = picker(activity, 2);
        light.seekBarOpacity.setProgress(50);              // level 0.5
        tap(light, 2);                                     // 002: a cyan disc
        waitFor(() -> result.get() != null);

        // FILTER_RESULT true signals that the photo file was rewritten.
        assertTrue(result.get().getData().getBooleanExtra("FILTER_RESULT", false));
        Bitmap blended = BitmapFactory.decodeFile(photo.getAbsolutePath());
        int centre = blended.getPixel(32, 32);
        // A linear mix of grey 128 with cyan at level 0.5 gives about red 64 and blue 191, which
        // falls inside these bounds.
        assertTrue(Color.blue(centre) > 170 && Color.red(centre) < 90 && Color.red(centre) > 40);
        // Pixel (1, 1) lies outside the disc and stays grey. A delta of 6 leaves room for JPEG
        // re-encoding.
        assertEquals(128, Color.red(blended.getPixel(1, 1)), 6);
    }

    @Test
    public void overlaysOpenWhenThePhotoNoLongerDecodes() {
        MainActivity activity = start();
        // deleted.jpg is never written, so the photo cannot be decoded. The test only requires the
        // folder to open and a row to bind.
        overlays(activity, new File(activity.getFilesDir(), "deleted.jpg"));
        tap(picker(activity, 1), 2);                       // folder "Light"
        ImagePickerDialogFragment light = picker(activity, 2);
        assertNotNull(row(light.recyclerViewImages, 1));
    }

    @Test
    public void recycledOverlayRowShowsThePreviewOfItsNewItem() throws Exception {
        MainActivity activity = start();
        File photo = greyPhoto(activity, "photo.png", Bitmap.CompressFormat.PNG);
        overlays(activity, photo);
        tap(picker(activity, 1), 2);                       // folder "Light"
        ImagePickerDialogFragment light = picker(activity, 2);
        RecyclerView list = light.recyclerViewImages;
        RecyclerAdapterOverlay adapter = (RecyclerAdapterOverlay) list.getAdapter();
        // The holders are created and bound by hand, outside RecyclerView's layout, so the test
        // controls the exact order of binds.
        RecyclerAdapterOverlay.ListViewHolder first = adapter.onCreateViewHolder(list, adapter.getItemViewType(1));
        RecyclerAdapterOverlay.ListViewHolder second = adapter.onCreateViewHolder(list, adapter.getItemViewType(2));
        ImageView firstPreview = first.itemView.findViewById(R.id.preview);
        ImageView secondPreview = second.itemView.findViewById(R.id.preview);
        adapter.onBindViewHolder(first, 1);
        waitFor(() -> firstPreview.getDrawable() != null);
        adapter.onBindViewHolder(second, 2);
        waitFor(() -> secondPreview.getDrawable() != null);
        int light1 = centre(firstPreview);
        int light2 = centre(secondPreview);
        // The two previews must differ for the later checks to tell 001 from 002.
        assertNotEquals(light1, light2);

        // 001 again under a new id, so that its thumbnail loads afresh while 002's is at hand.
        MediaStoreData item = light.mediaStoreDataList.get(1);
        List<MediaStoreData> data = new ArrayList<>(light.mediaStoreDataList);
        data.set(1, new MediaStoreData(99, item.folder, item.subfolder, false, false, item.name, item.url, item.type,
                item.title, item.subtitle, item.frameX1, item.frameY1, item.frameX2, item.frameY2, item.group, item.vipDate));
        adapter.setData(data);
        // The second row is bound to 001, and rebound to 002 while 001 loads, as scrolling does;
        // the first row, bound to 001 last, shows when 001 has loaded.
        Drawable before = firstPreview.getDrawable();
        adapter.onBindViewHolder(second, 1);
        adapter.onBindViewHolder(second, 2);
        adapter.onBindViewHolder(first, 1);
        waitFor(() -> firstPreview.getDrawable() != before);
        // Idling the main looper runs any delivery still queued. A late 001 result for the second
        // row would land now and fail the last assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(light1, centre(firstPreview));
        assertEquals(light2, centre(secondPreview));
    }

    /** Opens the backgrounds picker, types the text and presses Enter once one suggestion shows. */
    static ImagePickerDialogFragment searchBackgrounds(String text) {
        // Each call starts its own activity and opens the backgrounds picker directly, without the
        // main menu.
        MainActivity activity = start();
        Bundle arguments = new Bundle();
        arguments.putString("type", "backgrounds");
        ImagePickerDialogFragment backgrounds = new ImagePickerDialogFragment();
        backgrounds.setArguments(arguments);
        backgrounds.show(activity.getSupportFragmentManager(), "imagePicker");
        ImagePickerDialogFragment picker = picker(activity, 1);

        picker.editTextSearch.setText(text);
        RecyclerView suggestions = picker.getView().findViewById(R.id.recyclerViewSearch);
        // Setting the text fills the suggestion list. Waiting for exactly one suggestion ensures
        // Enter acts on the single expected keyword.
        waitFor(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getItemCount() == 1);
        // IME_ACTION_DONE is handled as pressing Enter, which replaces mediaStoreDataList with the
        // search results.
        picker.editTextSearch.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return picker;
    }

    @Test
    public void keywordSearchListsTheMatchingItems() {
        // Enter without an exact match searches the first suggestion, "grass (1)", and keeps it.
        ImagePickerDialogFragment picker = searchBackgrounds("GRA");

        assertEquals(2, picker.mediaStoreDataList.size()); // nature/002 and the no_more row
        MediaStoreData found = picker.mediaStoreDataList.get(0);
        // For search results, the expected URL keeps a doubled slash between folder and file name;
        // the failure message prints the actual URL.
        assertTrue(found.url, found.url.endsWith("/backgrounds/nature//002.webp"));
        ImageView image = row(picker.recyclerViewImages, 0).itemView.findViewById(R.id.background);
        waitFor(() -> image.getDrawable() != null);
    }

    @Test
    public void keywordSearchFindsTheItemsOfASubfolder() {
        MainActivity activity = start();
        menu(activity, com.brisavel.whatscrop.R.id.menu_frame_image);
        ImagePickerDialogFragment picker = picker(activity, 1);
        // "summer" names a subfolder of seasons, so the match must carry the subfolder into the
        // URL.
        picker.editTextSearch.setText("summer");
        RecyclerView suggestions = picker.getView().findViewById(R.id.recyclerViewSearch);
        waitFor(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getItemCount() == 1);
        picker.editTextSearch.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals(2, picker.mediaStoreDataList.size()); // seasons/summer/001 and the no_more row
        MediaStoreData found = picker.mediaStoreDataList.get(0);
        assertTrue(found.url, found.url.endsWith("/frames/seasons/summer/001.webp"));
    }

    @Test
    public void enterOnASuggestionWithCapitalsListsItsItems() throws Exception {
        String path = "/gallery-app/v400/gallery/gallery.json";
        // The catalogue is read from the stub server's folder, relative to the working directory,
        // and served again with the keyword capitalised.
        String catalogue = new String(Files.readAllBytes(Paths.get("stubs/localserver" + path)), StandardCharsets.UTF_8);
        LocalServer.replaceForTest(path, catalogue.replace("\"grass\"", "\"Grass\""));
        try {
            ImagePickerDialogFragment picker = searchBackgrounds("grass");   // "grass" matches "Grass"

            assertEquals(2, picker.mediaStoreDataList.size()); // nature/002 and the no_more row
            assertTrue(picker.mediaStoreDataList.get(0).url.endsWith("/backgrounds/nature//002.webp"));
        } finally {
            // Passing null restores the original catalogue even when an assertion fails, so later
            // tests see unchanged data.
            LocalServer.replaceForTest(path, null);
        }
    }
}
