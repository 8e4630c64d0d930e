/*
 * Applies a sunshine preset as two filters in a fixed order, color balance with (34, 34, 0) and
 * then levels, identically in the static Bitmap, static RSFilters and instance preview versions,
 * so edits must be made in all three.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterColorBalance;
import com.brisavel.instafilters.filter.ImageFilterLevels;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsSunshine extends ImagePresetsController {

    public ImagePresetsSunshine(ImageView imageView, Bitmap previewImage)
    {
        _previewImage = previewImage;
        _previewImageView = imageView;
    }

    public static Bitmap applyFilter(Bitmap image) {
        ImageFilterColorBalance cb = new ImageFilterColorBalance(34,34,0);
        cb.apply(image);
        ImageFilterLevels l = new ImageFilterLevels(31, 0, 255, 255, 1.7f);
        // Levels runs on the image after color balance, and only its return value reaches the
        // caller.
        return l.apply(image);
    }

    public static void applyFilter(RSFilters rsFunctions) {
        ImageFilterColorBalance cb = new ImageFilterColorBalance(34,34,0);
        cb.apply(rsFunctions);
        ImageFilterLevels l = new ImageFilterLevels(31, 0, 255, 255, 1.7f);
        l.apply(rsFunctions);
    }

    /** Apply current preset to the preview bitmap image */
    @Override
    void applyFilter()
    {
        // Works on the preview bitmap stored by the constructor, in the same order as the static
        // versions.
        ImageFilterColorBalance cb = new ImageFilterColorBalance(34,34,0);
        cb.apply(_previewImage);
        ImageFilterLevels l = new ImageFilterLevels(31, 0, 255, 255, 1.7f);
        l.apply(_previewImage);
    }
}
