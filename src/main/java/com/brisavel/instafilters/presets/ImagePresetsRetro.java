/*
 * Applies one fixed ImageFilterLevels setting of 0, 52, 233, 198 and 0.65. It runs on the preview
 * bitmap from the controller's thread, or on a given Bitmap or RSFilters through the static
 * overloads.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterLevels;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsRetro extends ImagePresetsController
{

   public ImagePresetsRetro(final ImageView previewImageView,
                            final Bitmap previewImage)
   {
      this._previewImage = previewImage;
      this._previewImageView = previewImageView;
   }//end constructor


   @Override
   void applyFilter()
   {
      // The fourth value, 198, is below the third, 233. All three paths repeat the same five
      // values, so edit them together.
      new ImageFilterLevels(0.0f, 52.0f, 233.0f, 198.0f, 0.65f).apply(_previewImage);
   }//end applyFilter()

   public static Bitmap applyFilter(final Bitmap image)
   {
      return new ImageFilterLevels(0.0f, 52.0f, 233.0f, 198.0f, 0.65f).apply(image);
   }//end applyFilter()

   public static void applyFilter(final RSFilters filters)
   {
      new ImageFilterLevels(0.0f, 52.0f, 233.0f, 198.0f, 0.65f).apply(filters);
   }//end applyFilter()

}//end class
