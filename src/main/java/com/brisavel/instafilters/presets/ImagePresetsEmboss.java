/*
 * Applies ImageFilterEmboss, which takes no parameters. It runs on the preview bitmap from the
 * controller's thread, or on a given Bitmap or RSFilters through the static overloads.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterEmboss;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsEmboss extends ImagePresetsController
{

   public ImagePresetsEmboss(final ImageView previewImageView,
                             final Bitmap previewImage)
   {
      this._previewImage = previewImage;
      this._previewImageView = previewImageView;
   }//end constructor


   @Override
   void applyFilter()
   {
      // A new filter object is built for every run, and the returned bitmap is not kept; the
      // controller's thread shows _previewImage afterwards.
      new ImageFilterEmboss().apply(_previewImage);
   }//end applyFilter()

   public static Bitmap applyFilter(final Bitmap image)
   {
      return new ImageFilterEmboss().apply(image);
   }//end applyFilter()

   public static void applyFilter(final RSFilters filters)
   {
      new ImageFilterEmboss().apply(filters);
   }//end applyFilter()

}//end class
