/*
 * Remaps the input black and white points to output ones and adjusts saturation through a
 * luminance-weighted 3x3 matrix, all handed to the Levels kernel as precomputed globals.
 */
package com.brisavel.instafilters.filter;

import android.content.res.Resources;

import androidx.renderscript.Matrix3f;

import com.brisavel.rsfilterslib.ImageFilterRS;

@SuppressWarnings("unused")
public class ImageFilterLevels extends ImageFilterRS {

    private static final String LOGTAG = ImageFilterLevels.class.getSimpleName();

    private float _inBlack    = 0f;
    private float _outBlack   = 0f;
    private float _inWhite    = 255f;
    private float _outWhite   = 255f;
    private float _saturation = 1.0f;

    public ImageFilterLevels(final float inBlackPoint,
                             final float outBlackPoint,
                             final float inWhitePoint,
                             final float outWhitePoint,
                             final float saturationLevel) {

        filterName  = "Levels";

        // Points are clamped to 0..255 and saturation to 0..100, so a saturation above 1 pushes
        // colors further from gray.
        _inBlack    = Math.min(255f, Math.max(0f, inBlackPoint));
        _outBlack   = Math.min(255f, Math.max(0f, outBlackPoint));
        _inWhite    = Math.min(255f, Math.max(0f, inWhitePoint));
        _outWhite   = Math.min(255f, Math.max(0f, outWhitePoint));
        _saturation = Math.min(100f, Math.max(0f, saturationLevel));
    }

    @Override
    public void createFilter(final Resources res) {

        final Matrix3f m = new Matrix3f();

        // Computed once on the CPU: an input black of 20 and white of 220 give a range of 200 and
        // a reciprocal of 0.005. Equal input points give a range of 0 and an infinite reciprocal,
        // since float division does not throw.
        final float inWMinInB = _inWhite - _inBlack;
        final float outWMinOutB = _outWhite - _outBlack;
        final float overInWMinInB = 1.f / inWMinInB;

        _filtersLib.set_inBlack(_inBlack);
        _filtersLib.set_outBlack(_outBlack);
        _filtersLib.set_inWMinInB(inWMinInB);
        _filtersLib.set_outWMinOutB(outWMinOutB);
        _filtersLib.set_overInWMinInB(overInWMinInB);

        _filtersLib.set_inBlack(_inBlack);
        _filtersLib.set_outBlack(_outBlack);
        _filtersLib.set_inWMinInB(inWMinInB);
        _filtersLib.set_outWMinOutB(outWMinOutB);
        _filtersLib.set_overInWMinInB(overInWMinInB);

        final float rWeight     = 0.299f;
        final float gWeight     = 0.587f;
        final float bWeight     = 0.114f;
        // With s = 1 the matrix is the identity. With s = 0 it holds only the 0.299, 0.587 and
        // 0.114 weights, so every channel gets the same luminance and the result is gray.
        final float oneMinusS   = 1f - _saturation;

        m.set(0, 0, oneMinusS * rWeight + _saturation);
        m.set(0, 1, oneMinusS * rWeight);
        m.set(0, 2, oneMinusS * rWeight);

        m.set(1, 0, oneMinusS * gWeight);
        m.set(1, 1, oneMinusS * gWeight + _saturation);
        m.set(1, 2, oneMinusS * gWeight);

        m.set(2, 0, oneMinusS * bWeight);
        m.set(2, 1, oneMinusS * bWeight);
        m.set(2, 2, oneMinusS * bWeight + _saturation);

        _filtersLib.set_colorMat(m);
        _filtersLib.set_colorMat(m);
    }

    @Override
    public void runFilter() {
        _filtersLib.forEach_Levels(_inData, _outData);
    }
}
