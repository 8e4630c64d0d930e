/*
 * Sharpens through the 3x3 convolution kernel with a fixed sharpening mask, passing a fade
 * strength alongside it.
 */
package com.brisavel.instafilters.filter;

import android.content.res.Resources;

import com.brisavel.rsfilterslib.ImageFilterRS;

@SuppressWarnings("unused")
public class ImageFilterSharpen extends ImageFilterRS {

    private static final String LOGTAG = ImageFilterSharpen.class.getSimpleName();
    private final float _fade;

    public ImageFilterSharpen(float fade) {

        filterName = "Sharpen";
        // fade is clamped to 0..100 and scaled to 0..1: 50 becomes 0.5.
        _fade      = Math.min(100f, Math.max(0f, fade)) / 100f ;
    }

    @Override
    public void createFilter(final Resources res) {

        final float[] coeffs = new float[9];

        // The center weight is 5, the four edge neighbours are -1 and the corners are 0; the
        // weights sum to 1, so flat regions keep their value.
        coeffs[0] = 0f;
        coeffs[1] = -1f;
        coeffs[2] = 0f;
        coeffs[3] = -1f;
        coeffs[4] = 5f;
        coeffs[5] = -1f;
        coeffs[6] = 0f;
        coeffs[7] = -1f;
        coeffs[8] = 0f;

        _filtersLib.set_gCoeffs(coeffs);
        _filtersLib.set_gAlpha(_fade);
    }

    @Override
    public void runFilter() {
        _filtersLib.forEach_Convolve3x3(_inData, _outData);
    }
}
