/*
 * Runs the static preset filters on small uniform or two-pixel bitmaps and checks the channel
 * values that come back. Each test first gives ImageFilterRS a RenderScript context from a freshly
 * built activity. solid fills a 2x2 bitmap with one colour, so any pixel can stand for the whole
 * result.
 */
package com.brisavel.instafilters.presets;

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
public class ImagePresetsTest {

    @Before
    public void setUp() {
        // This runs before every test, so each preset call has a context.
        ImageFilterRS.setRenderScriptContext(Robolectric.buildActivity(Activity.class).setup().get());
    }

    static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void sepiaWarmsGrey() {
        int p = ImagePresetsSepia.applyFilter(solid(0xff808080)).getPixel(1, 1);
        // Sepia on mid grey must come out with red above green and green above blue.
        assertTrue(Color.red(p) > Color.green(p) && Color.green(p) > Color.blue(p));
    }

    /** The colour matrix is column-major: greyscale weighs each input channel, red by .3086. */
    @Test
    public void greyScaleWeighsRedIntoEveryChannel() {
        int p = ImagePresetsGreyScale.applyFilter(solid(Color.RED)).getPixel(0, 0);
        // 255 * 0.3086 ≈ 78.7, so the red of pure red in the output must be 79, within 2.
        assertEquals(79, Color.red(p), 2);
        assertEquals(Color.red(p), Color.green(p));
        assertEquals(Color.red(p), Color.blue(p));
    }

    /** Levels with the white point below the black point inverts. */
    @Test
    public void invertMirrorsEachChannel() {
        int p = ImagePresetsInvert.applyFilter(solid(Color.rgb(10, 100, 200))).getPixel(0, 0);
        // Each channel becomes 255 minus itself: 10→245, 100→155, 200→55.
        assertEquals(Color.rgb(245, 155, 55), p);
    }

    /** Contrast set before the colour matrix is prepared still applies. */
    @Test
    public void basicContrastSpreadsGreysApart() {
        Bitmap b = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        b.setPixel(0, 0, Color.rgb(100, 100, 100));
        b.setPixel(1, 0, Color.rgb(160, 160, 160));
        // The return value is ignored and b is read afterwards, so this overload must change the
        // given bitmap in place.
        ImagePresetsBasic.applyFilter(b, 50, 0, 0);
        // The two greys must move away from each other: 100 darker and 160 lighter.
        assertTrue(Color.red(b.getPixel(0, 0)) < 100 && Color.red(b.getPixel(1, 0)) > 160);
    }
}
