/*
 * Tests the remove-background screen that MainActivity opens as a fragment tagged
 * "removeBackground". On-device segmentation through ML Kit produces a mask, erase strokes and
 * undo edit it, and Done writes it to a webp file that the main canvas applies, also after a
 * restart. The photo is a red square on white, so the figure and background regions are known; in
 * the masks checked, alpha 255 marks background to cut and 0 marks the figure that is kept.
 * MainEditorTest's helpers start the activity, pick the photo and render views, while
 * MaskImageView's pinch handling and the remote removal's failure path are tested on their own.
 */
package com.brisavel.whatscrop;

import static com.brisavel.whatscrop.MainActivityStartTest.start;
import static com.brisavel.whatscrop.MainActivityStartTest.waitFor;
import static com.brisavel.whatscrop.MainEditorTest.canvas;
import static com.brisavel.whatscrop.MainEditorTest.menu;
import static com.brisavel.whatscrop.MainEditorTest.pickPhoto;
import static com.brisavel.whatscrop.MainEditorTest.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.brisavel.elevationimageview.MaskImageView;
import com.brisavel.imageediting.ImageEditing;
import com.brisavel.imageediting.RemoveBackground;
import com.brisavel.removebackground.R.id;
import com.evlalor.StickerView;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class RemoveBackgroundTest {

    /**
     * The figure's colour, which has to survive cutting unchanged wherever the mask is 0.
     */
    private static final int RED = 0xFFE02020;

    /**
     * On a device ML Kit's provider in the manifest starts it with the app; Robolectric starts
     * providers only when first asked for, and ML Kit's context outlives each test's app.
     */
    @Before
    public void startMlKit() {
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
    }

    /** A red figure, 40 px square, in the middle of a white 100 x 100 photo. */
    private static Uri figurePhoto() throws IOException {
        // Pixels 30 to 69 on both axes are red, a 40 x 40 square centred at (50, 50) with a white
        // border 30 px wide.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 30; y < 70; y++) {
            for (int x = 30; x < 70; x++) {
                bitmap.setPixel(x, y, RED);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "figure.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Opens the remove-background screen from the menu and waits until its progress dialog is gone. */
    private static View open(MainActivity activity) {
        menu(activity, R.id.menu_remove_background);
        // The progress dialog is an AlertDialog shown while segmentation runs; once it has been
        // dismissed, the fragment's view holds the result.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !ShadowDialog.getLatestDialog().isShowing());
        return activity.getSupportFragmentManager().findFragmentByTag("removeBackground").getView();
    }

    private static View openOnFigure(MainActivity activity) throws IOException {
        // Waits for the canvas to be laid out before the menu is used.
        canvas(activity);
        pickPhoto(activity, figurePhoto());
        return open(activity);
    }

    private static int alpha(Bitmap bitmap, int x, int y) {
        return Color.alpha(bitmap.getPixel(x, y));
    }

    @Test
    public void segmentationMasksTheBackgroundAndNotTheFigure() throws IOException {
        StickerView preview = openOnFigure(start()).findViewById(id.preview);
        Bitmap mask = preview.getImageMask();
        // The mask has the photo's own size, so mask pixels line up with photo pixels.
        assertEquals(100, mask.getWidth());
        assertEquals(255, alpha(mask, 5, 5));
        // (5, 5) and (95, 50) lie in the white border and must be cut; (31, 68) lies just inside
        // the red square's corner and must be kept.
        assertEquals(255, alpha(mask, 95, 50));
        assertEquals(0, alpha(mask, 50, 50));
        assertEquals(0, alpha(mask, 31, 68));
    }

    @Test
    public void eraseStrokeAddsToTheMaskAndUndoTakesItBack() throws IOException {
        View screen = openOnFigure(start());
        StickerView preview = screen.findViewById(id.preview);
        // A stroke is mapped to the photo with the matrix of the last drawing.
        render(preview);
        // The photo's centre pixel mapped to view coordinates, so the stroke crosses the figure's
        // middle.
        float[] middle = {50, 50};
        preview.getImageMatrix().mapPoints(middle);
        long now = SystemClock.uptimeMillis();
        // A 20 px horizontal stroke through the centre, from 10 px left of it to 10 px right.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle[0] - 10, middle[1], 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, middle[0] + 10, middle[1], 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, middle[0] + 10, middle[1], 0));
        // The mask is read only after another draw, in the order a screen would follow.
        render(preview);
        // The erased centre of the figure is now marked for cutting.
        assertEquals(255, alpha(preview.getImageMask(), 50, 50));

        screen.findViewById(id.button_undo).performClick();
        render(preview);
        // Undo returns the centre to its unmasked state from segmentation.
        assertEquals(0, alpha(preview.getImageMask(), 50, 50));
    }

    /**
     * Builds a multi-pointer event from x, y pairs, so an odd trailing value is ignored. Pointer
     * ids equal their index, and the arguments after the coordinates are metaState, buttonState,
     * xPrecision 1, yPrecision 1, deviceId, edgeFlags, source and flags.
     */
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void eraseStrokeAfterAPinchInMoveModeIsKept() {
        // A MaskImageView built on its own: a red 100 x 100 photo, an empty mask, empty button
        // bars and a stroke width of 2.
        MaskImageView view = new MaskImageView(RuntimeEnvironment.getApplication());
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(RED);
        view.setImageBitmap(photo);
        view.setImageMask(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.setButtons(new LinearLayout(RuntimeEnvironment.getApplication()), new LinearLayout(RuntimeEnvironment.getApplication()));
        view.setStrokeWidth(2);
        view.layout(0, 0, 100, 100);

        // A pinch in the starting mode: the second pointer, at index 1, goes down and up, with the
        // index encoded through ACTION_POINTER_INDEX_SHIFT.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 30, 30));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 30, 70, 70));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 30, 70, 70));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 30, 30));

        // Then an erase stroke from (20, 50) to (80, 50) along the middle row.
        view.setCurrentAction(MaskImageView.DrawViewAction.MANUAL_ERASE);
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 50));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 50));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 80, 50));
        render(view);
        // (70, 50) lies on the stroke and is erased, while (50, 20) lies off it and stays
        // untouched, so the earlier pinch did not swallow the stroke.
        assertEquals(255, alpha(view.getImageMask(), 70, 50));
        assertEquals(0, alpha(view.getImageMask(), 50, 20));
    }

    @Test
    public void remoteRemovalWithoutAnAppCheckTokenReportsAFailure() throws IOException {
        MainActivity activity = start();
        // A one-element array so that the anonymous listener can hand the status code back to the
        // test thread.
        int[] failure = {0};
        // Calls the remote removal directly; with no App Check token available in the test, it
        // must report a failure rather than succeed or hang.
        RemoveBackground.imageEditing(false, activity.frameworkAppsPurchase, activity.analytics, new ImageEditing.OnRequestImageEditingListener() {
            @Override
            public void onSuccess(JSONObject dataObject) {
            }

            @Override
            public void onFailure(int statusCode) {
                failure[0] = statusCode;
            }
        }, new File(figurePhoto().getPath()), new RemoveBackground.Params());
        // Waits for the failure code -1 reported through onFailure.
        waitFor(() -> failure[0] == -1);
    }

    @Test
    public void doneSavesTheMaskAndTheCanvasShowsThePhotoCutAlsoAfterRestart() throws IOException {
        MainActivity activity = start();
        StickerView canvas = canvas(activity);
        openOnFigure(activity).findViewById(id.done_button).performClick();
        // Done closes the screen; the fragment is removed only after the result has been handed
        // back.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("removeBackground") == null);

        // The saved mask keeps segmentation's values: the border is cut and the centre is kept.
        Bitmap mask = BitmapFactory.decodeFile(new File(activity.getExternalFilesDir(null), "remove-background-1.webp").getPath());
        assertEquals(255, alpha(mask, 5, 5));
        assertEquals(0, alpha(mask, 50, 50));
        // The canvas now shows the photo with the mask applied, transparent in the border and
        // unchanged red in the middle.
        Bitmap shown = ((BitmapDrawable) canvas.getDrawable()).getBitmap();
        assertEquals(0, alpha(shown, 5, 5));
        assertEquals(RED, shown.getPixel(50, 50));
        assertEquals(RED, render(canvas).getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2));

        activity.finish();
        // After a restart, the mask file is applied again to the reloaded photo.
        StickerView restored = canvas(start());
        waitFor(() -> restored.getDrawable() != null);
        shown = ((BitmapDrawable) restored.getDrawable()).getBitmap();
        assertEquals(0, alpha(shown, 5, 5));
        assertEquals(RED, shown.getPixel(50, 50));
    }

    @Test
    public void unreadablePhotoLeavesTheScreenEmptyAndBackCutsNothing() throws IOException {
        MainActivity activity = start();
        StickerView canvas = canvas(activity);
        Uri photo = figurePhoto();
        pickPhoto(activity, photo);
        // Deletes the photo before opening, so the screen has no image to read or segment.
        assertTrue(new File(photo.getPath()).delete());
        View screen = open(activity);
        StickerView preview = screen.findViewById(id.preview);
        assertNull(preview.getDrawable());
        assertNull(preview.getImageMask());

        ViewGroup toolbar = screen.findViewById(id.toolbar);
        // Clicks every image button in the screen's toolbar, back included, and none of them may
        // write a mask.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("removeBackground") == null);
        // No mask file was written, and the canvas photo keeps its opaque border.
        assertFalse(new File(activity.getExternalFilesDir(null), "remove-background-1.webp").exists());
        assertEquals(255, alpha(((BitmapDrawable) canvas.getDrawable()).getBitmap(), 5, 5));
    }
}
