/*
 * Applies a threshold through a RenderScript kernel. The constructor clamps the level,
 * createFilter passes it to the script, and runFilter runs the kernel from _inData into _outData.
 */
package com.brisavel.instafilters.filter;

import android.content.res.Resources;

import com.brisavel.rsfilterslib.ImageFilterRS;

public class ImageFilterThreshold extends ImageFilterRS
{
   private static final String LOGTAG = "ImageFilterThreshold";
   /**
    * Always in [0, 1] because of the clamp in the constructor. For example, 1.4 becomes 1 and -0.2
    * becomes 0.
    */
   private final float _threshold;


   public ImageFilterThreshold(final float threshold)
   {
      super();
      this.filterName = "Threshold";

      //Clamp the parameter values
      this._threshold = Math.max(0, Math.min(1, threshold));
   }//end constructor


   @Override
   public void createFilter(Resources resources)
   {
      _filtersLib.set_threshold(_threshold);
   }//end createFilter()


   @Override
   public void runFilter()
   {
      _filtersLib.forEach_Threshold(_inData, _outData);
   }//end runFilter()

}//end class
