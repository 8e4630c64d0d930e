/*
 * Blurs with the stack blur base and blends the result back with the Glow kernel at a strength
 * clamped to 0..1.
 */
package com.brisavel.instafilters.filter;

import android.content.res.Resources;

@SuppressWarnings("unused")
public class ImageFilterGlow extends ImageFilterStackBlur {

    private static final String LOGTAG = "ImageFilterEdgeDoG";

    private final float _amount;

    public ImageFilterGlow(long radius, float amount) {
        super(radius);
        filterName = "Glow";
        _amount    = Math.max(0f, Math.min(amount, 1.0f));
    }

    @Override
    public void createFilter(final Resources res) {
        super.createFilter(null);
        // Seeds _outData with the input, which the Glow kernel later reads and writes in place;
        // the allocations must exist before createFilter runs.
        _outData.copyFrom(_inData);
    }

    @Override
    public void runFilter() {

        _filtersLib.forEach_stackblur_h(rows);
        _filtersLib.forEach_stackblur_v(columns);

        _filtersLib.set_glow_amount(_amount);
        _filtersLib.forEach_Glow(_outData, _outData);
    }
}
