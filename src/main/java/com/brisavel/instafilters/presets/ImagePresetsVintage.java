/*
 * Applies a vintage preset as a levels filter followed by a vignette filter with fixed arguments;
 * the static Bitmap, static RSFilters and instance preview versions repeat the same values and
 * order, so a change must be copied to all three.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterLevels;
import com.brisavel.instafilters.filter.ImageFilterVignette;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsVintage extends ImagePresetsController {

    public ImagePresetsVintage(ImageView imageView, Bitmap previewImage)
    {
        _previewImage = previewImage;
        _previewImageView = imageView;
    }

    public static Bitmap applyFilter(Bitmap image) {
        ImageFilterLevels l = new ImageFilterLevels(106,113,136,163,0.97f);
        l.apply(image);
        ImageFilterVignette v = new ImageFilterVignette(0.5f,0.5f,0.82f,0.76f,9f);
        // The returned bitmap is the vignette's result; the return value of the levels call is
        // discarded.
        return v.apply(image);
    }

    public static void applyFilter(RSFilters rsFunctions) {
        ImageFilterLevels l = new ImageFilterLevels(106,113,136,163,0.97f);
        l.apply(rsFunctions);
        ImageFilterVignette v = new ImageFilterVignette(0.5f,0.5f,0.82f,0.76f,9f);
        v.apply(rsFunctions);
    }

    /** Apply current preset to the preview bitmap image */
    @Override
    void applyFilter()
    {
        // Uses the preview bitmap stored in the inherited field by the constructor.
        ImageFilterLevels l = new ImageFilterLevels(106,113,136,163,0.97f);
        l.apply(_previewImage);
        ImageFilterVignette v = new ImageFilterVignette(0.5f,0.5f,0.82f,0.76f,9f);
        v.apply(_previewImage);
    }
}
