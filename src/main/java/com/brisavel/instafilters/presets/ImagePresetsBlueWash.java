/*
 * Applies one fixed color balance of r 6, g 21, b 20 through ImageFilterColorBalance. The filter
 * runs either on the preview bitmap, when the controller's thread calls applyFilter, or on a given
 * Bitmap or RSFilters through the static overloads.
 */
package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterColorBalance;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsBlueWash extends ImagePresetsController
{
   /**
    * The three constants are shared by all three paths so that preview and full output match. They
    * are declared b, g, r but passed as r, g, b.
    */
   private final static int b = 20;
   private final static int g = 21;
   private final static int r = 6;


   public ImagePresetsBlueWash(final ImageView previewImageView,
                               final Bitmap previewImage)
   {
      this._previewImage = previewImage;
      this._previewImageView = previewImageView;
   }//end constructor


   @Override
   void applyFilter()
   {
      new ImageFilterColorBalance(r, g, b).apply(_previewImage);
   }//end applyFilter()

   public static Bitmap applyFilter(final Bitmap image)
   {
      return new ImageFilterColorBalance(r, g, b).apply(image);
   }//end applyFilter()

   public static void applyFilter(final RSFilters filters)
   {
      new ImageFilterColorBalance(r, g, b).apply(filters);
   }//end applyFilter()

}//end class
