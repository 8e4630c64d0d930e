/*
 * Runs single image filters on tiny bitmaps built pixel by pixel and checks the exact pixels that
 * come back. setUp hands ImageFilterRS a fresh activity as its RenderScript context before every
 * test. image writes the given colours row by row into a w×h ARGB_8888 bitmap. pixels reads them
 * back in that same order, so expected arrays are written in that order too.
 */
package com.brisavel.instafilters.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brisavel.rsfilterslib.ImageFilterRS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {

    @Before
    public void setUp() {
        // A new activity is built for each test, so no test relies on a context left behind by
        // another.
        ImageFilterRS.setRenderScriptContext(Robolectric.buildActivity(Activity.class).setup().get());
    }

    static Bitmap image(int w, int h, int... colors) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The stride is w and the colours are taken row by row, so the varargs array must hold
        // exactly w*h values.
        b.setPixels(colors, 0, w, 0, 0, w, h);
        return b;
    }

    static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    @Test
    public void thresholdSplitsDarkAndLight() {
        // 0x30 is well below half of 255 and 0xd0 well above, so at 0.5 the left pixel turns black
        // and the right one white.
        Bitmap b = new ImageFilterThreshold(0.5f).apply(image(2, 1, 0xff303030, 0xffd0d0d0));
        assertArrayEquals(new int[] {Color.BLACK, Color.WHITE}, pixels(b));
    }

    @Test
    public void flipMirrorsEachWay() {
        int r = Color.RED, g = Color.GREEN, b = Color.BLUE, w = Color.WHITE;
        Bitmap h = new ImageFilterFlip(ImageFilterFlip.Direction.HORIZONTAL).apply(image(2, 2, r, g, b, w));
        // The 2x2 input reads r g on the top row and b w below it. A horizontal flip swaps within
        // each row, giving g r w b, and a vertical flip swaps the rows, giving b w r g.
        assertArrayEquals(new int[] {g, r, w, b}, pixels(h));
        Bitmap v = new ImageFilterFlip(ImageFilterFlip.Direction.VERTICAL).apply(image(2, 2, r, g, b, w));
        assertArrayEquals(new int[] {b, w, r, g}, pixels(v));
    }

    @Test
    public void stackBlurSpreadsBrightPixelEvenlyWithinRadius() {
        int[] px = new int[9 * 9];
        java.util.Arrays.fill(px, Color.BLACK);
        // Index 4*9+4 is pixel (4,4), the centre of the 9x9 black field.
        px[4 * 9 + 4] = Color.WHITE;
        Bitmap b = new ImageFilterStackBlur(2).apply(image(9, 9, px));
        int centre = Color.red(b.getPixel(4, 4));
        assertTrue(centre > 0 && centre < 255);
        assertTrue(Color.red(b.getPixel(5, 4)) > 0 && Color.red(b.getPixel(5, 4)) < centre);
        assertEquals(Color.red(b.getPixel(3, 4)), Color.red(b.getPixel(5, 4)));
        assertEquals(Color.red(b.getPixel(4, 3)), Color.red(b.getPixel(4, 5)));
        // With radius 2, pixels three steps from the centre, such as (7,4) and (4,1), must stay
        // fully black.
        assertEquals(0, Color.red(b.getPixel(7, 4)));
        assertEquals(0, Color.red(b.getPixel(4, 1)));
    }

    /** A second image through the same filter gets both radii again. */
    @Test
    public void edgeDoGKeepsItsRadiiForTheNextImage() {
        int[] px = new int[9 * 9];
        java.util.Arrays.fill(px, Color.BLACK);
        px[4 * 9 + 4] = Color.WHITE;
        ImageFilterEdgeDoG filter = new ImageFilterEdgeDoG(1, 3, false, true);
        int[] first = pixels(filter.apply(image(9, 9, px)));
        // The same filter instance is run twice on identical input, so both outputs must be byte
        // for byte equal.
        assertArrayEquals(first, pixels(filter.apply(image(9, 9, px))));
    }
}
