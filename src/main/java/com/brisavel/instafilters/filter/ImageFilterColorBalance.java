/*
 * Scales the red, green and blue channels separately through the ColorBalance kernel, turning each
 * clamped percentage into a channel factor in createFilter.
 */
package com.brisavel.instafilters.filter;

import android.content.res.Resources;

import com.brisavel.rsfilterslib.ImageFilterRS;

@SuppressWarnings("unused")
public class ImageFilterColorBalance extends ImageFilterRS {

    private static final String LOGTAG = ImageFilterColorBalance.class.getSimpleName();
    private final int _r;
    private final int _g;
    private final int _b;

    public ImageFilterColorBalance(int r, int g, int b) {
        filterName = "Color correction";

        // Each channel is clamped to -100..100; for example 150 becomes 100.
        _r = Math.min(100, Math.max(-100, r));
        _g = Math.min(100, Math.max(-100, g));
        _b = Math.min(100, Math.max(-100, b));
    }

    @Override
    public void createFilter(final Resources res) {
        // Maps -100..100 to a factor of 0..2 with float division: -100 gives 0, 0 gives 1, 50
        // gives 1.5.
        _filtersLib.set_cb_r(1f + _r / 100f);
        _filtersLib.set_cb_g(1f + _g / 100f);
        _filtersLib.set_cb_b(1f + _b / 100f);
    }

    @Override
    public void runFilter() {
        _filtersLib.forEach_ColorBalance(_inData, _outData);
    }
}
