/*
 * Mirrors the image with the Flip kernel, passing the chosen axis to the script as an int.
 */
package com.brisavel.instafilters.filter;

import android.content.res.Resources;

import com.brisavel.rsfilterslib.ImageFilterRS;

@SuppressWarnings("unused")
public class ImageFilterFlip extends ImageFilterRS {

    private static final String LOGTAG = ImageFilterFlip.class.getSimpleName();
    private int _direction = 0;

    public ImageFilterFlip(Direction direction) {
        filterName = "Flip";
        // HORIZONTAL maps to 0, and every other value, VERTICAL and also null, maps to 1.
        _direction = (direction == Direction.HORIZONTAL) ? 0 : 1 ;
    }

    @Override
    public void createFilter(final Resources res) {
        _filtersLib.set_direction(_direction);
    }

    @Override
    public void runFilter() {
        _filtersLib.forEach_Flip(_inData, _outData);
    }

    public enum Direction {
        HORIZONTAL,
        VERTICAL
    }
}
