/*
 * Applies one fixed ImageFilterLevels setting of 14, 35, 202, 255 and 0.77. It runs on the preview
 * bitmap when the controller's thread calls applyFilter, or on a given Bitmap or RSFilters through
 * the static overloads.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterLevels;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsDownlight extends ImagePresetsController
{

   public ImagePresetsDownlight(final ImageView previewImageView,
                                final Bitmap previewImage)
   {
      this._previewImage = previewImage;
      this._previewImageView = previewImageView;
   }//end constructor


   @Override
   void applyFilter()
   {
      // The same five values appear in all three paths, so a change has to be made in each one to
      // keep preview and full output alike.
      new ImageFilterLevels(14.0f, 35.0f, 202.0f, 255.0f, 0.77f).apply(_previewImage);
   }//end applyFilter()

   public static Bitmap applyFilter(final Bitmap image)
   {
      return new ImageFilterLevels(14.0f, 35.0f, 202.0f, 255.0f, 0.77f).apply(image);
   }//end applyFilter()

   public static void applyFilter(final RSFilters filters)
   {
      new ImageFilterLevels(14.0f, 35.0f, 202.0f, 255.0f, 0.77f).apply(filters);
   }//end applyFilter()


}//end class
