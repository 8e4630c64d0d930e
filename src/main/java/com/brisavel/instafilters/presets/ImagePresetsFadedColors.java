/*
 * Applies one fixed ImageFilterLevels setting of 0, 41, 255, 255 and 1.0. It runs on the preview
 * bitmap when the controller's thread calls applyFilter, or on a given Bitmap or RSFilters through
 * the static overloads.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterLevels;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsFadedColors extends ImagePresetsController
{

   public ImagePresetsFadedColors(final ImageView previewImageView,
                                  final Bitmap previewImage)
   {
      this._previewImage = previewImage;
      this._previewImageView = previewImageView;
   }//end constructor


   @Override
   void applyFilter()
   {
      // The values are repeated in all three paths, so a change has to be made in each one to keep
      // preview and full output alike.
      new ImageFilterLevels(0.0f, 41.0f, 255.0f, 255.0f, 1.0f).apply(_previewImage);
   }//end applyFilter()

   public static Bitmap applyFilter(final Bitmap image)
   {
      return new ImageFilterLevels(0.0f, 41.0f, 255.0f, 255.0f, 1.0f).apply(image);
   }//end applyFilter()

   public static void applyFilter(final RSFilters filters)
   {
      new ImageFilterLevels(0.0f, 41.0f, 255.0f, 255.0f, 1.0f).apply(filters);
   }//end applyFilter()

}//end class
