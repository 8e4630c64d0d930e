/*
 * Builds one preview row for each basic filter value, plus a "no more" item at the last position.
 * getView sizes each row to the screen width and puts the plain thumb underneath. It then queues a
 * FilterTaskBasic on a single-thread pool. That task copies the shared thumb, applies saturation,
 * brightness and contrast, and posts the result to the row's ImageView on the UI thread. The
 * task's copy, destroyCache and setThumb all hold the adapter's monitor, so the thumb cannot be
 * swapped or recycled mid-copy. whenCompleted shuts the pool down, so no getView may run after it.
 */
package com.brisavel.instafilters.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.brisavel.instafilters.MainListBasicDialogFragment;
import com.brisavel.instafilters.R;
import com.brisavel.instafilters.filter.ImageFilterHueSaturation;
import com.brisavel.rsfilterslib.ImageFilterRS;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Array adapter that renders a filtered preview of the thumbnail for each basic filter value.
 */
public class BasicArrayAdapter extends ArrayAdapter<MainListBasicDialogFragment.BasicFilterValue> {
   /**
    * Used both to inflate rows and, cast to Activity, to post results back to the UI thread.
    */
   private final Context context;
   private Bitmap thumb;
   /**
    * A single thread runs tasks one at a time in submission order. When a reused row gets a newer
    * task, that result is posted after the older one and is what the row ends up showing.
    */
   private final ExecutorService pool = Executors.newSingleThreadExecutor();
   /**
    * Gets one entry per filter row built by getView; whenCompleted reads it to cancel each task.
    */
   private final ArrayList<Future> poolFuture = new ArrayList<>();
   /**
    * total and completed feed only the progress log line in the task.
    */
   private int total = 0;
   private int completed = 1;

   public BasicArrayAdapter(Context context, List<MainListBasicDialogFragment.BasicFilterValue> data, Bitmap photoSource) {
      super(context, R.layout.row_basic_filter_layout, data);
      this.context = context;
      this.thumb = photoSource;
      this.total = data.size();

      // Registers the hosting Activity with ImageFilterRS before any task is queued. The cast
      // needs an Activity, and any exception is swallowed, so the adapter is built either way.
      try {
         ImageFilterRS.setRenderScriptContext((Activity) getContext());
      } catch (Exception e) {
      }
   }

   /**
    * Synchronized so it cannot recycle the thumb while a task is copying it.
    */
   public synchronized void destroyCache(boolean reloadAfter) {
      if (thumb != null && !thumb.isRecycled()) {
         thumb.recycle();
      }

      thumb = null;
   }

