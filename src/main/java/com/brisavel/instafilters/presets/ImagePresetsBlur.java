/*
 * Blurs with ImageFilterStackBlur at a radius scaled to image width. The radius is the width
 * divided by 640, times 12, truncated to an int. It is applied to the preview bitmap from the
 * controller's thread, or to a given Bitmap or RSFilters through the static overloads.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterStackBlur;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsBlur extends ImagePresetsController
{

   public ImagePresetsBlur(final ImageView previewImageView,
                           final Bitmap previewImage)
   {
      this._previewImage = previewImage;
      this._previewImageView = previewImageView;
   }//end constructor


   @Override
   void applyFilter()
   {
      // For example, a width of 1920 gives 3 × 12 = 36, and 640 gives 12. A width of 100 gives
      // 1.875, which truncates to 1. Any width under 54 gives 0.
      float radius = ImagePresetsController.getScaleDefaultFactor(_previewImage) * 12.0f;
      new ImageFilterStackBlur((int)radius).apply(_previewImage);

   }//end applyFilter()

   public static Bitmap applyFilter(final Bitmap image)
   {
      float radius = ImagePresetsController.getScaleDefaultFactor(image) * 12.0f;
      return new ImageFilterStackBlur((int)radius).apply(image);
   }//end applyFilter()

   public static void applyFilter(final RSFilters filters)
   {
      // The width here is taken from the RSFilters rather than from a bitmap.
      float radius = ImagePresetsController.getScaleDefaultFactor(filters) * 12.0f;
      new ImageFilterStackBlur((int)radius).apply(filters);
   }//end applyFilter()

}//end class
