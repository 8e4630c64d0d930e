/*
 * Applies the Emboss kernel from _inData to _outData; it takes no parameters and overrides no
 * setup step.
 */
package com.brisavel.instafilters.filter;

import com.brisavel.rsfilterslib.ImageFilterRS;

public class ImageFilterEmboss extends ImageFilterRS {
    private static final String LOGTAG = ImageFilterEmboss.class.getSimpleName();

    public ImageFilterEmboss() {
        filterName = "Emboss";
    }

    @Override
    public void runFilter() {
        _filtersLib.forEach_Emboss(_inData, _outData);
    }
}
