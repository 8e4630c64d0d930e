/*
 * Brightens or darkens the image with the Exposure kernel, using one brightness value that the
 * script receives through an invoked function.
 */
package com.brisavel.instafilters.filter;

import android.content.res.Resources;

import com.brisavel.rsfilterslib.ImageFilterRS;

@SuppressWarnings("unused")
public class ImageFilterExposure extends ImageFilterRS {
    private static final String LOGTAG = ImageFilterExposure.class.getSimpleName();
    private final float _bright;

    public ImageFilterExposure(float bright) {
        filterName = "Exposure";
        // Clamped to 0..255: 300 becomes 255, and -5 becomes 0.
        _bright = Math.max(0f, Math.min(255f, bright)) ;
    }

    @Override
    public void createFilter(final Resources res) {
        _filtersLib.invoke_setExposureBright(_bright);
    }

    @Override
    public void runFilter() {
        _filtersLib.forEach_Exposure(_inData, _outData);
    }
}
