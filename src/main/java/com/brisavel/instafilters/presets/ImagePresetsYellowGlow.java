/*
 * Applies a single color balance filter with fixed arguments (77, 77, 0), through a static Bitmap
 * version that returns its result, a static RSFilters version, and an instance override on the
 * stored preview bitmap.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterColorBalance;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsYellowGlow extends ImagePresetsController {

    public ImagePresetsYellowGlow(ImageView imageView, Bitmap previewImage)
    {
        _previewImage = previewImage;
        _previewImageView = imageView;
    }

    public static Bitmap applyFilter(Bitmap image) {
        ImageFilterColorBalance cb = new ImageFilterColorBalance(77, 77, 0);
        return cb.apply(image);
    }

    public static void applyFilter(RSFilters rsFunctions) {
        ImageFilterColorBalance cb = new ImageFilterColorBalance(77, 77, 0);
        cb.apply(rsFunctions);
    }

    /** Apply current preset to the preview bitmap image */
    @Override
    void applyFilter()
    {
        // Same arguments as the static versions; _previewImage must have been set by the
        // constructor.
        ImageFilterColorBalance cb = new ImageFilterColorBalance(77, 77, 0);
        cb.apply(_previewImage);
    }
}