   @Override
   public View getView(final int position, View convertView, ViewGroup parent) {
      Log.i("FilterArrayAdapter", "getView: " + position);
      // The last position shows the "no more" item (a FrameLayout), the rest show filter rows
      if (position == getCount() - 1) {
         // Only a FrameLayout can serve as the "no more" item; a reused filter row is replaced by
         // a fresh inflation.
         if (convertView == null || !(convertView instanceof FrameLayout))
         {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                  Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.recycler_item_no_more, parent, false);
         }
         return convertView;
      } else {
         // A FrameLayout passed back from the last position has none of the filter row's views, so
         // it is inflated over.
         if (convertView == null || convertView instanceof FrameLayout)
         {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                  Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_basic_filter_layout, parent, false);
         }
      }

      final ImageView imageView = convertView.findViewById(R.id.thumb_filter);
      final RelativeLayout thumbContainer = convertView.findViewById(R.id.thumb_filter_container);

      int width = ((Activity) getContext()).getWindow().getDecorView().getWidth();
      thumbContainer.getLayoutParams().width = width;
      // Keeps the thumb's aspect ratio at full width, capped at a square. For example, a 400x300
      // thumb on a 1080 px screen gives 1080/400*300 = 810, while a 300x400 thumb gives 1440 and
      // is capped to 1080.
      thumbContainer.getLayoutParams().height =
            Math.min(width, (int) ((float) width / thumb.getWidth() * thumb.getHeight()));
      thumbContainer.requestLayout();

      final ImageView originalImageView = convertView.findViewById(R.id.image_original);
      ImageButton originalButton = convertView.findViewById(R.id.btn_original);
      // The plain thumb sits under the filtered image, so hiding imageView on press reveals it.
      originalImageView.setImageBitmap(thumb);
      //On Touch listener for preview image
      View.OnTouchListener touchListener = new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               //Show original image
               imageView.setVisibility(View.GONE);
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
               //Show images with filter applied
               imageView.setVisibility(View.VISIBLE);
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            return false;
         }
      };

      originalButton.setOnTouchListener(touchListener);
      // Get the BasicFilterValue object from the ArrayAdapter position
      MainListBasicDialogFragment.BasicFilterValue data = getItem(position);
      // Clears the preview left by the position this reused row showed before, so it is not
      // visible while the new task runs.
      imageView.setImageDrawable(null);

      //Apply filter
      poolFuture.add(pool.submit(new FilterTaskBasic(data, imageView)));

      TextView labelView = convertView.findViewById(R.id.label);
      // Brightness and saturation are cast to int, which drops any fractional part toward zero;
      // contrast is shown as it is.
      labelView.setText("B:" + (int) data.brightness + " C:" + data.contrast + " S:" + (int) data.saturation);
      //Set click listener for RelativeLayout (Filter Layout)
      RelativeLayout filterActionRelativeLayout =
            convertView.findViewById(R.id.action_bar_filter);
      filterActionRelativeLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
         }
      });

      //Tint icon with the label text color
      DrawableCompat.setTint(originalButton.getDrawable(), labelView.getCurrentTextColor());

      //Return the completed view to render on screen
      return convertView;
   }

   /**
    * The old thumb is recycled under the same lock the tasks copy under. notifyDataSetChanged then
    * has the list rebuild its rows, so each rebuilt row queues a task against the new thumb.
    */
   public synchronized void setThumb(Bitmap rotatedThumb) {
      destroyCache(false);
      thumb = rotatedThumb;
      notifyDataSetChanged();
   }

   public interface Completed {
      void completed(boolean result);
   }

   /**
    * cancel(true) interrupts a running task and stops queued ones. shutdownNow and
    * awaitTermination then wait up to 10 seconds. The callback gets true only if the pool ended in
    * that time, and false on timeout or interruption. After shutdown, submit throws
    * RejectedExecutionException.
    */
   public void whenCompleted(BasicArrayAdapter.Completed callback) {
      boolean result = false;
      for (int i = 0; i < poolFuture.size(); i++)
         poolFuture.get(i).cancel(true);

      pool.shutdownNow();
      try {
         result = pool.awaitTermination(10, TimeUnit.SECONDS); // Just wait 10 seconds at max
      } catch (InterruptedException e) {
      }
      callback.completed(result);
   }

   private final class FilterTaskBasic implements Callable<String> {
      private final ImageView imageView;
      private final MainListBasicDialogFragment.BasicFilterValue filterValue;

      FilterTaskBasic(MainListBasicDialogFragment.BasicFilterValue filter, ImageView filterImageView) {
         filterValue = filter;
         imageView = filterImageView;
      }

      @Override
      public String call() {
         // Filters a private copy, so this task never modifies the shared thumb. The copy is
         // taken under the adapter's lock, so setThumb cannot recycle the thumb during it.
         final Bitmap bitmap;
         synchronized (BasicArrayAdapter.this) {
            bitmap = thumb.copy(Bitmap.Config.ARGB_8888, false);
         }
         // Hue is fixed at 0; only saturation, brightness and contrast come from the row's value.
         final Bitmap finalOutFilterBmp = new ImageFilterHueSaturation(0, filterValue.saturation, filterValue.brightness, filterValue.contrast).apply(bitmap);
         if (imageView != null) {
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
                  // The view gets its own copy, so the filter output can be recycled at once, and
                  // the next result for this row recycles that copy.
                  imageView.setImageBitmap(finalOutFilterBmp.copy(Bitmap.Config.ARGB_8888, false));
                  imageView.postInvalidate();
                  if (finalOutFilterBmp != null && !finalOutFilterBmp.isRecycled())
                     finalOutFilterBmp.recycle();
               }
            });
         }
         // Counted on the pool thread once the update is posted, not once it has run on the UI
         // thread.
         completed++;
         Log.d("ImageFilterRS", "Cargada Completa" + completed + " de " + total);
         return "Run";
      }
   }
}
