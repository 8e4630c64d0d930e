/*
 * Tints the image with the Sepia kernel, passing depth and intensity to script globals in
 * createFilter.
 */
package com.brisavel.instafilters.filter;

import android.content.res.Resources;

import com.brisavel.rsfilterslib.ImageFilterRS;

@SuppressWarnings("unused")
public class ImageFilterSepia extends ImageFilterRS {

    private static final String LOGTAG      = ImageFilterSepia.class.getSimpleName();

    private final float _depth;
    private final float _intensity;

    public ImageFilterSepia(float depth, float intensity) {
        filterName  = "Sepia";
        // Neither value is clamped or scaled, so the script receives them exactly as given.
        _depth      = depth;
        _intensity  = intensity;
    }

    @Override
    public void createFilter(final Resources res)   {

        _filtersLib.set_depth(_depth);
        _filtersLib.set_intensity(_intensity);
    }

    @Override
    public void runFilter() {
        _filtersLib.forEach_Sepia(_inData, _outData );
    }
}
