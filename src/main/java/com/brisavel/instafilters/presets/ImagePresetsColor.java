/*
 * Applies a caller-chosen color balance through ImageFilterColorBalance. The instance keeps r, g
 * and b and filters the preview bitmap when the controller's thread calls applyFilter. The static
 * overloads take the three values directly and apply them to a given Bitmap, returning the result,
 * or to an RSFilters.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterColorBalance;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsColor extends ImagePresetsController
{
   /**
    * These are fixed at construction, so repeated preview runs apply the same balance.
    */
   private final int r, g, b;

   public ImagePresetsColor(final ImageView previewImageView,
                            final Bitmap previewImage,
                            final int r,
                            final int g,
                            final int b)
   {
      this._previewImage = previewImage;
      this._previewImageView = previewImageView;

      this.r = r;
      this.g = g;
      this.b = b;
   }//end constructor


   @Override
   void applyFilter()
   {
      // The returned bitmap is discarded, and the controller's thread then shows _previewImage.
      new ImageFilterColorBalance(r, g, b).apply(_previewImage);
   }//end applyFilter()

   /**
    * This overload needs no instance and returns whatever the filter's apply gives back.
    */
   public static Bitmap applyFilter(final Bitmap image, final int r, final int g, final int b)
   {
      return new ImageFilterColorBalance(r, g, b).apply(image);
   }//end applyFilter()

   public static void applyFilter(final RSFilters filters, final int r, final int g, final int b)
   {
      new ImageFilterColorBalance(r, g, b).apply(filters);
   }//end applyFilter()

}//end class
