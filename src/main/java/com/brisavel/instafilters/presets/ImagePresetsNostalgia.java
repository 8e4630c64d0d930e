/*
 * Chains two filters in a fixed order: a color balance of r 53 first, then an ImageFilterLevels
 * setting of 0, 61, 255, 255 and 1.0. The chain runs on the preview bitmap from the controller's
 * thread, or on a given Bitmap or RSFilters through the static overloads.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterColorBalance;
import com.brisavel.instafilters.filter.ImageFilterLevels;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsNostalgia extends ImagePresetsController
{

   public ImagePresetsNostalgia(final ImageView previewImageView,
                                final Bitmap previewImage)
   {
      this._previewImage = previewImage;
      this._previewImageView = previewImageView;
   }//end constructor


   @Override
   void applyFilter()
   {
      // The balance runs before the levels step, so the levels step works on balanced colors.
      // Swapping the two lines changes the input each filter sees.
      new ImageFilterColorBalance(53, 0, 0).apply(_previewImage);
      new ImageFilterLevels(0.0f, 61.0f, 255.0f, 255.0f, 1.0f).apply(_previewImage);
   }//end applyFilter()

   public static Bitmap applyFilter(final Bitmap image)
   {
      // The balance call's return value is ignored, and only the levels call's result is returned.
      // This relies on both calls acting on the same image.
      new ImageFilterColorBalance(53, 0, 0).apply(image);
      return new ImageFilterLevels(0.0f, 61.0f, 255.0f, 255.0f, 1.0f).apply(image);
   }//end applyFilter()

   public static void applyFilter(final RSFilters filters)
   {
      new ImageFilterColorBalance(53, 0, 0).apply(filters);
      new ImageFilterLevels(0.0f, 61.0f, 255.0f, 255.0f, 1.0f).apply(filters);
   }//end applyFilter()

}//end class
