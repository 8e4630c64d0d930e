/*
 * Builds one preview row for each professional filter, showing the thumb with that filter's
 * default settings. getView sets the row's label and queues a FilterTaskProfessional on a
 * single-thread pool. That task chooses the filter by the row's position in FILTER, copies the
 * thumb under the adapter's monitor and applies the filter's default. It then posts the result to
 * the row's ImageView on the UI thread. setThumb and destroyCache hold the same monitor while they
 * recycle or swap the thumb. Each position is a filter row; there is no trailing extra item.
 */
package com.brisavel.instafilters.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisavel.instafilters.MainListProfessionalDialogFragmenty;
import com.brisavel.instafilters.R;
import com.brisavel.instafilters.controller.ImageFilterController;
import com.brisavel.instafilters.controller.UIControllerBlur;
import com.brisavel.instafilters.controller.UIControllerColorBalance;
import com.brisavel.instafilters.controller.UIControllerEdgeDoG;
import com.brisavel.instafilters.controller.UIControllerExposure;
import com.brisavel.instafilters.controller.UIControllerFlip;
import com.brisavel.instafilters.controller.UIControllerGlow;
import com.brisavel.instafilters.controller.UIControllerHueSaturation;
import com.brisavel.instafilters.controller.UIControllerLevels;
import com.brisavel.instafilters.controller.UIControllerPixelate;
import com.brisavel.instafilters.controller.UIControllerPosterize;
import com.brisavel.instafilters.controller.UIControllerSepia;
import com.brisavel.instafilters.controller.UIControllerSharpen;
import com.brisavel.instafilters.controller.UIControllerThreshold;
import com.brisavel.instafilters.controller.UIControllerVignette;
import com.brisavel.rsfilterslib.ImageFilterRS;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Array adapter that renders a preview of the thumbnail with each professional filter's defaults.
 */
public class ProfessionalArrayAdapter extends ArrayAdapter<MainListProfessionalDialogFragmenty.FilterValue> {
   private final Context context;
   private Bitmap thumb;
   /**
    * One worker thread runs tasks in submission order, so a reused row's newest task is applied
    * last.
    */
   private final ExecutorService pool = Executors.newSingleThreadExecutor();
   private final ArrayList<Future> poolFuture = new ArrayList<>();
   private int total = 0;
   private int completed = 1;

   public ProfessionalArrayAdapter(Context context, List<MainListProfessionalDialogFragmenty.FilterValue> data, Bitmap photoSource) {
      super(context, R.layout.row_filter_layout, data);
      this.context = context;
      this.thumb = photoSource;
      this.total = data.size();

      try {
         ImageFilterRS.setRenderScriptContext((Activity) getContext());
      } catch (Exception e) {
      }
   }

   /**
    * Holds the lock the task copies under, so recycling cannot overlap a copy.
    */
   public synchronized void destroyCache(boolean reloadAfter) {
      if (thumb != null && !thumb.isRecycled()) {
         thumb.recycle();
      }

      thumb = null;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      Log.i("FilterArrayAdapter", "getView: " + position);
      // First let's verify the convertView is not null
      if (convertView == null)
      {
         // This a new view we inflate the new layout
         LayoutInflater inflater = (LayoutInflater) context.getSystemService(
               Context.LAYOUT_INFLATER_SERVICE);
         // All rows share one layout, so any non-null reused view is kept as it is.
         convertView = inflater.inflate(R.layout.row_filter_layout, parent, false);
      }
      // Get the FilterValue object from the ArrayAdapter position

      TextView labelView = convertView.findViewById(R.id.label);
      ImageView imageView = convertView.findViewById(R.id.thumb_filter);
      MainListProfessionalDialogFragmenty.FilterValue data = getItem(position);
      // The string is looked up by name: the item's name in lower case, so HUE_SATURATION looks up
      // R.string.hue_saturation. getIdentifier returns 0 when no such string exists, and
      // getString(0) throws Resources.NotFoundException.
      labelView.setText(context.getResources().
            getString(context.getResources().
                  getIdentifier(data.name.toString().toLowerCase(), "string", context.getPackageName())));
      // Clears a reused row's earlier preview until this row's task posts its result.
      imageView.setImageDrawable(null);

      //Apply filter
      pool.submit(new FilterTaskProfessional(position, imageView));

      //Return the completed view to render on screen
      return convertView;
   }

