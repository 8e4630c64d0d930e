/*
 * Runs a RenderScript vignette kernel. createFilter hands the script the image size and five shape
 * values in one invoke call. runFilter then maps _inData into _outData with that setup, so
 * createFilter has to come first.
 */
package com.brisavel.instafilters.filter;

import android.content.res.Resources;

import com.brisavel.rsfilterslib.ImageFilterRS;

public class ImageFilterVignette extends ImageFilterRS
{

   private static final String LOGTAG = "ImageFilterVignette";
   /**
    * The single constructor assigns all five fields, so these initial values are always replaced.
    */
   private float _center_x = 0.5f, _center_y = 0.5f, _scale = 1.0f, _shade = 0.5f, _slope = 20.0f;

   public ImageFilterVignette(float center_x, float center_y, float scale, float shade, float slope)
   {
      super();
      this.filterName = "Vignette";

      this._center_x = center_x;
      this._center_y = center_y;
      this._scale = scale;
      this._shade = shade;
      this._slope = slope;
   }//end constructor

   @Override
   public void createFilter(Resources resources)
   {
      // w and h are read at this point, so they must already hold the image size when createFilter
      // is called.
      _filtersLib.invoke_prepareVignette(w, h, this._center_x, this._center_y, this._scale, this._shade, this._slope);
   }//end createFilter()


   @Override
   public void runFilter()
   {
      _filtersLib.forEach_Vignette(_inData, _outData);
   }//end runFilter()

}//end class
