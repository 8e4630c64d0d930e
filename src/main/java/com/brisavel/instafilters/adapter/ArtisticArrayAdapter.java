/*
 * Adapter that shows one row per artistic preset, each row holding the shared thumbnail and a
 * filtered copy of it. getView builds or reuses the row and then submits a FilterTaskArtistic to a
 * single-thread executor. That task copies the thumb under the adapter's lock, runs the matching
 * preset and hands the result to the UI thread to display. setThumb and destroyCache change the
 * shared thumb under the same lock. whenCompleted cancels every queued or running task and stops
 * the executor before reporting back. The context must be an Activity, because getView and the
 * task both cast it to one.
 */
package com.brisavel.instafilters.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import com.brisavel.instafilters.MainListArtisticDialogFragment;
import com.brisavel.instafilters.R;
import com.brisavel.instafilters.presets.ImagePresetsBlueWash;
import com.brisavel.instafilters.presets.ImagePresetsBlur;
import com.brisavel.instafilters.presets.ImagePresetsController;
import com.brisavel.instafilters.presets.ImagePresetsDownlight;
import com.brisavel.instafilters.presets.ImagePresetsEmboss;
import com.brisavel.instafilters.presets.ImagePresetsFadedColors;
import com.brisavel.instafilters.presets.ImagePresetsGreyScale;
import com.brisavel.instafilters.presets.ImagePresetsInvert;
import com.brisavel.instafilters.presets.ImagePresetsMagicPen;
import com.brisavel.instafilters.presets.ImagePresetsNostalgia;
import com.brisavel.instafilters.presets.ImagePresetsOldPhoto;
import com.brisavel.instafilters.presets.ImagePresetsPosterize;
import com.brisavel.instafilters.presets.ImagePresetsRetro;
import com.brisavel.instafilters.presets.ImagePresetsSepia;
import com.brisavel.instafilters.presets.ImagePresetsSharpen;
import com.brisavel.instafilters.presets.ImagePresetsSketch;
import com.brisavel.instafilters.presets.ImagePresetsSoftGlow;
import com.brisavel.instafilters.presets.ImagePresetsSunshine;
import com.brisavel.instafilters.presets.ImagePresetsVintage;
import com.brisavel.instafilters.presets.ImagePresetsYellowGlow;
import com.brisavel.rsfilterslib.ImageFilterRS;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ArtisticArrayAdapter extends ArrayAdapter<MainListArtisticDialogFragment.PresetValue> {
  /**
   * One worker thread, so filter tasks run one at a time in the order their rows were bound.
   */
  private final ExecutorService pool;
  /**
   * Holds every Future submitted by getView so that whenCompleted can cancel them; entries are
   * never removed.
   */
  private final ArrayList<Future> poolFuture = new ArrayList<>();
  private final Context context;
  private Bitmap thumb;
  /**
   * Row count taken in the constructor; it is used only in the progress log.
   */
  private int total = 0;
  /**
   * Counter of finished tasks, starting at 1. It is only logged.
   */
  private int completed = 1;

  public ArtisticArrayAdapter(
      Context context,
      List<MainListArtisticDialogFragment.PresetValue> objects,
      Bitmap thumb) {
    super(context, R.layout.row_filter_layout, objects);
    this.context = context;
    this.thumb = thumb;
    pool = Executors.newSingleThreadExecutor();
    total = objects.size();
    try {
      ImageFilterRS.setRenderScriptContext((Activity) getContext());
    } catch (Exception e) {
    }
  }

  /**
   * Recycles the shared thumb and sets it to null. Rows bound after this and before setThumb would
   * fail on thumb.getWidth().
   */
  public synchronized void destroyCache(boolean freeMemory) {
    if (thumb != null && !thumb.isRecycled()) {
      thumb.recycle();
    }
    thumb = null;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Log.i("FilterArrayAdapter", "getView: " + position);
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View rowView;
    // The last position is a footer that says there are no more items. A FrameLayout convertView
    // is taken to be a footer, and any other view is taken to be a filter row, so the two kinds of
    // view are never mixed up on reuse.
    if (position == this.getCount() - 1) {
      if (convertView == null || !(convertView instanceof FrameLayout)) {
        return inflater.inflate(R.layout.recycler_item_no_more, parent, false);
      } else {
        return convertView;
      }
    } else {
      if (convertView == null || convertView instanceof FrameLayout) {
        rowView = inflater.inflate(R.layout.row_artistic_filter_layout, parent, false);
      } else {
        rowView = convertView;
      }
    }

    final ImageView imageView = rowView.findViewById(R.id.thumb_filter);
    RelativeLayout thumb_filter_container =
        rowView.findViewById(R.id.thumb_filter_container);
    // Each preview fills the window width. Its height keeps the thumb's aspect ratio but is capped
    // at the width. For example, with a width of 1080 and a 400x300 thumb, the height is 2.7*300 =
    // 810. A 300x600 thumb gives 2160, which is capped to 1080.
    int deviceWidth = ((Activity) getContext()).getWindow().getDecorView().getWidth();
    thumb_filter_container.getLayoutParams().width = deviceWidth;
    thumb_filter_container.getLayoutParams().height =
        Math.min(
            deviceWidth,
            (int) ((deviceWidth / (float) thumb.getWidth()) * thumb.getHeight()));
    thumb_filter_container.requestLayout();

    ImageView imageOriginal = rowView.findViewById(R.id.image_original);
    ImageButton btnOriginal = rowView.findViewById(R.id.btn_original);
    imageOriginal.setImageBitmap(thumb);
    // While the button is held, the filtered image is hidden so the original underneath shows.
    // Returning false lets the touch continue to the button's other handlers.
    btnOriginal.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
              imageView.setVisibility(View.GONE);
            }
            if ((event.getAction() == MotionEvent.ACTION_UP)
                || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
              imageView.setVisibility(View.VISIBLE);
            }

            return false;
          }
        });

    TextView label = rowView.findViewById(R.id.label);
    // The label is a string resource whose name is the preset name in lower case. If no such
    // resource exists, getIdentifier returns 0 and getString throws Resources.NotFoundException.
    MainListArtisticDialogFragment.PresetValue current = getItem(position);
    label.setText(
        context
            .getResources()
            .getString(
                context
                    .getResources()
                    .getIdentifier(
                        current.name.toString().toLowerCase(),
                        "string",
                        context.getPackageName())));
    RelativeLayout action_bar_filter = rowView.findViewById(R.id.action_bar_filter);
    action_bar_filter.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {}
        });
    Drawable originalImage = btnOriginal.getDrawable();
    // Gives the compare button the same colour as the label text.
    DrawableCompat.setTint(originalImage, label.getCurrentTextColor());
    // Clears any image a reused row was still showing, until this row's own filter result arrives.
    imageView.setImageDrawable(null);
    // The position is passed as the preset index, so row order has to match PRESETS order.
    poolFuture.add(pool.submit(new FilterTaskArtistic(position, imageView)));
    return rowView;
  }

  /**
   * Recycles the old thumb before storing the new one, all under the lock that filter tasks take
   * while they copy it. notifyDataSetChanged then rebinds the rows, which queues new filter tasks
   * for the new thumb.
   */
  public synchronized void setThumb(Bitmap bitmap) {
    destroyCache(false);
    this.thumb = bitmap;
    notifyDataSetChanged();
  }

  /**
   * Cancels every task with interrupt and shuts the executor down, then waits up to 10 seconds.
   * The callback receives true only if the executor terminated within that time. After this, the
   * executor rejects any submit from getView.
   */
  public void whenCompleted(final BasicArrayAdapter.Completed completed) {
    boolean terminated = false;
    for (int i = 0; i < poolFuture.size(); i++) {
      poolFuture.get(i).cancel(true);
    }
    pool.shutdownNow();
    try {
      terminated = pool.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
    }
    completed.completed(terminated);
  }

  public interface Completed {
    void completed(boolean success);
  }

  private final class FilterTaskArtistic implements Callable<String> {
    private final ImageView imageView;
    private int preset;

    /**
     * num is the row position from getView, used as an index into PRESETS.values().
     */
    FilterTaskArtistic(int num, ImageView imageView) {
      super();
      preset = num;
      this.imageView = imageView;
    }

    @Override
    public String call() {
      // A position past the last preset throws ArrayIndexOutOfBoundsException, and the Future
      // captures it.
      ImagePresetsController.PRESETS p = ImagePresetsController.PRESETS.values()[preset];
      // Filters work on a copy, so the shared thumb is left as it was for the other rows. The copy
      // is taken under the adapter's lock, so setThumb cannot recycle the thumb during it.
      Bitmap outFilterBmp;
      synchronized (ArtisticArrayAdapter.this) {
        outFilterBmp = thumb.copy(Bitmap.Config.ARGB_8888, false);
      }
      // A preset with no case here leaves the copy unfiltered.
      switch (p) {
        case VINTAGE:
          outFilterBmp = ImagePresetsVintage.applyFilter(outFilterBmp);
          break;
        case OLD_PHOTO:
          outFilterBmp = ImagePresetsOldPhoto.applyFilter(outFilterBmp);
          break;
        case GREY_SCALE:
          outFilterBmp = ImagePresetsGreyScale.applyFilter(outFilterBmp);
          break;
        case SEPIA:
          outFilterBmp = ImagePresetsSepia.applyFilter(outFilterBmp);
          break;
        case RETRO:
          outFilterBmp = ImagePresetsRetro.applyFilter(outFilterBmp);
          break;
        case SUNSHINE:
          outFilterBmp = ImagePresetsSunshine.applyFilter(outFilterBmp);
          break;
        case DOWNLIGHT:
          outFilterBmp = ImagePresetsDownlight.applyFilter(outFilterBmp);
          break;
        case BLUE_WASH:
          outFilterBmp = ImagePresetsBlueWash.applyFilter(outFilterBmp);
          break;
        case NOSTALGIA:
          outFilterBmp = ImagePresetsNostalgia.applyFilter(outFilterBmp);
          break;
        case YELLOW_GLOW:
          outFilterBmp = ImagePresetsYellowGlow.applyFilter(outFilterBmp);
          break;
        case FADED_COLORS:
          outFilterBmp = ImagePresetsFadedColors.applyFilter(outFilterBmp);
          break;
        case INVERT:
          outFilterBmp = ImagePresetsInvert.applyFilter(outFilterBmp);
          break;
        case SHARPEN:
          outFilterBmp = ImagePresetsSharpen.applyFilter(outFilterBmp);
          break;
        case SOFT_GLOW:
          outFilterBmp = ImagePresetsSoftGlow.applyFilter(outFilterBmp);
          break;
        case MAGIC_PEN:
          outFilterBmp = ImagePresetsMagicPen.applyFilter(outFilterBmp);
          break;
        case POSTERIZE:
          outFilterBmp = ImagePresetsPosterize.applyFilter(outFilterBmp);
          break;
        case SKETCH:
          outFilterBmp = ImagePresetsSketch.applyFilter(outFilterBmp);
          break;
        case BLUR:
          outFilterBmp = ImagePresetsBlur.applyFilter(outFilterBmp);
          break;
        case EMBOSS:
          outFilterBmp = ImagePresetsEmboss.applyFilter(outFilterBmp);
          break;
      }

      if (imageView != null) {
        final Bitmap finalOutFilterBmp = outFilterBmp;
        ((Activity) context)
            .runOnUiThread(
                new Runnable() {
                  public void run() {
                    // The shown bitmap is recycled here on the UI thread, just before the new one
                    // replaces it, so it is never drawn recycled.
                    if (imageView.getDrawable() != null) {
                      Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                      if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                      }
                    }
                    // The view gets its own copy of the result, and the task's bitmap is recycled
                    // right after. The view's copy is the one recycled on the next update of this
                    // row.
                    imageView.setImageBitmap(
                        finalOutFilterBmp.copy(Bitmap.Config.ARGB_8888, false));
                    imageView.postInvalidate();
                    if (finalOutFilterBmp != null && !finalOutFilterBmp.isRecycled()) {
                      finalOutFilterBmp.recycle();
                    }
                  }
                });
      }
      completed++;
      Log.d("ImageFilterRS", "Cargada Completa" + completed + " de " + total);
      // The returned string is never read from the futures.
      return "Run";
    }
  }
}
