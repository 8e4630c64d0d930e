/*
 * Checks ImagePresetsSpecialEffects.applyFilter on tiny bitmaps, where results can be traced pixel
 * by pixel. Each test first hands ImageFilterRS a started Activity as its RenderScript context.
 */
package com.bumptech.glide.samples.gallery.presets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brisavel.rsfilterslib.ImageFilterRS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePresetsSpecialEffectsTest {

    /** A 2x1 mask over a 4x2 image is stretched to cover it: left half red, right half blue. */
    @Test
    public void opaqueMaskCoversImage() {
        ImageFilterRS.setRenderScriptContext(Robolectric.buildActivity(Activity.class).setup().get());
        Bitmap image = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GRAY);
        Bitmap mask = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        mask.setPixel(0, 0, Color.RED);
        mask.setPixel(1, 0, Color.BLUE);
        // Scaling 2 x 1 up to 4 x 2 doubles each axis. Image pixel (1, 1) maps to mask (0, 0),
        // which is red, and (2, 0) maps to mask (1, 0), which is blue.
        ImagePresetsSpecialEffects.applyFilter(image, mask, 1f, false, false);
        assertEquals(Color.RED, image.getPixel(1, 1));
        assertEquals(Color.BLUE, image.getPixel(2, 0));
    }

    /** A flare is screened on: black leaves the image as it was. */
    @Test
    public void blackFlareLeavesImage() {
        ImageFilterRS.setRenderScriptContext(Robolectric.buildActivity(Activity.class).setup().get());
        Bitmap image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(40, 120, 200));
        Bitmap mask = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.BLACK);
        // Screen gives 1 - (1 - a)(1 - b); with black (b = 0) that is a, so rgb(40, 120, 200)
        // comes back unchanged.
        ImagePresetsSpecialEffects.applyFilter(image, mask, 1f, true, false);
        assertEquals(Color.rgb(40, 120, 200), image.getPixel(0, 0));
    }
}
