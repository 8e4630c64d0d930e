/*
 * Adjusts saturation, brightness and contrast with ImageFilterHueSaturation, always with hue 0.
 * The instance stores the three values and, when the controller's thread calls applyFilter,
 * filters the preview bitmap. The static overloads apply the same filter either to a given Bitmap,
 * returning the filter's result, or to an RSFilters.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterHueSaturation;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsBasic extends ImagePresetsController
{
   /**
    * These are fixed at construction, so each preview run of this instance uses the same three
    * values.
    */
   private final float contrast, saturation, brightness;

   public ImagePresetsBasic(final ImageView previewImageView,
                            final Bitmap previewImage,
                            final float contrast,
                            final float saturation,
                            final float brightness)
   {
      this._previewImage = previewImage;
      this._previewImageView = previewImageView;

      this.contrast = contrast;
      this.saturation = saturation;
      this.brightness = brightness;
   }//end constructor


   @Override
   void applyFilter()
   {
      // The filter takes its arguments as hue, saturation, brightness, contrast, which is not the
      // constructor's order. The returned bitmap is not kept, and the controller's thread then
      // shows _previewImage.
      new ImageFilterHueSaturation(0.0f, this.saturation, this.brightness, this.contrast).apply(_previewImage);
   }//end applyFilter()

   /**
    * Here contrast is an int, and it is widened to the same parameter that the instance path fills
    * with a float.
    */
   public static Bitmap applyFilter(final Bitmap image,
                                    final int contrast,
                                    final float saturation,
                                    final float brightness)
   {
      return new ImageFilterHueSaturation(0.0f, saturation, brightness, contrast).apply(image);
   }//end applyFilter()

   public static void applyFilter(final RSFilters filters,
                                  final int contrast,
                                  final float saturation,
                                  final float brightness)
   {
      new ImageFilterHueSaturation(0.0f, saturation, brightness, contrast).apply(filters);
   }//end applyFilter()


}//end class
