/*
 * Builds a sketch preset from two filters run in a fixed order: an edge filter sized from the
 * image's default scale factor, then a hue/saturation filter on the same target. The static
 * Bitmap, static RSFilters and instance preview versions repeat the same sizing and order, so a
 * change to one must be copied to the other two.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterEdgeDoG;
import com.brisavel.instafilters.filter.ImageFilterHueSaturation;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsSketch extends ImagePresetsController {

    public ImagePresetsSketch(ImageView imageView, Bitmap previewImage)
    {
        _previewImage = previewImage;
        _previewImageView = imageView;
    }

    public static Bitmap applyFilter(Bitmap image) {
        float scaleFactor= getScaleDefaultFactor(image);
        // Both sizes grow with the factor but are floored and clamped; at factor 0.5,
        // darkLinesSize is max(2, 1) = 2 and gradientSize is max(1, 1) = 1, while at factor 2 they
        // are 4 and 6.
        long darkLinesSize = Math.max(2, (long) Math.floor (2 * scaleFactor));
        long gradientSize = Math.max(1, (long) Math.floor (3 * scaleFactor));
        //Apply effect
        ImageFilterEdgeDoG i1 = new ImageFilterEdgeDoG(darkLinesSize, gradientSize, true, true);
        i1.apply(image);
        ImageFilterHueSaturation i2 = new ImageFilterHueSaturation(0f, -100f, 0, 0);
        // Only the second filter's result is returned; the return value of the first call is
        // discarded.
        return i2.apply(image);
    }

    public static void applyFilter(RSFilters rsFunctions) {
        float scaleFactor= getScaleDefaultFactor(rsFunctions);
        long darkLinesSize = Math.max(2, (long) Math.floor (2 * scaleFactor));
        long gradientSize = Math.max(1, (long) Math.floor (3 * scaleFactor));
        //Apply effect
        ImageFilterEdgeDoG i1 = new ImageFilterEdgeDoG(darkLinesSize, gradientSize, true, true);
        i1.apply(rsFunctions);
        ImageFilterHueSaturation i2 = new ImageFilterHueSaturation(0f, -100f, 0, 0);
        i2.apply(rsFunctions);
    }

    /** Apply current preset to the preview bitmap image */
    @Override
    void applyFilter()
    {
        float scaleFactor= getScaleDefaultFactor(_previewImage);
        long darkLinesSize = Math.max(2, (long) Math.floor (2 * scaleFactor));
        long gradientSize = Math.max(1, (long) Math.floor (3 * scaleFactor));
        //Apply effect
        ImageFilterEdgeDoG i1 = new ImageFilterEdgeDoG(darkLinesSize, gradientSize, true, true);
        i1.apply(_previewImage);
        ImageFilterHueSaturation i2 = new ImageFilterHueSaturation(0f, -100f, 0, 0);
        i2.apply(_previewImage);
    }
}
