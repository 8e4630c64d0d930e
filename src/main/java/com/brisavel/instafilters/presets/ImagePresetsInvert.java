/*
 * Applies one fixed ImageFilterLevels setting of 255, 0, 0, 255 and 1.0. It runs on the preview
 * bitmap when the controller's thread calls applyFilter, or on a given Bitmap or RSFilters through
 * the static overloads.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterLevels;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsInvert extends ImagePresetsController
{
   public ImagePresetsInvert(final ImageView previewImageView,
                             final Bitmap previewImage)
   {
      this._previewImage = previewImage;
      this._previewImageView = previewImageView;
   }//end constructor


   @Override
   void applyFilter()
   {
      // The first value here is larger than the others. The same values are repeated in all three
      // paths, so edit them together.
      new ImageFilterLevels(255.0f, 0.0f, 0.0f, 255.0f, 1.0f).apply(_previewImage);
   }//end applyFilter()

   public static Bitmap applyFilter(final Bitmap image)
   {
      return new ImageFilterLevels(255.0f, 0.0f, 0.0f, 255.0f, 1.0f).apply(image);
   }//end applyFilter()

   public static void applyFilter(final RSFilters filters)
   {
      new ImageFilterLevels(255.0f, 0.0f, 0.0f, 255.0f, 1.0f).apply(filters);
   }//end applyFilter()

}//end class
