/*
 * Applies one sharpen filter, always constructed with 50, through three entry points: a static
 * Bitmap version that returns the filter's output, a static RSFilters version, and an instance
 * override that works on the stored preview bitmap.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterSharpen;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsSharpen extends ImagePresetsController {

    public ImagePresetsSharpen(ImageView imageView, Bitmap previewImage)
    {
        _previewImage = previewImage;
        _previewImageView = imageView;
    }

    public static Bitmap applyFilter(Bitmap image) {
        ImageFilterSharpen sharpen = new ImageFilterSharpen(50);
        return sharpen.apply(image);
    }

    public static void applyFilter(RSFilters rsFunctions) {
        ImageFilterSharpen sharpen = new ImageFilterSharpen(50);
        sharpen.apply(rsFunctions);
    }

    /** Apply current preset to the preview bitmap image */
    @Override
    void applyFilter()
    {
        // Uses the preview bitmap that the constructor stored in the inherited field, with the
        // same argument as the static versions.
        ImageFilterSharpen sharpen = new ImageFilterSharpen(50);
        sharpen.apply(_previewImage);
    }
}
