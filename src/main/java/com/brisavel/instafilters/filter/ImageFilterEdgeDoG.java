/*
 * Detects edges as a difference of two blurs. Stack-blur passes run with _radius, _inData is
 * copied into _outData, and the passes run again with _radius2. The DoGEdge kernel then combines
 * _inData and _outData, optionally inverted and normalized.
 */
package com.brisavel.instafilters.filter;

import android.content.res.Resources;

@SuppressWarnings("unused")
public class ImageFilterEdgeDoG extends ImageFilterStackBlur {

    private static final String LOGTAG = ImageFilterEdgeDoG.class.getSimpleName();

    private final long    _radius2;
    private final boolean _invert;
    private final boolean _normalize;

    public ImageFilterEdgeDoG(final long radius, final long radius2, final boolean invert, final boolean normalize) {
        super(radius);
        filterName = "Edge - Difference of Gaussian";

        _invert    = invert;
        _normalize = normalize;
        _radius2   = radius2;
    }

    @Override
    public void createFilter(final Resources res) {
        super.createFilter(null);
        // The script takes these flags as ints, 1 for true and 0 for false.
        _filtersLib.set_doGEdge_invert(_invert ? 1 : 0);
        _filtersLib.set_doGEdge_normalize(_normalize ? 1 : 0);
    }

    @Override
    public void runFilter() {

        _filtersLib.forEach_stackblur_h(rows);
        _filtersLib.forEach_stackblur_v(columns);

        // Taken between the two rounds of blur passes, so _outData holds _inData as it stood after
        // the first radius.
        _outData.copyFrom(_inData);

        // The base setup is rerun with _radius2 so the second pass uses it. _radius is set back
        // afterwards, so the next image gets the first radius again.
        final long radius = _radius;
        _radius = _radius2;
        super.createFilter(null);
        _filtersLib.forEach_stackblur_h(rows);
        _filtersLib.forEach_stackblur_v(columns);
        _radius = radius;

        _filtersLib.forEach_DoGEdge(_inData, _outData);
    }
}
