/*
 * Builds one 4x4 color matrix from hue, saturation and brightness on the CPU, sends contrast to
 * the script separately, and applies the matrix with the ColorMatrix kernel. createFilter fixes
 * the order. The hue rotation is loaded first, replacing the identity, and brightness and
 * saturation are then multiplied onto it. adjustHue must therefore stay first, or it would discard
 * the others.
 */
package com.brisavel.instafilters.filter;

import android.content.res.Resources;

import androidx.renderscript.Matrix3f;
import androidx.renderscript.Matrix4f;

import com.brisavel.rsfilterslib.ImageFilterRS;

@SuppressWarnings({"unused", "SameParameterValue"})
public class ImageFilterHueSaturation extends ImageFilterRS {

    private static final String LOGTAG      = ImageFilterHueSaturation.class.getSimpleName();

    private float _hue;
    private float _saturation;
    private float _brightness;
    private float _contrast;

    /**
     * @param hue Between -180.0 and 180.0
     * @param saturation Between -100.0 and 100.0
     * @param brightness Between -100.0 and 100.0
     */
    public ImageFilterHueSaturation(float hue, float saturation, float brightness, float contrast) {

        filterName   = "Hue, Saturation, brightness and contrast";
        _hue         = hue;
        _saturation  = saturation;
        _brightness  = brightness;
        _contrast    = contrast;
    }

    protected static void adjustBrightness(Matrix4f matrix, float brightness) {
        // Maps -100..100 to a scale of 0..2: -100 gives 0 and 50 gives 1.5. A value of 0 gives 1,
        // which returns early and leaves the matrix untouched.
        brightness = (cleanValue(brightness, 100) + 100) / 100f;
        if (brightness == 1) {
            return;
        }

        final float [] mat = {
           brightness  , 0f, 0f, 0f,
           0f, brightness  , 0f, 0f,
           0f, 0f, brightness  , 0f,
           0f, 0f, 0f, 1f
        };
        final Matrix4f brightnessMatrix = new Matrix4f(mat);
        matrix.multiply(brightnessMatrix);
    }

    protected static void adjustContrast(float contrast) {
        // Contrast is neither clamped nor folded into the matrix; it goes straight to the script.
        _filtersLib.invoke_setColorMatrixContrastBright(contrast);
    }

    /**
     * @param hueAdjust Between -180 and 180
     */
    protected static void adjustHue(Matrix4f matrix, float hueAdjust) {
        float hueCos;
        float hueSin;
        final Matrix3f rot = new Matrix3f();

        // Clamps to -180..180 degrees and converts to radians: 90 becomes pi/2, and 0 returns
        // early.
        hueAdjust = (cleanValue(hueAdjust, 180f) / 180f) * (float)Math.PI;
        if (hueAdjust == 0) {
            return;
        }

        hueCos = (float) Math.cos(hueAdjust);
        hueSin = (float) Math.sin(hueAdjust);

        rot.set(0, 0, (float) (.299 + .701 * hueCos + .168 * hueSin));
        rot.set(1, 0, (float) (.587 - .587 * hueCos + .330 * hueSin));
        rot.set(2, 0, (float) (.114 - .114 * hueCos - .497 * hueSin));
        rot.set(0, 1, (float) (.299 - .299 * hueCos - .328 * hueSin));
        rot.set(1, 1, (float) (.587 + .413 * hueCos + .035 * hueSin));
        rot.set(2, 1, (float) (.114 - .114 * hueCos + .292 * hueSin));
        rot.set(0, 2, (float) (.299 - .300 * hueCos + 1.25 * hueSin));
        rot.set(1, 2, (float) (.587 - .588 * hueCos - 1.05 * hueSin));
        rot.set(2, 2, (float) (.114 + .886 * hueCos - .203 * hueSin));

        // load overwrites matrix with the rotation instead of multiplying, so any adjustment made
        // before it would be lost.
        matrix.load(rot);
    }

    /**
     * @param saturation Between -100 and 100
     */
    protected static void adjustSaturation(Matrix4f matrix, float saturation) {

        saturation = cleanValue(saturation, 100);
        if (saturation == 0) {
            return;
        }

        // Positive values boost three times as fast as negative ones cut: 100 gives x = 4. A value
        // of -100 gives x = 0, which leaves only the luminance weights in the matrix, so the
        // output is gray.
        final float x       =  (saturation > 0) ? 1 + ((saturation * 3) / 100) : 1 + (saturation / 100);
        final float lumR    = 0.3086f;
        final float lumG    = 0.6094f;
        final float lumB    = 0.0820f;
        final Matrix3f mat  = new Matrix3f(
            new float[] {
            (1 - x) * lumR + x, (1 - x) * lumR, (1 - x) * lumR,
            (1 - x) * lumG, (1 - x) * lumG + x, (1 - x) * lumG,
            (1 - x) * lumB, (1 - x) * lumB, (1 - x) * lumB + x
            }
        );


        final Matrix4f smat = new Matrix4f();
        smat.load(mat);

        matrix.multiply(smat);
    }

    // Clamps p to -limit..limit; for example 200 with limit 100 gives 100.
    protected static float cleanValue(float p, float limit) {
        return Math.min(limit, Math.max(-limit, p));
    }

    @Override
    public void createFilter(final Resources res)   {

        final Matrix4f matrix = new Matrix4f();

        adjustHue(matrix, _hue);
        adjustContrast(_contrast);
        adjustBrightness(matrix, _brightness);
        adjustSaturation(matrix, _saturation);

        _filtersLib.invoke_prepareColorMatrix();
        _filtersLib.invoke_setMatrix(new Matrix4f(matrix.getArray()));
    }

    @Override
    public void runFilter() {
        _filtersLib.forEach_ColorMatrix(_inData, _outData);
    }

    // Only stores the values; createFilter must run again for them to reach the script.
    public void set(float hue, float saturation, float brightness, float contrast) {
        _hue        = hue;
        _saturation = saturation;
        _brightness = brightness;
        _contrast   = contrast;
    }
}
