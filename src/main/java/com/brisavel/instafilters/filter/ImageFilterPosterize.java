/*
 * Posterizes the image with the Posterize kernel, passing the level count through an invoked
 * function.
 */
package com.brisavel.instafilters.filter;

import android.content.res.Resources;

import com.brisavel.rsfilterslib.ImageFilterRS;

@SuppressWarnings("unused")
public class ImageFilterPosterize extends ImageFilterRS {

    private static final String LOGTAG = ImageFilterPosterize.class.getSimpleName();
    private final int _level;

    public ImageFilterPosterize(int level) {
        filterName = "Posterize";
        // Clamped to 2..255: 1 becomes 2, and 300 becomes 255.
        _level     = Math.max(2, Math.min(255, level)) ;
    }

    @Override
    public void createFilter(final Resources res) {

        _filtersLib.invoke_setLevelPosterize(_level);
    }

    @Override
    public void runFilter() {
        _filtersLib.forEach_Posterize(_inData, _outData );
    }
}
