/*
 * Runs an image overlay effect through ImageFilterOverlay using a strength level, a flare flag and
 * a rotation flag. The static overloads work on a bitmap and mask pair or on an RSFilters pair.
 * The instance method uses settings and a preview bitmap fixed in the constructor. Every call
 * builds a fresh ImageFilterOverlay, so no filter state carries over between calls.
 */
package com.bumptech.glide.samples.gallery.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.rsfilterslib.RSFilters;
import com.bumptech.glide.samples.gallery.filter.ImageFilterOverlay;

public class ImagePresetsSpecialEffects {
    protected ImageView         _previewImageView;
    protected Bitmap            _previewImage;

    private final float level;
    private final boolean isFlare;
    private final boolean isRotable;

    public ImagePresetsSpecialEffects(ImageView _previewImageView, Bitmap _previewImage, float level, boolean isFlare, boolean isRotable) {
        this._previewImage = _previewImage;
        this._previewImageView = _previewImageView;
        this.level = level;
        this.isFlare = isFlare;
        this.isRotable = isRotable;
    }

    /**
     * Returns whatever the overlay produces from the input bitmap and the mask bitmap.
     */
    public static Bitmap applyFilter(Bitmap inImage, Bitmap maskImage, float level, boolean isFlare, boolean isRotable) {
        ImageFilterOverlay imageFilterOverlay = new ImageFilterOverlay(level, isFlare, isRotable);
        return imageFilterOverlay.apply(inImage, maskImage);
    }

    public static void applyFilter(RSFilters _original, RSFilters _mask, float level, boolean isFlare, boolean isRotable) {
        ImageFilterOverlay imageFilterOverlay = new ImageFilterOverlay(level, isFlare, isRotable);
        imageFilterOverlay.apply(_original, _mask);
    }

    /**
     * Package-private, and runs on the preview bitmap given at construction.
     */
    void applyFilter() {
        ImageFilterOverlay imageFilterOverlay = new ImageFilterOverlay(level, isFlare, isRotable);
        imageFilterOverlay.apply(_previewImage);
    }
}
