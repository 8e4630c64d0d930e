/*
 * Blurs an image with two RenderScript kernel passes. createFilter gives the radius to the script
 * and builds two index lists, 0..h-1 for the rows and 0..w-1 for the columns. runFilter runs the
 * horizontal kernel over the row list and then the vertical kernel over the column list. It then
 * copies _inData into _outData and destroys both lists, so createFilter must run again before each
 * runFilter.
 */
package com.brisavel.instafilters.filter;

import android.content.res.Resources;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;

import com.brisavel.rsfilterslib.ImageFilterRS;

public class ImageFilterStackBlur extends ImageFilterRS
{

   private static final String LOGTAG = "ImageFilterStackBlur";
   /**
    * These are the index lists the blur kernels iterate over. Both are created in createFilter and
    * destroyed at the end of runFilter.
    */
   protected Allocation columns, rows;
   protected long _radius;
   private int[] row_indices;


   public ImageFilterStackBlur(final long radius)
   {
      super();
      this.filterName = "StackBlur";
      this._radius = radius;
   }//end constructor

   @Override
   public void createFilter(Resources resources)
   {
      _filtersLib.set_stackblur_radius(_radius);

      // The one array is reused for both lists. For example, h = 3 fills it with {0, 1, 2} for the
      // U32 row allocation, and it is then rebuilt with w entries for the columns.
      row_indices = new int[h];
      for (int i = 0; i < h; i++)
         row_indices[i] = i;

      rows = Allocation.createSized(this.getRenderScriptContext(), Element.U32(this.getRenderScriptContext()), h, Allocation.USAGE_SCRIPT);
      rows.copyFrom(row_indices);

      row_indices = new int[w];
      for (int i = 0; i < w; i++)
         row_indices[i] = i;

      columns = Allocation.createSized(this.getRenderScriptContext(), Element.U32(this.getRenderScriptContext()), w, Allocation.USAGE_SCRIPT);
      columns.copyFrom(row_indices);

   }//end createFilter()

   @Override
   public void runFilter()
   {
      _filtersLib.forEach_stackblur_h(rows);
      _filtersLib.forEach_stackblur_v(columns);

      //Make sure the output data gets applied
      _outData.copyFrom(_inData);

      // Once these are destroyed, the same object cannot run again until createFilter rebuilds
      // them.
      columns.destroy();
      rows.destroy();

   }//end runFilter()

}//end class
