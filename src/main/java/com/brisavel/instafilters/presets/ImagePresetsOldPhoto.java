/*
 * Chains a vignette and then a sepia filter. The vignette is centered at 0.5, 0.5 with scale 0.82,
 * shade 0.76 and slope 9, and sepia uses 0.06, 0.06. The chain runs on the preview bitmap from the
 * controller's thread, or on a given Bitmap or RSFilters through the static overloads.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterSepia;
import com.brisavel.instafilters.filter.ImageFilterVignette;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsOldPhoto extends ImagePresetsController
{

   public ImagePresetsOldPhoto(final ImageView previewImageView,
                               final Bitmap previewImage)
   {
      this._previewImage = previewImage;
      this._previewImageView = previewImageView;
   }//end constructor


   @Override
   void applyFilter()
   {
      // The vignette runs first, so sepia is applied on top of the vignetted image.
      new ImageFilterVignette(0.5f, 0.5f, 0.82f, 0.76f, 9.0f).apply(_previewImage);
      new ImageFilterSepia(0.06f, 0.06f).apply(_previewImage);
   }//end applyFilter()

   public static Bitmap applyFilter(final Bitmap image)
   {
      // Only the sepia result is returned, and the vignette call's return value is dropped.
      new ImageFilterVignette(0.5f, 0.5f, 0.82f, 0.76f, 9.0f).apply(image);
      return new ImageFilterSepia(0.06f, 0.06f).apply(image);
   }//end applyFilter()

   public static void applyFilter(final RSFilters filters)
   {
      new ImageFilterVignette(0.5f, 0.5f, 0.82f, 0.76f, 9.0f).apply(filters);
      new ImageFilterSepia(0.06f, 0.06f).apply(filters);
   }//end applyFilter()

}//end class
