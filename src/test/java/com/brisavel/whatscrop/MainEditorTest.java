/*
 * Drives MainActivity under Robolectric through its toolbar menu, the way a user would: start it,
 * wait for the StickerView canvas to be laid out, then pick or capture a photo and edit, save and
 * share it. The static helpers are also used by other test classes: canvas waits for layout, menu
 * fires an item and drains the main looper, pickPhoto answers the document picker, and render
 * draws a view into a bitmap. Each test checks only what can be observed: rendered pixels, the
 * image matrix, SharedPreferences entries, toasts, dialogs and started intents. Each action is
 * followed by idling the main looper, because posted work must run before the next assertion can
 * see its effect.
 */
package com.brisavel.whatscrop;

import static com.brisavel.whatscrop.MainActivityStartTest.start;
import static com.brisavel.whatscrop.MainActivityStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;

import com.brisavel.elevationimageview.R.id;
import com.brisavel.frameworkappsutils.BitmapUtils;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.evlalor.EditTextDialog;
import com.evlalor.StickerView;
import com.evlalor.StyleEditText;
import com.evlalor.TextDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Each test starts a fresh activity through MainActivityStartTest.start, so no canvas or dialog
 * state carries over from another test.
 */
@RunWith(RobolectricTestRunner.class)
public class MainEditorTest {

    /**
     * The opaque colour painted over every test photo, so a pixel equal to it shows that the photo
     * was drawn at that point.
     */
    private static final int BLUE = 0xFF2060E0;

    /**
     * Blocks until the canvas view exists and has a non-zero width. Before layout, render would
     * fail on a zero-sized bitmap, and centre points derived from getWidth would all be 0.
     */
    static StickerView canvas(MainActivity activity) {
        waitFor(() -> activity.findViewById(R.id.image) != null && activity.findViewById(R.id.image).getWidth() > 0);
        return activity.findViewById(R.id.image);
    }

