/*
 * Applies ImageFilterPosterize with the fixed value 6. It runs on the preview bitmap when the
 * controller's thread calls applyFilter, or on a given Bitmap or RSFilters through the static
 * overloads.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterPosterize;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsPosterize extends ImagePresetsController
{

   public ImagePresetsPosterize(final ImageView previewImageView,
                                final Bitmap previewImage)
   {
      this._previewImage = previewImage;
      this._previewImageView = previewImageView;
   }//end constructor


   @Override
   void applyFilter()
   {
      // The 6 is repeated in each path, so changing it in one path alone would make preview and
      // full output differ.
      new ImageFilterPosterize(6).apply(_previewImage);
   }//end applyFilter()

   public static Bitmap applyFilter(final Bitmap image)
   {
      return new ImageFilterPosterize(6).apply(image);
   }//end applyFilter()

   public static void applyFilter(final RSFilters filters)
   {
      new ImageFilterPosterize(6).apply(filters);
   }//end applyFilter()

}//end class
