/*
 * Pixelates the image with the Pixelate kernel, turning amount into a block size factor.
 */
package com.brisavel.instafilters.filter;

import android.content.res.Resources;

import com.brisavel.rsfilterslib.ImageFilterRS;

public class ImageFilterPixelate extends ImageFilterRS {

    private static final String LOGTAG = ImageFilterPixelate.class.getSimpleName();

    private final float _amount;

    public ImageFilterPixelate(float amount) {
       filterName  = "Pixelate";
        _amount    = amount;
    }

    @Override
    public void createFilter(final Resources res) {

        final float scale = 0.005f;
        // s = 0.005^(1 - amount): amount 0 gives 0.005, 0.5 gives about 0.071, and 1 gives 1.
        // amount is not clamped, so 2 gives 200.
        final float s = (float) Math.pow(scale, (1.f - _amount));

        _filtersLib.set_pixelate_block(s);
    }

    @Override
    public void runFilter() {
        _filtersLib.forEach_Pixelate(_inData, _outData );
    }
}
