/*
 * Applies a glow filter whose first argument grows with the image's default scale factor and whose
 * second is fixed at 0.08, through static Bitmap and RSFilters versions and an instance override
 * on the stored preview bitmap.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterGlow;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsSoftGlow extends ImagePresetsController {

    public ImagePresetsSoftGlow(ImageView imageView, Bitmap previewImage)
    {
        _previewImage = previewImage;
        _previewImageView = imageView;
    }

    public static Bitmap applyFilter(Bitmap image) {
        float scaleFactor= getScaleDefaultFactor(image);
        // No lower bound is applied here: factor 1.5 gives floor(12.0) = 12, while any factor
        // below 0.125 gives 0.
        ImageFilterGlow i = new ImageFilterGlow((long) Math.floor (8 * scaleFactor), 0.08f);
        return i.apply(image);
    }

    public static void applyFilter(RSFilters rsFunctions) {
        float scaleFactor= getScaleDefaultFactor(rsFunctions);
        ImageFilterGlow i = new ImageFilterGlow((long) Math.floor (8 * scaleFactor), 0.08f);
        i.apply(rsFunctions);
    }

    /** Apply current preset to the preview bitmap image */
    @Override
    void applyFilter()
    {
        float scaleFactor= getScaleDefaultFactor(_previewImage);
        ImageFilterGlow i = new ImageFilterGlow((long) Math.floor (8 * scaleFactor), 0.08f);
        i.apply(_previewImage);
    }
}