    /** Chooses an item of the toolbar's menu. */
    static void menu(MainActivity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The menu is inflated after start, so the test waits for the item; otherwise
        // performIdentifierAction finds nothing and returns false.
        waitFor(() -> toolbar.getMenu().findItem(itemId) != null);
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        // Runs the work the menu action posted, so its effects are in place before the caller
        // asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a solid BLUE PNG of the given size to the app cache and returns its file Uri. Every
     * call overwrites the same photo.png.
     */
    private static Uri photoFile(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Checks that the photo menu launched an open-document picker for images, then returns the
     * given Uri as if the user had chosen it. The activity's result handling loads the photo, and
     * the idle lets that finish.
     */
    static void pickPhoto(MainActivity activity, Uri photo) {
        menu(activity, R.id.menu_select_photo);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws the view into a bitmap of its current size, so the view must already be laid out;
     * canvas() ensures this for the editor.
     */
    static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Copies the canvas's image matrix into the row-major 3x3 array that Matrix constants such as
     * MSCALE_X, MSKEW_Y and MTRANS_X index.
     */
    private static float[] values(StickerView canvas) {
        float[] values = new float[9];
        canvas.getImageMatrix().getValues(values);
        return values;
    }

    /** Types into the open text editor and presses Save, after the editor has drawn once as on a screen. */
    private static void typeAndSave(String text) {
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor instanceof EditTextDialog);
        StyleEditText editText = editor.findViewById(id.edit_text);
        editText.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
        // Drawing the field once, as a screen would, comes before Save. Math.max(1, ...) keeps the
        // bitmap at least 1 x 1, because the field can still be zero-sized here and createBitmap
        // rejects a zero side.
        editText.draw(new Canvas(Bitmap.createBitmap(Math.max(1, editText.getWidth()), Math.max(1, editText.getHeight()), Bitmap.Config.ARGB_8888)));
        editor.findViewById(id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a down and an up at the same point 50 ms apart, then advances the looper clock by 500
     * ms so that tap handling posted with a delay, such as the sticker popup, gets to run.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Opens the preferences file named by the activity itself, which is where the tests read back
     * the persisted canvas state.
     */
    private static SharedPreferences prefs(MainActivity activity) {
        return activity.getSharedPreferences(activity.getAppNamePrefs(), 0);
    }

    @Test
    public void pickedPhotoShowsOnCanvasAndFitRotateCenterChangeItsMatrix() throws IOException {
        MainActivity activity = start();
        StickerView canvas = canvas(activity);
        pickPhoto(activity, photoFile(200, 100));
        // The canvas is square, so size serves as both its width and its height.
        int size = canvas.getWidth();
        assertEquals(size, canvas.getHeight());
        Bitmap shown = render(canvas);
        assertEquals(BLUE, shown.getPixel(size / 2, size / 2));
        // Fitted into the circle, the wide photo leaves the top of the canvas free.
        assertEquals(0, Color.alpha(shown.getPixel(size / 2, 2)));

        // Matrix under the default circle fit, kept to compare against the square fit.
        float[] circle = values(canvas);
        menu(activity, R.id.menu_square_fit);
        // Square fit scales the 200 px-wide photo so its width spans the canvas; on a 600 px
        // canvas the scale is 600 / 200 = 3. The circle fit must keep the wide photo inside the
        // inscribed circle, so its scale is smaller.
        assertEquals(size / 200f, values(canvas)[Matrix.MSCALE_X], 0.001f);
        assertTrue(values(canvas)[Matrix.MSCALE_X] > circle[Matrix.MSCALE_X]);

        // A quarter turn moves the scale off the diagonal. With cos 90° = 0 and sin 90° = 1,
        // MSCALE_X becomes about 0 and MSKEW_Y takes the whole scale.
        menu(activity, R.id.menu_rotate_right);
        assertEquals(size / 200f, values(canvas)[Matrix.MSKEW_Y], 0.001f);
        assertEquals(0f, values(canvas)[Matrix.MSCALE_X], 0.01f);

        // A drag moves the photo off centre; centring brings its middle back to the canvas's.
        long now = SystemClock.uptimeMillis();
        // Drags by (+40, +30) in canvas pixels, from (100, 100) to (140, 130).
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 140, 130, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 140, 130, 0));
        // (100, 50) is the centre of the 200 x 100 photo in its own pixels; mapping it through the
        // matrix gives its position on the canvas.
        float[] middle = {100, 50};
        canvas.getImageMatrix().mapPoints(middle);
        // The photo moves one for one with the finger, so its centre shifts by the drag's 40 px in
        // x.
        assertEquals(size / 2f + 40, middle[0], 0.5f);
        menu(activity, R.id.menu_align_center);
        middle = new float[] {100, 50};
        canvas.getImageMatrix().mapPoints(middle);
        assertEquals(size / 2f, middle[0], 0.5f);
        assertEquals(size / 2f, middle[1], 0.5f);
        // Each change is saved for the next start.
        assertEquals(values(canvas)[Matrix.MTRANS_X], prefs(activity).getFloat("image" + Matrix.MTRANS_X, -1), 0.01f);
    }

    @Test
    public void textStickerIsAddedEditedFromItsPopupAndSurvivesRestart() throws IOException {
        MainActivity activity = start();
        StickerView canvas = canvas(activity);
        pickPhoto(activity, photoFile(200, 100));
        // Turns the border on so that the restarted activity can be checked for it too.
        menu(activity, R.id.menu_border);
        int middle = canvas.getWidth() / 2;
        // Reference frame with the photo only, used to detect the text drawn over the middle.
        Bitmap photoOnly = render(canvas);

        menu(activity, R.id.menu_text);
        typeAndSave("Hello");
        assertNotEquals(photoOnly.getPixel(middle, middle), render(canvas).getPixel(middle, middle));
        // The sticker count in preferences is already 1 straight after Save, so the sticker is
        // persisted without any further step.
        assertEquals(1, prefs(activity).getInt(StickerView.STICKER_COUNT_KEY, 0));

        // Tapping the centre, where the new text sticker sits, selects it and shows its popup of
        // actions.
        tap(canvas, middle, middle);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id.button_edit_text).performClick();
        typeAndSave("World");
        // The edit replaces the text of sticker 0, which is stored as JSON under an indexed
        // preference key.
        assertTrue(prefs(activity).getString("sticker_text_data_0", "").contains("\"text\":\"World\""));

        Bitmap composed = render(canvas);
        float[] matrix = values(canvas);
        // Finishing the activity before starting a new one leaves only the persisted state to
        // rebuild the canvas from.
        activity.finish();

        MainActivity restarted = start();
        StickerView restored = canvas(restarted);
        // The photo loads asynchronously after start, so the test waits for the drawable and idles
        // before it compares the matrix and pixels.
        waitFor(() -> restored.getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(restored.isBorder);
        for (int i = 0; i < 9; i++) {
            assertEquals(matrix[i], values(restored)[i], 0.01f);
        }
        // A pixel-identical frame shows that the photo, matrix, border and edited sticker were all
        // restored.
        assertTrue(composed.sameAs(render(restored)));
    }

    @Test
    public void savingWritesSquareJpegToAlbumAndWhatsAppSharesIt() throws IOException {
        MainActivity activity = start();
        StickerView canvas = canvas(activity);
        // A larger photo, so that the saved square can reach ProcessImageTask.pixelSizeMin.
        pickPhoto(activity, photoFile(800, 400));

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Sets the id sequence so that the activity's MediaStore insert produces the Uri built on
        // the next line, ending in /1.
        resolver.setNextDatabaseIdForInserts(0);
        Uri saved = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        // The test runs on the main looper's thread, so this thread is the UI thread that the
        // writes are checked against.
        Thread ui = Thread.currentThread();
        boolean[] writtenOnUiThread = {false};
        // Buffers the saved JPEG and records whether any chunk of it was written from the UI
        // thread.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                writtenOnUiThread[0] |= Thread.currentThread() == ui;
                super.write(b, off, len);
            }
        };
        // Writes to the inserted Uri go into the buffer, and reads of that Uri replay the buffer,
        // so the share dialog can load the image that was just saved.
        resolver.registerOutputStream(saved, jpeg);
        resolver.registerInputStreamSupplier(saved, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        // Installs a package with the share target's name so that its share button has an app to
        // address.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);

        menu(activity, R.id.menu_save_profile);
        // Saving finishes off the UI thread; the share dialog appears only once the file has been
        // written.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog);
        // The insert files the image under Pictures in a folder named after the app.
        assertEquals("Pictures/" + activity.getString(R.string.app_name),
                resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // Only the views are drawn on the UI thread; the JPEG is compressed and written off it.
        assertFalse(writtenOnUiThread[0]);
        // Decodes what was actually written, to check its shape and its pixels.
        Bitmap image = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        int edge = image.getWidth();
        assertEquals(edge, image.getHeight());
        assertTrue(edge >= ProcessImageTask.pixelSizeMin);
        // The photo in the middle, on the white background where the circle fit leaves room.
        assertEquals(Color.blue(BLUE), Color.blue(image.getPixel(edge / 2, edge / 2)), 8);
        assertEquals(Color.red(BLUE), Color.red(image.getPixel(edge / 2, edge / 2)), 8);
        // A pixel 10 px from the top edge is near white (channels above 245), which shows that a
        // white background fills the area the circle fit leaves free.
        assertTrue(Color.red(image.getPixel(edge / 2, 10)) > 245 && Color.blue(image.getPixel(edge / 2, 10)) > 245);

        // The latest dialog is the share dialog that was waited for above, and its preview already
        // shows the image.
        Dialog share = ShadowDialog.getLatestDialog();
        assertNotNull(((SubsamplingScaleImageView) share.findViewById(R.id.share_image)).getDrawable());
        // The share button sends the saved Uri as EXTRA_STREAM, addressed only to the installed
        // package.
        share.findViewById(R.id.btn_whatsapp).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.whatsapp", intent.getPackage());
        assertEquals(saved, intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void drawableStickerShowsOnCanvas() {
        MainActivity activity = start();
        StickerView canvas = canvas(activity);
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // A plain drawable is added directly, without the text editor, and lands over the centre
        // of an empty canvas.
        canvas.addSticker(new BitmapDrawable(activity.getResources(), red));
        int middle = canvas.getWidth() / 2;
        assertEquals(Color.RED, render(canvas).getPixel(middle, middle));
    }

    @Test
    public void vipFontIsNotAppliedForUnpaidUser() {
        MainActivity activity = start();
        canvas(activity);
        menu(activity, R.id.menu_text);
        Dialog editor = ShadowDialog.getLatestDialog();
        StyleEditText editText = editor.findViewById(id.edit_text);
        int vip = 0;
        int free = 0;
        // Scans down from the last font to index 1, so vip and free end as the lowest-indexed VIP
        // and free fonts above 0. Index 0 is excluded because it is the typeface expected to
        // remain after the paywall is closed.
        for (int i = TextDrawable.Fonts.size() - 1; i > 0; i--) {
            if (TextDrawable.Fonts.get(i).isVIP) {
                vip = i;
            } else {
                free = i;
            }
        }

        // The VIP font is tried first, then the free one, each through a fresh font picker dialog.
        for (int font : new int[] {vip, free}) {
            editor.findViewById(id.button_font).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Takes the row from the list's adapter; its VIP badge must be visible only for the
            // paid font.
            View row = list.getAdapter().getView(font, null, list);
            assertEquals(font == vip ? View.VISIBLE : View.GONE, row.findViewById(id.font_vip).getVisibility());
            row.findViewById(id.font_text).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Choosing a VIP font opens a paywall instead of applying the font.
            if (font == vip) {
                // The paywall; closed, it leaves the font as it was.
                ShadowDialog.getLatestDialog().findViewById(com.brisavel.frameworkappsads.R.id.subscription_cancel).performClick();
            }
            // After the paywall, the typeface is still font 0; the free font is applied straight
            // away.
            assertEquals(font == vip ? TextDrawable.Fonts.get(0).typeface : TextDrawable.Fonts.get(free).typeface,
                    editText.getTypeface());
        }
    }

    @Test
    public void cameraPhotoArrivesThroughFileProviderAndShows() throws IOException {
        MainActivity activity = start();
        StickerView canvas = canvas(activity);
        // The camera menu asks for an image capture, with an output Uri that the camera app is to
        // write into.
        menu(activity, R.id.menu_take_photo);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri comes from the app's FileProvider authority rather than a file Uri.
        assertEquals("com.brisavel.whatscrop.provider", output.getAuthority());
        // The camera app writes the file behind that Uri.
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(BLUE);
        // The activity records the path of the file behind the Uri under "take", and the Uri's
        // path must end with that file's name.
        File file = new File(prefs(activity).getString("take", null));
        assertTrue(output.getPath().endsWith(file.getName()));
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // A null data intent, as camera apps return when they have written to EXTRA_OUTPUT; the
        // activity must read the file itself.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The loaded drawable has the 300 px width of the photo written above.
        assertEquals(300, canvas.getDrawable().getIntrinsicWidth());
    }

    /** With the blurred background on: a file that is no image is not taken, and a saved photo that has gone leaves the rest. */
    @Test
    public void unreadablePhotoIsNotTakenAndStartGoesOnWithoutIt() throws IOException {
        MainActivity activity = start();
        StickerView canvas = canvas(activity);
        Uri photo = photoFile(200, 100);
        pickPhoto(activity, photo);
        // Turns the blurred background on, so that the setting can be checked after the restart.
        menu(activity, R.id.menu_background_blurred);
        File text = new File(activity.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "no image".getBytes());
        // A text file passes through the picker like a photo but cannot be decoded.
        pickPhoto(activity, Uri.fromFile(text));
        assertEquals(activity.getString(R.string.failed_to_load_the_image), ShadowToast.getTextOfLatestToast());
        // The failed pick keeps the stored image data pointing at the earlier photo.
        assertEquals(photo.toString(), canvas.imageData.restoreImageData().getPath());

        // Deleting the photo that was saved, then restarting, makes the restore fail to load it.
        new File(photo.getPath()).delete();
        activity.finish();
        StickerView restarted = canvas(start());
        // The start goes on with no drawable, but the blurred-background setting is still read
        // back.
        assertNull(restarted.getDrawable());
        assertTrue(restarted.imageData.restoreBackgroundBlurred());
    }

    /** The shrink that the blurred background uses keeps both sides inside limits of any shape. */
    @Test
    public void shrinkFitsBothLimits() {
        // 100 x 100 into limits of 50 wide and 80 high: the tighter ratio, 50 / 100 = 0.5, is
        // applied to both sides, giving 50 x 50 rather than 50 x 80.
        Bitmap fitted = BitmapUtils.resizeBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 50, 80);
        assertEquals(50, fitted.getWidth());
        assertEquals(50, fitted.getHeight());
    }

    @Test
    public void withoutPhotoFitAndSaveOnlyAskForOne() {
        MainActivity activity = start();
        canvas(activity);
        // Square fit with no photo must not fail; Save then only shows the no-photo toast.
        menu(activity, R.id.menu_square_fit);
        menu(activity, R.id.menu_save_profile);
        assertEquals(activity.getString(R.string.noPhotoSelected), ShadowToast.getTextOfLatestToast());
        // Lets a second pass so that a share dialog shown late would still be caught.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }

    @Test
    public void clearAllRemovesTextsOnlyWhenConfirmed() {
        MainActivity activity = start();
        canvas(activity);
        menu(activity, R.id.menu_text);
        typeAndSave("Hello");
        // Cancels first, which must keep the one sticker, then confirms, which must bring the
        // count to 0; the default of -1 shows that the key is really written.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            menu(activity, R.id.menu_clear_all);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE ? 1 : 0, prefs(activity).getInt(StickerView.STICKER_COUNT_KEY, -1));
        }
    }
}
