package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterEdgeDoG;
import com.brisavel.rsfilterslib.RSFilters;

public class ImagePresetsMagicPen extends ImagePresetsController
{

   public ImagePresetsMagicPen(final ImageView previewImageView,
                               final Bitmap previewImage)
   {
      this._previewImage = previewImage;
      this._previewImageView = previewImageView;
   }//end constructor


   @Override
   void applyFilter()
   {
      // The sizes are floor(2 x scaleFactor) with a minimum of 2 and floor(scaleFactor) with a
      // minimum of 1. For example, 1920 wide gives 6 and 3, 1000 wide
      // gives 3 and 1, and 640 or less gives 2 and 1.
      float scaleFactor = ImagePresetsController.getScaleDefaultFactor(_previewImage);
      new ImageFilterEdgeDoG(Math.max(2, (long)Math.floor(2.0f * scaleFactor)),
         Math.max(1, (long)Math.floor(1.0f * scaleFactor)), true, true).apply(_previewImage);

   }//end applyFilter()


   public static Bitmap applyFilter(final Bitmap image)
   {
      float scaleFactor = ImagePresetsController.getScaleDefaultFactor(image);
      return new ImageFilterEdgeDoG(Math.max(2, (long)Math.floor(2.0f * scaleFactor)),
            Math.max(1, (long)Math.floor(1.0f * scaleFactor)), true, true).apply(image);

   }//end applyFilter()

   public static void applyFilter(final RSFilters filters)
   {
      float scaleFactor = ImagePresetsController.getScaleDefaultFactor(filters);
      new ImageFilterEdgeDoG(Math.max(2, (long)Math.floor(2.0f * scaleFactor)),
         Math.max(1, (long)Math.floor(1.0f * scaleFactor)), true, true).apply(filters);

   }//end applyFilter()

}//end class
