/*
 * Applies ImageFilterSepia with 0.06 and 0.06. It runs on the preview bitmap when the controller's
 * thread calls applyFilter, or on a given Bitmap or RSFilters through the static overloads.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterSepia;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsSepia extends ImagePresetsController
{

   public ImagePresetsSepia(final ImageView previewImageView,
                            final Bitmap previewImage)
   {
      this._previewImage = previewImage;
      this._previewImageView = previewImageView;
   }//end constructor


   @Override
   void applyFilter()
   {
      // ImagePresetsOldPhoto uses these same two values after its vignette, so changing them here
      // does not change that preset.
      new ImageFilterSepia(0.06f, 0.06f).apply(_previewImage);
   }//end applyFilter()

   public static Bitmap applyFilter(final Bitmap image)
   {
      return new ImageFilterSepia(0.06f, 0.06f).apply(image);
   }//end applyFilter()

   public static void applyFilter(final RSFilters filters)
   {
      new ImageFilterSepia(0.06f, 0.06f).apply(filters);
   }//end applyFilter()

}//end class
