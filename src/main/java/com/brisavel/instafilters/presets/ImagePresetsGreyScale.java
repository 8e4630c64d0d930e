/*
 * Applies ImageFilterHueSaturation with saturation at -100 and hue, brightness and contrast at 0.
 * It runs on the preview bitmap from the controller's thread, or on a given Bitmap or RSFilters
 * through the static overloads.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterHueSaturation;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsGreyScale extends ImagePresetsController
{

   public ImagePresetsGreyScale(final ImageView previewImageView,
                                final Bitmap previewImage)
   {
      this._previewImage = previewImage;
      this._previewImageView = previewImageView;
   }//end constructor


   @Override
   void applyFilter()
   {
      // In the argument order that ImagePresetsBasic uses (hue, saturation, brightness, contrast),
      // -100 lands in the saturation slot.
      new ImageFilterHueSaturation(0.0f, -100.0f, 0.0f, 0.0f).apply(_previewImage);
   }//end applyFilter()

   public static Bitmap applyFilter(final Bitmap image)
   {
      return new ImageFilterHueSaturation(0.0f, -100.0f, 0.0f, 0.0f).apply(image);
   }//end applyFilter()

   public static void applyFilter(final RSFilters filters)
   {
      new ImageFilterHueSaturation(0.0f, -100.0f, 0.0f, 0.0f).apply(filters);
   }//end applyFilter()
}//end class