   /**
    * The old thumb is recycled under the task lock, and notifyDataSetChanged rebuilds the rows,
    * which queues new tasks against the new thumb.
    */
   public synchronized void setThumb(Bitmap rotatedThumb) {
      destroyCache(false);
      thumb = rotatedThumb;
      notifyDataSetChanged();
   }

   private final class FilterTaskProfessional implements Callable<String> {
      private final ImageView imageView;
      /**
       * The row position, used as the index into FILTER.
       */
      private int filter;

      FilterTaskProfessional(int filter, ImageView filterImageView) {
         this.filter = filter;
         imageView = filterImageView;
      }

      @Override
      public String call() {
         // Only the position picks the filter, so the data list must follow FILTER's declared
         // order. A position past the last constant throws ArrayIndexOutOfBoundsException.
         ImageFilterController.FILTER currentFilter = ImageFilterController.FILTER.values()[filter];
         //Copy photo, under the adapter's lock so setThumb cannot recycle the thumb during it
         Bitmap bitmap;
         synchronized (ProfessionalArrayAdapter.this) {
            bitmap = thumb.copy(Bitmap.Config.ARGB_8888, false);
         }
         // A constant with no case here leaves the copy as it is, so the row shows the plain
         // thumb.
         switch (currentFilter) {
         case COLOR_BALANCE:
            bitmap = UIControllerColorBalance.applyFilterDefault(bitmap);
            break;
         case EDGE_DOG:
            bitmap = UIControllerEdgeDoG.applyFilterDefault(bitmap);
            break;
         case EXPOSURE:
            bitmap = UIControllerExposure.applyFilterDefault(bitmap);
            break;
         case FLIP:
            bitmap = UIControllerFlip.applyFilterDefault(bitmap);
            break;
         case GLOW:
            bitmap = UIControllerGlow.applyFilterDefault(bitmap);
            break;
         case HUE_SATURATION:
            bitmap = UIControllerHueSaturation.applyFilterDefault(bitmap);
            break;
         case LEVELS:
            bitmap = UIControllerLevels.applyFilterDefault(bitmap);
            break;
         case PIXELATE:
            bitmap = UIControllerPixelate.applyFilterDefault(bitmap);
            break;
         case SEPIA:
            bitmap = UIControllerSepia.applyFilterDefault(bitmap);
            break;
         case SHARPEN:
            bitmap = UIControllerSharpen.applyFilterDefault(bitmap);
            break;
         case BLUR:
            bitmap = UIControllerBlur.applyFilterDefault(bitmap);
            break;
         case THRESHOLD:
            bitmap = UIControllerThreshold.applyFilterDefault(bitmap);
            break;
         case VIGNETTE:
            bitmap = UIControllerVignette.applyFilterDefault(bitmap);
            break;
         case POSTERIZE:
            bitmap = UIControllerPosterize.applyFilterDefault(bitmap);
            break;
         }
         if (imageView != null) {
            // The anonymous Runnable can capture only effectively final locals, and bitmap is
            // reassigned in the switch.
            final Bitmap finalOutFilterBmp = bitmap;
            ((Activity) context).runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // This runs on the UI thread and recycles the bitmap the row shows now, right
                  // before the new result replaces it, so it is never drawn recycled.
                  if (imageView.getDrawable() != null) {
                     Bitmap oldBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                     if (oldBitmap != null && !oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                     }
                  }
                  // The view keeps its own copy, so the filter output is recycled right after, and
                  // the row's next result recycles this copy.
                  imageView.setImageBitmap(finalOutFilterBmp.copy(Bitmap.Config.ARGB_8888, false));
                  imageView.postInvalidate();
                  if (finalOutFilterBmp != null && !finalOutFilterBmp.isRecycled())
                     finalOutFilterBmp.recycle();
               }
            });
         }
         // Counted on the pool thread for the log, before the posted UI update has necessarily
         // run.
         completed++;
         Log.d("ImageFilterRS", "Cargada Completa" + completed + " de " + total);
         return "Run";
      }
   }
}
