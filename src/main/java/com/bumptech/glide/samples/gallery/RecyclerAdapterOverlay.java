/*
 * Binds a mixed list of picker items (header rows, clear rows, folders, frames, backgrounds,
 * overlays and ai items) to views for a picker dialog fragment, loading images with Glide and
 * layering them over a preview of the user's image. Overlay and ai items inside a folder get a
 * blended preview rendered on a single-thread pool by FilterTaskOverlay, whose result is posted
 * back only if the holder still shows that item. Two seek bars change shared state (the opacity
 * level here and the static ImageViewMask.factor) and force a full rebind. A tap opens a
 * subfolder, returns the item to the fragment as its result, or for overlay and ai items starts
 * FilterThreadOverlay, which blends the overlay into the file at imagePath, saves it in place,
 * sets the result and dismisses the dialog. Lock badges and per-holder countdown timers come from
 * each item's vipDate and the activity's purchase state, and cancelAllTimers stops every timer
 * still running.
 */
package com.bumptech.glide.samples.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisavel.frameworkapps.OnPurchaseListener;
import com.brisavel.frameworkappsads.AdActivity;
import com.brisavel.frameworkappsads.FrameworkAppsActivityAds;
import com.brisavel.frameworkappsutils.ProgressDialog;
import com.brisavel.imageviewmask.ImageViewMask;
import com.brisavel.rsfilterslib.ImageByteBuffer;
import com.brisavel.rsfilterslib.ImageFilterRS;
import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.samples.gallery.filter.ImageFilterOverlay;
import com.bumptech.glide.samples.gallery.presets.ImagePresetsSpecialEffects;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.bumptech.glide.util.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A {@link RecyclerView.Adapter} that shows {@link MediaStoreData} items and their filtered previews.
 */
public class RecyclerAdapterOverlay extends RecyclerView.Adapter<RecyclerAdapterOverlay.ListViewHolder>
    implements ListPreloader.PreloadSizeProvider<MediaStoreData>,
    ListPreloader.PreloadModelProvider<MediaStoreData> {

  private static final String ADMOB_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

  private final boolean STARTED_VIDEO_MUTED = true;

  // Single-thread pool that renders the overlay previews.
  private final ExecutorService pool = Executors.newFixedThreadPool(1);

  /**
   * Static, so every instance shares it; the constructor sets it to the screen width over 720,
   * e.g. 1080 px gives 1.5.
   */
  private static float scale = 1f;
  private final TextView factorValue;
  private final TextView opacityValue;
  /**
   * Every countdown timer started by setRewardVIPCountdown, kept so cancelAllTimers can stop them;
   * a timer is removed again when its holder is rebound.
   */
  private List<CountDownTimer> activeTimers = new ArrayList<>();
  /**
   * Item ids come from each element's rowId, and the adapter declares stable ids, so rowIds are
   * expected to differ between items.
   */
  private List<MediaStoreData> data;

  /**
   * Base request with fit-center; every load clones it first so per-item signature, thumbnail and
   * listener settings never leak between items.
   */
  private final RequestBuilder<Drawable> requestBuilder;
  private final int width;
  /**
   * The user's image: drawn in each preview, used as the input that FilterTaskOverlay blends
   * overlays onto, and its aspect ratio sizes the overlay and ai rows.
   */
  private final Bitmap previewBitmap;
  private final int screenWidth;
  private final Bitmap maskPreviewBitmap;
  private final Bitmap previewBackgroundBitmap;
  private final Bitmap previewBackgroundWithoutImageBitmap;
  private final Bitmap previewForegroundBitmap;
  private final SeekBar seekBarFactor;
  private final Bitmap previewFrameBitmap;
  /**
   * When false, most preview layers are cleared on bind; only shape frames keep showing the image.
   */
  private boolean isPreview = true;
  private final ImagePickerDialogFragment imagePickerDialogFragment;
  /**
   * Null at the top level; together with subfolder and the second item's subfolder it decides
   * whether rows are shown as folder entries or as items inside a folder.
   */
  private String folder = null;
  private boolean isBorder = false;
  private boolean isShadow = false;
  /**
   * Geometry passed unchanged to ImageViewMask.setFrameMatrix for frames that cover only part of
   * the 512 by 512 frame area.
   */
  private RectF maskRect = new RectF();
  private int adjustBorder = 0;
  private int adjustShadow = 0;
  private int bitmapOriginalWidth = 0;
  private int bitmapOriginalHeight = 0;
  private boolean isSearchResult;
  private String subfolder = null;
  /**
   * Shown when an item inside a folder is tapped; each completion path, success, failure or
   * cancelled purchase, dismisses it on the UI thread.
   */
  ProgressDialog progressDialog = null;

  /**
   * Overlay strength handed to both filters, progress over 100 from the opacity bar, and 1 until
   * that bar moves.
   */
  float level;

  /**
   * True only when folder equals "Flare"; isRotable is true only when it equals "Bokeh". Both are
   * fixed at construction and passed to both filters.
   */
  boolean isFlare;
  boolean isRotable;

  /**
   * Path of the image that FilterThreadOverlay reads, filters and overwrites as a JPEG.
   */
  String imagePath;

  /**
   * Only its scroll state is read, to decide whether an overlay preview is reset during bind.
   */
  RecyclerView recyclerView;


  /**
   * Width and height of the first inflated item, recorded on its first pre-draw; it stays null
   * before that, so getPreloadSize returns null until then.
   */
  private int[] actualDimensions;

  /**
   * Takes the preview bitmaps, frame geometry and folder context for one listing, builds the Glide
   * base request, creates the progress dialog, hooks both seek bars to rebind the list on change,
   * and prepares the filter library with the activity.
   */
  public RecyclerAdapterOverlay(
      ImagePickerDialogFragment imagePickerDialogFragment,
      List<MediaStoreData> data,
      RequestManager requestManager,
      Bitmap previewBitmap,
      Bitmap maskPreviewBitmap, Bitmap previewBackgroundBitmap, Bitmap previewForegroundBitmap,
      Bitmap previewBackgroundWithoutImageBitmap, Bitmap previewFrameBitmap,
      String folder, String subfolder, boolean isBorder, boolean isShadow,
      RectF maskRect, int adjustBorder, int adjustShadow,
      int bitmapOriginalWidth, int bitmapOriginalHeight, int width,String imagePath,
      SeekBar opacitySeekBar, RecyclerView recyclerView,
      SeekBar seekBarFactor, TextView opacityValue, TextView factorValue
  ) {
    // With a 1080 px wide screen this gives 1080 / 720 = 1.5.
    scale = imagePickerDialogFragment.getResources().getDisplayMetrics().widthPixels / 720f;
    this.factorValue = factorValue;
    this.opacityValue = opacityValue;
    this.data = data;
    this.previewBitmap = previewBitmap;
    this.previewForegroundBitmap = previewForegroundBitmap;
    this.maskPreviewBitmap = maskPreviewBitmap;
    this.previewBackgroundBitmap = previewBackgroundBitmap;
    this.previewBackgroundWithoutImageBitmap = previewBackgroundWithoutImageBitmap;
    this.previewFrameBitmap = previewFrameBitmap;
    this.imagePickerDialogFragment = imagePickerDialogFragment;
    this.folder = folder;
    this.subfolder = subfolder;
    this.isBorder = isBorder;
    this.isShadow = isShadow;
    this.maskRect = maskRect;
    this.adjustBorder = adjustBorder;
    this.adjustShadow = adjustShadow;
    this.bitmapOriginalWidth = bitmapOriginalWidth;
    this.bitmapOriginalHeight = bitmapOriginalHeight;
    this.width = width;

    this.recyclerView = recyclerView;

    this.requestBuilder =
        requestManager.asDrawable().fitCenter();

    this.seekBarFactor = seekBarFactor;

    // Stable ids from rowId let RecyclerView keep holders matched to items across
    // notifyDataSetChanged calls from the seek bars.
    setHasStableIds(true);

    screenWidth = getScreenWidth(imagePickerDialogFragment.getActivity());

    if (progressDialog == null) {
      // The dialog is made non-cancelable, so the user cannot close it while an item is being
      // processed; the dismiss calls elsewhere close it.
      progressDialog = new ProgressDialog(imagePickerDialogFragment.getActivity());
      progressDialog.setCancelable(false);
      progressDialog.setMessage(imagePickerDialogFragment.getText(R.string.processing));
    }

    if (opacitySeekBar != null) {
      // The label shows half the raw progress: progress 100 reads ": 50" while level becomes 1.0.
      opacityValue.setText(": " + opacitySeekBar.getProgress() / 2);
      opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
          opacityValue.setText(": " + progress / 2);
          // Rebinding every row lets overlay previews be re-rendered with the new level.
          level = seekBar.getProgress() / 100f;
          RecyclerAdapterOverlay.this.notifyDataSetChanged();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
      });
    }

    if (seekBarFactor != null) {
      factorValue.setText(": " + seekBarFactor.getProgress());
      // Maps progress linearly from 0.5 upward: progress 0 gives (0 + 50) / 100 = 0.5, progress
      // 100 gives (50 + 50) / 100 = 1.0. The field is static, so it applies to every ImageViewMask
      // at once.
      ImageViewMask.factor = ((seekBarFactor.getProgress() / 2f + 50f) / 100f);
      seekBarFactor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
          factorValue.setText(": " + progress);
          ImageViewMask.factor = ((progress / 2f + 50f) / 100f);
          RecyclerAdapterOverlay.this.notifyDataSetChanged();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
      });
    }

    // Set after the listeners because they fire only on changes, so the opacity bar's starting
    // position does not affect level until it is moved.
    level = 1;
    isFlare = folder != null && folder.equals("Flare");
    isRotable = folder != null && folder.equals("Bokeh");

    this.imagePath = imagePath;

    try {
      // The filters need the activity as context before any image is processed; a failure here is
      // swallowed and construction continues.
      ImageFilterRS.setRenderScriptContext(imagePickerDialogFragment.getActivity());
    } catch (Exception e) {
    }
  }

  /**
   * Finishes a tap on an item inside a folder. Touches on the activity window are blocked first so
   * a second tap cannot start another result; overlay and ai items then hand off to a daemon
   * FilterThreadOverlay, which sets the result and dismisses itself, and all other items are
   * returned directly.
   */
  private void generateResult(MediaStoreData current) {
    imagePickerDialogFragment.getActivity().getWindow()
            .setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    String value = current.type + ":" + current.url;

    try {
      URLDecoder.decode(value, "UTF-8");
    } catch (UnsupportedEncodingException ignored) {
    }

    // Overlay and ai items need the image rendered before a result exists, so both start the same
    // filtering thread; daemon status keeps it from holding the process open.
    if (MediaStoreData.Type.overlays == current.type) {
      FilterThreadOverlay filterThreadOverlay = new FilterThreadOverlay(current, this, imagePath, level, isFlare,isRotable);
      filterThreadOverlay.setDaemon(true);
      filterThreadOverlay.start();
    } else if (MediaStoreData.Type.ai == current.type) {
      FilterThreadOverlay filterThreadOverlay = new FilterThreadOverlay(current, this, imagePath, level, isFlare,isRotable);
      filterThreadOverlay.setDaemon(true);
      filterThreadOverlay.start();
    } else {

      Intent returnIntent = new Intent();
      returnIntent.putExtra(MediaStoreData.class.getName(), current);

      // The subscription prompt flag is set only for a non-empty vipDate whose deadline is still
      // in the future and a user who is not VIP, i.e. a time-limited reward item being used before
      // it expires.
      if (current.vipDate != null && !current.vipDate.equals("") && !((AdActivity) imagePickerDialogFragment.getActivity()).frameworkAppsPurchase.isVIP() && getMillisToDeadline(current) > 0) {
        returnIntent.putExtra("showSubscriptionDialog", true);
      }

      imagePickerDialogFragment.setResult(Activity.RESULT_OK, returnIntent);

      // Dismissal is posted to the UI thread so this works whichever thread generateResult is
      // reached from, including the purchase-success callback.
      imagePickerDialogFragment.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressDialog.dismiss();
          imagePickerDialogFragment.dismiss();
        }
      });
    }

  }

  /**
   * Parses vipDate as "yyyy-MM-dd HH:mm:ss" in the device's default time zone and returns the
   * milliseconds left until it: positive while in the future, negative once past, and 0 when the
   * date is null, empty or unparsable. A deadline one hour ahead gives about 3,600,000.
   */
  private long getMillisToDeadline(MediaStoreData current) {
    String date = current.vipDate;
    if (current.vipDate != null && !current.vipDate.equals("")) {
      try {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime() - System.currentTimeMillis();
      } catch (Exception ignored) {}
    }
    return 0;
  }

  /**
   * Pixel width of the default display; checkNotNull throws if the window service is missing.
   */
  private static int getScreenWidth(Context context) {
    WindowManager wm = Preconditions.checkNotNull(
        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
    Display display = wm.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    return size.x;
  }

  /**
   * vipDate encodes three states: null for a free item, empty for a VIP-only item, and a date for
   * a reward item unlocked until that time. This sets the badges for the item, cancels any timer
   * left on the recycled holder, and for reward items still running starts a per-second timer that
   * shows whole days left and switches the badges when it ends.
   */
  private void setRewardVIPCountdown(final ListViewHolder viewHolder, final MediaStoreData current) {
    boolean foldervip = current.vipDate != null;
    boolean folderreward = foldervip && !current.vipDate.equals("");
    String date = current.vipDate;

    long millisLeft = 0;
    if (folderreward) {
      try {
        millisLeft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime()
            - System.currentTimeMillis();
      } catch (Exception ignored) {
      }
    }

    // First pass at the badges; the block after the timer is cancelled sets them again for VIP
    // users and for the non-countdown cases.
    viewHolder.folderIcon.setVisibility(((AdActivity) imagePickerDialogFragment.getActivity()).frameworkAppsPurchase.isVIP() || foldervip ? View.VISIBLE : View.GONE);
    viewHolder.folderHD.setVisibility(((AdActivity) imagePickerDialogFragment.getActivity()).frameworkAppsPurchase.isPremium() ? View.VISIBLE : View.GONE);


    if (foldervip && ((AdActivity) imagePickerDialogFragment.getActivity()).frameworkAppsPurchase.isVIP()) {
      viewHolder.folderVip.setVisibility(View.GONE);
      viewHolder.folderReward.setVisibility(View.GONE);
    } else if (foldervip && ((AdActivity) imagePickerDialogFragment.getActivity()).frameworkAppsPurchase.isPremium()) {
      viewHolder.folderVip.setVisibility(View.VISIBLE);
      viewHolder.folderReward.setVisibility(View.GONE);
    } else {
      viewHolder.folderVip.setVisibility(folderreward ? View.GONE : View.VISIBLE);
      viewHolder.folderReward.setVisibility(folderreward ? View.VISIBLE : View.GONE);
    }


    // A recycled holder may still carry the timer of the item it showed before; without cancelling
    // it, that timer would keep writing its countdown and its onFinish would reset this item's
    // badges.
    if (viewHolder.countDownTimer != null) {
      viewHolder.countDownTimer.cancel();
      activeTimers.remove(viewHolder.countDownTimer);
      viewHolder.countDownTimer = null;
    }

    // A VIP user sees everything unlocked and no countdown, whatever the item's state.
    if (((AdActivity) imagePickerDialogFragment.getActivity()).frameworkAppsPurchase.isVIP()) {
      viewHolder.folderIcon.setVisibility(View.VISIBLE);
      viewHolder.folderHD.setVisibility(View.VISIBLE);
      viewHolder.folderVip.setVisibility(View.GONE);
      viewHolder.folderReward.setVisibility(View.GONE);
      viewHolder.countdown.setVisibility(View.GONE);
    } else {
      // Only reward items, or VIP-only items shown to a premium user, reach the countdown branch;
      // free items and VIP-only items for other users get static badges.
      if(!folderreward && (!foldervip || !((AdActivity) imagePickerDialogFragment.getActivity()).frameworkAppsPurchase.isPremium())) {
        updateIconsFolder(viewHolder, foldervip, folderreward, null);
      } else {
        try {
          // A VIP-only item seen by a premium user arrives here with millisLeft 0, so no countdown
          // shows and the else branch below sets its badges.
          viewHolder.countdown.setVisibility(millisLeft <= 0 ? View.GONE : View.VISIBLE);

          if (millisLeft > 0) {

            final boolean isFolderVip = foldervip;
            final boolean isFolderReward = folderreward;

            // Counts down from the remaining time with a tick every 1000 ms.
            viewHolder.countDownTimer =
                    new CountDownTimer(millisLeft, 1000) {
                      @Override
                      public void onTick(long millisUntilFinished) {
                        // Splits the remaining time into days, hours, minutes and seconds, each
                        // the remainder below the next larger unit.
                        long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                        long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(days);
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));

                        // Any part of a day left counts as a full day: 2 days 3 hours shows "3d",
                        // while exactly 2 days 0:00:00 shows "2d". Leftover milliseconds under one
                        // second are not counted.
                        long restDays = hours + minutes + seconds > 0 ? days + 1 : days;

                        String countdownText = String.format(Locale.getDefault(), "%dd", restDays);

                        viewHolder.countdownText.setText(countdownText);
                      }

                      @Override
                      public void onFinish() {
                        // When the deadline passes, a null date gives millisLeft 0, so the reward
                        // badge is replaced by the VIP badge and the countdown is hidden.
                        updateIconsFolder(viewHolder, isFolderVip, isFolderReward, null);
                      }
                    }.start();
            // Registered so cancelAllTimers can stop it along with the others.
            activeTimers.add(viewHolder.countDownTimer);
          } else {
            // millisLeft is not positive here, so updateIconsFolder re-parses the date, finds no
            // time left and shows the expired state.
            updateIconsFolder(viewHolder, foldervip, folderreward, date);
          }
        } catch (Exception ignored) {
          updateIconsFolder(viewHolder, foldervip, folderreward, null);
        }
      }
    }
  }

  /**
   * Sets the badges from the user's tier and the item's state. The Boolean parameters are unboxed,
   * so they must not be null. For premium and free users the same table applies: an active reward
   * shows icon, HD and reward; an expired reward or a VIP-only item shows icon, HD and VIP; a free
   * item hides the icon and shows HD only for premium users.
   */
  private void updateIconsFolder(ListViewHolder holder, Boolean isFolderVip, Boolean isFolderReward, String date) {
    long millisLeft = 0;
    // A null date, as passed by onFinish and the static-badge paths, leaves millisLeft at 0, which
    // counts as expired or not applicable.
    if (date != null) {
      try {
        millisLeft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime() - System.currentTimeMillis();
      } catch (Exception ignored) {
      }
    }

    if (isFolderReward && millisLeft > 0) {
      holder.countdown.setVisibility(View.VISIBLE);
    } else {
      holder.countdown.setVisibility(View.GONE);
    }

    // VIP status wins over everything else, so these users never see a lock or reward badge.
    if (((AdActivity) imagePickerDialogFragment.getActivity()).frameworkAppsPurchase.isVIP()) {
      holder.folderIcon.setVisibility(View.VISIBLE);
      holder.folderHD.setVisibility(View.VISIBLE);
      holder.folderVip.setVisibility(View.GONE);
      holder.folderReward.setVisibility(View.GONE);

    } else if (((AdActivity) imagePickerDialogFragment.getActivity()).frameworkAppsPurchase.isPremium()) {
      if (isFolderReward) {
        if (millisLeft > 0) {
          holder.folderIcon.setVisibility(View.VISIBLE);
          holder.folderHD.setVisibility(View.VISIBLE);
          holder.folderVip.setVisibility(View.GONE);
          holder.folderReward.setVisibility(View.VISIBLE);
        } else {
          holder.folderIcon.setVisibility(View.VISIBLE);
          holder.folderHD.setVisibility(View.VISIBLE);
          holder.folderVip.setVisibility(View.VISIBLE);
          holder.folderReward.setVisibility(View.GONE);
        }
      } else if (isFolderVip) {
        holder.folderIcon.setVisibility(View.VISIBLE);
        holder.folderHD.setVisibility(View.VISIBLE);
        holder.folderVip.setVisibility(View.VISIBLE);
        holder.folderReward.setVisibility(View.GONE);
      } else {
        holder.folderIcon.setVisibility(View.GONE);
        holder.folderHD.setVisibility(((AdActivity) imagePickerDialogFragment.getActivity()).frameworkAppsPurchase.isPremium() ? View.VISIBLE : View.GONE);
        holder.folderVip.setVisibility(View.GONE);
        holder.folderReward.setVisibility(View.GONE);
      }
    } else { // free user
      if (isFolderReward) {
        if (millisLeft > 0) {
          holder.folderIcon.setVisibility(View.VISIBLE);
          holder.folderHD.setVisibility(View.VISIBLE);
          holder.folderVip.setVisibility(View.GONE);
          holder.folderReward.setVisibility(View.VISIBLE);
        } else {
          holder.folderIcon.setVisibility(View.VISIBLE);
          holder.folderHD.setVisibility(View.VISIBLE);
          holder.folderVip.setVisibility(View.VISIBLE);
          holder.folderReward.setVisibility(View.GONE);
        }
      } else {
        if (isFolderVip) {
          holder.folderIcon.setVisibility(View.VISIBLE);
          holder.folderHD.setVisibility(View.VISIBLE);
          holder.folderVip.setVisibility(View.VISIBLE);
          holder.folderReward.setVisibility(View.GONE);
        } else {
          holder.folderIcon.setVisibility(View.GONE);
          holder.folderHD.setVisibility(((AdActivity) imagePickerDialogFragment.getActivity()).frameworkAppsPurchase.isPremium() ? View.VISIBLE : View.GONE);
          holder.folderVip.setVisibility(View.GONE);
          holder.folderReward.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Stops every countdown started through setRewardVIPCountdown and empties the list; it is meant
   * for when the list's views go away, because running timers keep references to their holders.
   */
  public void cancelAllTimers() {
    for (CountDownTimer timer : activeTimers) {
      timer.cancel();
    }
    activeTimers.clear();
  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  @Override
  public long getItemId(int position) {
    return data.get(position).rowId;
  }

  @Override
  public int getItemViewType(int position) {
    // The enum ordinal is the view type, so onCreateViewHolder maps the same ordinals back to
    // layouts and sizes.
    return data.get(position).type.ordinal();
  }

  @Override
  public List<MediaStoreData> getPreloadItems(int position) {
    // One item per position; an empty list or a position past the end yields nothing to preload.
    return data.isEmpty()
        ? Collections.<MediaStoreData>emptyList()
        : position >= data.size()
            ? Collections.<MediaStoreData>emptyList()
            : Collections.singletonList(data.get(position));
  }


  @Override
  public RequestBuilder<Drawable> getPreloadRequestBuilder(MediaStoreData item) {
    // Orientation is fixed at 0, so the signature changes only with the url or rowId.
    MediaStoreSignature signature =
        new MediaStoreSignature(item.url, item.rowId, /*orientation=*/ 0);

    if (item.type == MediaStoreData.Type.overlays || item.type == MediaStoreData.Type.ai) {
      return requestBuilder.clone().load(item.getThumbnailUrl());
    } else if (item.type == MediaStoreData.Type.frames) {
      return requestBuilder.clone().signature(signature).load(item.url);
    } else if (item.type == MediaStoreData.Type.backgrounds) {
      return  requestBuilder
          .clone()
          .signature(signature)
          .load(item.url)
          .thumbnail(requestBuilder
                          .clone()
                          .load(item.getThumbnailUrl()))
          .transition(DrawableTransitionOptions.withCrossFade());
    }

    // Other item types return null, so no preload request is built for them.
    return null;
  }

  @Override
  public int[] getPreloadSize(MediaStoreData item, int adapterPosition, int perItemPosition) {
    // Every item gets the same size, the one measured from the first created view.
    return actualDimensions;
  }

  /**
   * Switches preview layers on or off and rebinds every row so the change shows at once.
   */
  public void isPreview(boolean isPreview) {
    this.isPreview = isPreview;
    notifyDataSetChanged();
  }

  /**
   * Updates the folder context without rebinding; the caller must notify the adapter for rows to
   * pick it up.
   */
  void isSearchResult(boolean isSearchResult, String folder, String subfolder) {
    this.isSearchResult = isSearchResult;
    this.folder = folder;
    this.subfolder = subfolder;
  }

  /**
   * Loads the row's images, fills its preview layers and installs the tap handler, all chosen by
   * item type and by whether the list is inside a folder. Any exception inside the try ends the
   * bind early and is swallowed.
   */
  @Override
  public void onBindViewHolder(final ListViewHolder viewHolder, int position) {
    final MediaStoreData current = data.get(position);
    viewHolder.item = current;
    final MediaStoreSignature signature =
        new MediaStoreSignature(current.url, current.rowId, /*orientation=*/ 0);

    // The inside-a-folder test, repeated through this class: folder is set and either subfolder is
    // set or the item at index 1 has no subfolder. Inside a folder, frames draw into the frame
    // view and everything else into background.
    final ImageView imageView = folder != null && (subfolder != null || data.get(1).subfolder == null) && current.type == MediaStoreData.Type.frames
        ? viewHolder.frame
        : viewHolder.background;

    // A layout without the chosen image view leaves the row unbound.
    if (imageView == null) {
      return;
    }

    try {

      // Header rows and clear rows show just their title.
      if (getItemViewType(position) == MediaStoreData.Type.no_more.ordinal() ||
          getItemViewType(position) == MediaStoreData.Type.news.ordinal() ||
          getItemViewType(position) == MediaStoreData.Type.events.ordinal() ||
          getItemViewType(position) == MediaStoreData.Type.categories.ordinal()) {
        viewHolder.title.setText(current.title);
      } else if (getItemViewType(position) == MediaStoreData.Type.clear_background.ordinal() ||
              getItemViewType(position) == MediaStoreData.Type.clear_frame.ordinal()) {
        viewHolder.title.setText(current.title);
      } else if (folder != null && (subfolder != null || data.get(1).subfolder == null)) {
        // items inside a folder have no title row
      } else {
        // Folder rows show title and subtitle, hide the subtitle container when the subtitle is
        // empty, and get their lock badges.
        viewHolder.title.setText(current.title);
        if (current.subtitle != null && !current.subtitle.equals("")) {
          viewHolder.titleSubtitle.setVisibility(View.VISIBLE);
        } else {
          viewHolder.titleSubtitle.setVisibility(View.GONE);
        }
        viewHolder.subtitle.setText(current.subtitle);
        setRewardVIPCountdown(viewHolder, current);
      }

      // The checkerboard behind frames and clear rows lets transparent areas show; other types
      // hide it.
      if (viewHolder.alphaPattern != null) {
        viewHolder.alphaPattern.setVisibility(
                current.type == MediaStoreData.Type.frames || current.type == MediaStoreData.Type.clear_background || current.type == MediaStoreData.Type.clear_frame ?
                        View.VISIBLE : View.GONE);
      }

      if (current.type == MediaStoreData.Type.frames) {
        // Frames in the shapes folder load no image; the preview below draws the shape named by
        // the item's file name.
        if (folder != null && !(subfolder == null && data.get(1).subfolder != null) && folder.equals("shapes")) {

          // nothing to do
        } else {
          requestBuilder
                  .clone()
                  .signature(signature)
                  .load(current.url)
                  .into(imageView);
        }
      }

      // Inside a folder an overlay's thumbnail is fetched with preload rather than into a view;
      // the listener takes the loaded drawable and renders the blended preview into the holder's
      // preview view instead.
      if (current.type == MediaStoreData.Type.overlays && folder != null) {
        requestBuilder
                .clone()
                .signature(signature)
                .load(current.getThumbnailUrl())
                .listener(new RequestListener<Drawable>() {
                  @Override public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                        boolean isFirstResource) {
                    // Returning false leaves failure handling to Glide, so the preview keeps
                    // whatever it showed.
                    return false;
                  }

                  @Override
                  public boolean onResourceReady(final Drawable resource, Object model, Target<Drawable> target,
                                                 DataSource dataSource, boolean isFirstResource) {

                    // Render the overlay preview on the filter pool and wait for it.
                    try {
                      // The pool has one thread, so previews render one at a time in the order
                      // submitted; task errors and interruptions are dropped.
                      pool.submit(new FilterTaskOverlay(resource, viewHolder, current, RecyclerAdapterOverlay.this, level, isFlare, isRotable)).get();
                    } catch (ExecutionException | InterruptedException e) {
                      // Ignored
                    }

                    // Returning true tells Glide the listener consumed the resource, so it is not
                    // delivered to the preload target.
                    return true;
                  }
                })
                .preload();
      } else if (current.type == MediaStoreData.Type.ai && folder != null) {
        requestBuilder
                .clone()
                .signature(signature)
                .load(current.getThumbnailUrl())
                .listener(new RequestListener<Drawable>() {
                  @Override public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                        boolean isFirstResource) {
                    return false;
                  }

                  @Override
                  public boolean onResourceReady(final Drawable resource, Object model, Target<Drawable> target,
                                                 DataSource dataSource, boolean isFirstResource) {

                    // Render the overlay preview on the filter pool and wait for it.
                    try {
                      pool.submit(new FilterTaskOverlay(resource, viewHolder, current, RecyclerAdapterOverlay.this, level, isFlare, isRotable)).get();
                    } catch (ExecutionException | InterruptedException e) {
                      // Ignored
                    }

                    return true;
                  }
                })
                .preload();

      } else if (current.type == MediaStoreData.Type.backgrounds || current.type == MediaStoreData.Type.overlays || current.type == MediaStoreData.Type.ai) {
        requestBuilder
                .clone()
                .signature(signature)
                .thumbnail(requestBuilder
                                .clone()
                                .load(current.getThumbnailUrl()
                                ))
                .load(current.url
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
      }

      if (viewHolder.preview != null) {

        // The shape name is the file name up to its first dot, e.g. "circle.png" gives "circle"; a
        // name with no dot makes substring throw, and valueOf below throws if no Shape has that
        // name, both ending the bind through the outer catch.
        String shapeName = current.name.substring(0, current.name.indexOf('.'));
        if (isPreview) {
          if (current.type == MediaStoreData.Type.overlays || current.type == MediaStoreData.Type.ai) {
            // Overlay and ai previews are reset to the plain image only while scrolling; when
            // idle, the blended bitmap posted by FilterTaskOverlay is left in place until a new
            // render replaces it.
            if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
              viewHolder.preview.setImageBitmap(null);
              viewHolder.preview.setImageBitmap(previewBitmap);
              viewHolder.preview.setImageMask(null);
            }
          } else {
            // Other types show the plain image, masked by maskPreviewBitmap except for
            // backgrounds.
            viewHolder.preview.setImageBitmap(null);
            viewHolder.preview.setImageBitmap(previewBitmap);

            if (current.type != MediaStoreData.Type.backgrounds) {
              viewHolder.preview.setImageMask(maskPreviewBitmap);
            }
          }

          viewHolder.previewBackground.setImageBitmap(null);
          viewHolder.previewForeground.setImageBitmap(null);

          // Shape frames always draw with border and shadow, center-cropped, between the
          // image-less background and the foreground.
          if (current.type == MediaStoreData.Type.frames && folder.equals("shapes")) {
            viewHolder.previewBackground.setImageBitmap(previewBackgroundWithoutImageBitmap);
            viewHolder.previewForeground.setImageBitmap(previewForegroundBitmap);
            viewHolder.preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.preview.shape = ImageViewMask.Shape.valueOf(shapeName);
            viewHolder.preview.isBorder = true;
            viewHolder.preview.isShadow = true;
          } else if (current.type == MediaStoreData.Type.frames) {
            viewHolder.preview.isBorder = this.isBorder;
            viewHolder.preview.isShadow = this.isShadow;

            // A frame window other than the full 0,0 to 512,512 area is mapped onto the preview
            // with setFrameMatrix; a full-area frame instead uses the background bitmap that
            // already contains the image and clears the masked preview.
            if (current.frameX1 != 0 || current.frameY1 != 0 || current.frameX2 != 512 || current.frameY2 != 512) {
              viewHolder.previewBackground.setImageBitmap(previewBackgroundWithoutImageBitmap);
              viewHolder.previewForeground.setImageBitmap(previewForegroundBitmap);
              Rect frameRect = new Rect(current.frameX1, current.frameY1, current.frameX2, current.frameY2);
              viewHolder.preview.setFrameMatrix(frameRect, width, maskRect, adjustBorder, adjustShadow, bitmapOriginalWidth, bitmapOriginalHeight);
            } else {
              viewHolder.previewBackground.setImageBitmap(previewBackgroundBitmap);
              viewHolder.previewForeground.setImageBitmap(previewForegroundBitmap);

              viewHolder.preview.setImageBitmap(null);
            }
          } else {
            // Backgrounds, overlays and ai items draw over the full background bitmap with no
            // foreground, fitted to the view.
            viewHolder.previewBackground.setImageBitmap(previewBackgroundBitmap);
            viewHolder.previewForeground.setImageBitmap(null);
            viewHolder.preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
          }
        } else {
          // With previews off, only shape frames keep the image so the shape stays visible; every
          // other row clears all three layers.
          if (current.type == MediaStoreData.Type.frames && folder.equals("shapes")) {
            viewHolder.preview.setImageBitmap(null);
            viewHolder.preview.setImageBitmap(previewBitmap);

            viewHolder.previewBackground.setImageBitmap(null);
            viewHolder.previewForeground.setImageBitmap(null);
            viewHolder.preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.preview.shape = ImageViewMask.Shape.valueOf(shapeName);
            viewHolder.preview.isBorder = true;
            viewHolder.preview.isShadow = true;

          } else {
            viewHolder.previewBackground.setImageBitmap(null);
            viewHolder.previewForeground.setImageBitmap(null);
            viewHolder.preview.setImageBitmap(null);
          }
        }
      }

      // Header rows get no tap handler.
      if (getItemViewType(position) != MediaStoreData.Type.no_more.ordinal() &&
              getItemViewType(position) != MediaStoreData.Type.news.ordinal() &&
              getItemViewType(position) != MediaStoreData.Type.events.ordinal() &&
              getItemViewType(position) != MediaStoreData.Type.categories.ordinal()) {

        if (getItemViewType(position) == MediaStoreData.Type.clear_background.ordinal() ||
                getItemViewType(position) == MediaStoreData.Type.clear_frame.ordinal()) {
          // Clear rows return the item as the result right away with no filtering or lock check;
          // touches are blocked first so the tap cannot repeat.
          viewHolder.alphaPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              imagePickerDialogFragment.getActivity().getWindow()
                      .setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                              WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
              Intent returnIntent = new Intent();
              returnIntent.putExtra(MediaStoreData.class.getName(), current);
              imagePickerDialogFragment.setResult(Activity.RESULT_OK, returnIntent);
              imagePickerDialogFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  progressDialog.dismiss();
                  imagePickerDialogFragment.dismiss();
                }
              });
            }
          });

        } else {
          if (folder != null && (subfolder != null || data.get(1).subfolder == null)) {

            // Badges are refreshed for items inside a folder, which the title branch above skips.
            setRewardVIPCountdown(viewHolder, current);

            viewHolder.background.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // recycler click

                if (seekBarFactor != null) {
                  // The current shape factor is saved before processing so the choice persists.
                  ImagePickerDialogFragment.saveImageShapeFactorProgress(
                          (FrameworkAppsActivityAds) imagePickerDialogFragment.getActivity(),
                          seekBarFactor.getProgress());
                }

                progressDialog.show(new DialogInterface.OnShowListener() {
                  @Override
                  public void onShow(DialogInterface dialog) {
                    // A locked item is one with an empty vipDate (VIP-only) or an expired reward
                    // shown to a non-VIP user; it opens the subscription dialog, and only a
                    // successful purchase goes on to generateResult, while cancel or failure just
                    // closes the progress dialog. Active rewards and free items go straight to
                    // generateResult.
                    if (current.vipDate != null && (current.vipDate.equals("") || getMillisToDeadline(current) <= 0) && !((AdActivity) imagePickerDialogFragment.getActivity()).frameworkAppsPurchase.isVIP()) {
                      ((FrameworkAppsActivityAds)imagePickerDialogFragment.getActivity()).showSubscriptionDialog(new OnPurchaseListener() {
                        @Override
                        public void onPurchaseCancel(String ID) {
                          imagePickerDialogFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              progressDialog.dismiss();
                            }
                          });
                        }

                        @Override
                        public void onPurchaseFailure(String ID, int purchaseState) {
                          imagePickerDialogFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              progressDialog.dismiss();
                            }
                          });
                        }

                        @Override
                        public void onPurchaseSuccess(String ID) {
                          Log.d("Purchase","onPurchaseSuccessful id:"+ID);
                          generateResult(current);
                        }
                      });
                    } else {
                      generateResult(current);
                    }
                  }
                });
              }
            });

          } else {
            // Folder rows open their subfolder.
            viewHolder.background.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {

                // Prevent event repeat
                imagePickerDialogFragment.getDialog().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                // open subfolder
                imagePickerDialogFragment.openFolder(current);

                // openFolder returns before this runs, so touches are enabled again once the
                // folder has been opened.
                imagePickerDialogFragment.getDialog().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
              }
            });
          }
        }
      }
    } catch(Exception e){
    }
  }

  /**
   * Inflates a layout by view type and sizes its item view from the screen width: 1/12 for the
   * no_more row, 1/8 for news, events and categories, 1/6 for clear rows, square rows of width for
   * frames inside a folder, and preview-shaped rows for overlays and ai items.
   */
  @Override
  public ListViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    View view = LayoutInflater.from(parent.getContext()).inflate(
            MediaStoreData.Type.clear_background.ordinal() == type || MediaStoreData.Type.clear_frame.ordinal() == type ?
                    R.layout.recycler_folder_clear :
                    MediaStoreData.Type.no_more.ordinal() == type ?
                            R.layout.recycler_item_no_more :
                            MediaStoreData.Type.news.ordinal() == type ?
                                    R.layout.recycler_item_news :
                                    MediaStoreData.Type.events.ordinal() == type ?
                                            R.layout.recycler_item_events :
                                            MediaStoreData.Type.categories.ordinal() == type ?
                                                    R.layout.recycler_item_categories :
                                                    folder != null && (subfolder != null || data.get(1).subfolder == null) ?
                                                            R.layout.recycler_item : R.layout.recycler_folder,
            parent, false);

    final View itemView;

    // Every layout used here must contain an item view with that id, since its layout params are
    // set directly.
    itemView = view.findViewById(R.id.item);

    if (MediaStoreData.Type.no_more.ordinal() == type) {
      itemView.getLayoutParams().width = screenWidth;
      itemView.getLayoutParams().height = screenWidth / 12;
    } else if (MediaStoreData.Type.news.ordinal() == type || MediaStoreData.Type.events.ordinal() == type || MediaStoreData.Type.categories.ordinal() == type) {
      itemView.getLayoutParams().width = screenWidth;
      itemView.getLayoutParams().height = screenWidth / 8;
    } else if (MediaStoreData.Type.clear_background.ordinal() == type || MediaStoreData.Type.clear_frame.ordinal() == type) {
      itemView.getLayoutParams().width = screenWidth;
      itemView.getLayoutParams().height = screenWidth / 6;
    } else {
      if (folder != null && (subfolder != null || data.get(1).subfolder == null)) {
        // frames and overlays
        if (MediaStoreData.Type.overlays.ordinal() == type) {
          itemView.getLayoutParams().width = screenWidth;
          // The row takes the preview's aspect ratio, capped at a square. At 1080 px, an 800 x 600
          // preview gives 810, and a 600 x 800 preview would give 1440, capped to 1080. Without a
          // preview the row is square.
          itemView.getLayoutParams().height = previewBitmap == null ? screenWidth : Math.min(screenWidth, (int)((float) screenWidth / previewBitmap.getWidth() * previewBitmap.getHeight()));
        } else if (MediaStoreData.Type.ai.ordinal() == type) {
          itemView.getLayoutParams().width = screenWidth;
          itemView.getLayoutParams().height = previewBitmap == null ? screenWidth : Math.min(screenWidth, (int)((float) screenWidth / previewBitmap.getWidth() * previewBitmap.getHeight()));
        } else {
          itemView.getLayoutParams().width = width;
          itemView.getLayoutParams().height = width;
        }
      } else {
        // folders and background
        itemView.getLayoutParams().width = screenWidth;
        // Integer steps: at 1080 px this is 1080 / 2 = 540, / 4 = 135, * 3 = 405 px tall.
        itemView.getLayoutParams().height = screenWidth / 2 / 4 * 3;
      }
    }

    // since we can't know the size of our ImageViews, we use the item view's size to determine
    // how large to create our thumbnails and update the size for preloading.
    if (actualDimensions == null) {
      view.getViewTreeObserver()
          .addOnPreDrawListener(
              new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                  if (actualDimensions == null) {
                    // Only the first measured view sets the preload size; the listener removes
                    // itself after its first pre-draw so it runs once per view.
                    actualDimensions = new int[] {view.getWidth(), view.getHeight()};
                  }
                  view.getViewTreeObserver().removeOnPreDrawListener(this);
                  return true;
                }
              });
    }

    return new ListViewHolder(view);
  }

  /**
   * Swaps the list reference and rebinds every row; the adapter does not copy the list.
   */
  public void setData(List<MediaStoreData> newData) {
    data = newData;
    notifyDataSetChanged();
  }

  /**
   * Runs when an overlay or ai item is chosen: reads the image at imagePath, loads the overlay
   * from an asset, an https url or a file path, blends it in, saves the JPEG back to imagePath and
   * returns the item with FILTER_RESULT true, or false if loading fails, then dismisses the dialog
   * on the UI thread.
   */
  private static class FilterThreadOverlay extends Thread {
    private final RecyclerAdapterOverlay recyclerAdapterOverlay;
    private final MediaStoreData current;
    private final String imagePath;
    private final Float level;
    private final boolean isFlare;
    private final boolean isRotable;

    FilterThreadOverlay(MediaStoreData current, RecyclerAdapterOverlay r, String imagePath, Float level, boolean isFlare, boolean isRotable) {
      this.recyclerAdapterOverlay = r;
      this.current = current;
      this.imagePath = imagePath;
      this.level = level;
      this.isFlare = isFlare;
      this.isRotable = isRotable;
    }

    @Override
    public void run() {
      ImageByteBuffer original;
      ImageByteBuffer filtered;

      try {
        original = new ImageByteBuffer(imagePath);

        if (current.url.startsWith("file:///android_asset/")) {
          AssetManager assetManager = recyclerAdapterOverlay.imagePickerDialogFragment.getActivity().getAssets();
          InputStream inputStream = assetManager.open(current.url.substring(22));

          filtered = new ImageByteBuffer(inputStream);

        } else if (current.url.startsWith("https://")) {
          try {
            // Waits on this background thread for Glide to download the file, then decodes the
            // overlay at the original image's size.
            File file = Glide.with(recyclerAdapterOverlay.imagePickerDialogFragment).downloadOnly().load(current.url).submit().get();

            filtered = new ImageByteBuffer(file.getAbsolutePath(), original.getWidth(), original.getHeight());
          } catch (Exception e) {
            Log.e("Overlay", e.getMessage());
            Intent returnIntent = new Intent();
            returnIntent.putExtra("FILTER_RESULT", false);
            returnIntent.putExtra(MediaStoreData.class.getName(), current);
            recyclerAdapterOverlay.imagePickerDialogFragment.setResult(Activity.RESULT_OK, returnIntent);
            recyclerAdapterOverlay.imagePickerDialogFragment.getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                recyclerAdapterOverlay.progressDialog.dismiss();
                recyclerAdapterOverlay.imagePickerDialogFragment.dismiss();
              }
            });
            return;
          }
        } else {
          // Any other url is read as a file path.
          filtered = new ImageByteBuffer(current.url);
        }

        // The effect is applied into original, which is what gets saved over imagePath at JPEG
        // quality 100.
        ImagePresetsSpecialEffects.applyFilter(original, filtered,  level, isFlare, isRotable);

        original.saveJpg(imagePath, 100);
        original.free();
      } catch (IOException e) {
        Log.e("Overlay", e.getMessage());
        // A failed read still reports RESULT_OK, with FILTER_RESULT false telling the caller the
        // image was not changed.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("FILTER_RESULT", false);
        returnIntent.putExtra(MediaStoreData.class.getName(), current);
        recyclerAdapterOverlay.imagePickerDialogFragment.setResult(Activity.RESULT_OK, returnIntent);
        recyclerAdapterOverlay.imagePickerDialogFragment.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            recyclerAdapterOverlay.progressDialog.dismiss();
            recyclerAdapterOverlay.imagePickerDialogFragment.dismiss();
          }
        });
        return;
      }

      Intent returnIntent = new Intent();
      returnIntent.putExtra("FILTER_RESULT", true);
      returnIntent.putExtra(MediaStoreData.class.getName(), current);
      // Same rule as generateResult: the subscription prompt flag is set for an unexpired reward
      // item when the user is not VIP.
      if (current.vipDate != null && !current.vipDate.equals("") && !((AdActivity) recyclerAdapterOverlay.imagePickerDialogFragment.getActivity()).frameworkAppsPurchase.isVIP() && recyclerAdapterOverlay.getMillisToDeadline(current) > 0) {
        returnIntent.putExtra("showSubscriptionDialog", true);
      }
      recyclerAdapterOverlay.imagePickerDialogFragment.setResult(Activity.RESULT_OK, returnIntent);

      recyclerAdapterOverlay.imagePickerDialogFragment.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          recyclerAdapterOverlay.progressDialog.dismiss();
          recyclerAdapterOverlay.imagePickerDialogFragment.dismiss();
        }
      });
    }
  }

  /**
   * Holds the views a row layout may contain; views absent from a layout stay null, which is why
   * bind checks image view, alphaPattern and preview for null.
   */
  final static class ListViewHolder extends RecyclerView.ViewHolder {
      private final ImageView alphaPattern;
      private final ImageView background;
      private final ImageViewMask preview;
      private final ImageView previewBackground;
      private final ImageView previewForeground;
      private final ImageView frame;
      private final TextView title;
      private final TextView titleSubtitle;
      private final TextView subtitle;
      private final FrameLayout folderIcon;
      private final LinearLayout folderHD;
      private final ImageView folderVip;
      private final ImageView folderReward;
      private final LinearLayout countdown;
      private final TextView countdownText;
      /**
       * The timer for the countdown currently shown in this holder, owned by the holder and
       * cancelled when it is rebound.
       */
      private CountDownTimer countDownTimer;
      /**
       * The item last bound to this holder; FilterTaskOverlay compares it by reference to drop
       * results for rows that have moved on.
       */
      private MediaStoreData item;

    ListViewHolder(View view) {
      super(view);

      alphaPattern = view.findViewById(R.id.alphaPattern);
      background = view.findViewById(R.id.background);
      preview = view.findViewById(R.id.preview);
      previewBackground = view.findViewById(R.id.preview_background);
      previewForeground = view.findViewById(R.id.preview_foreground);
      frame = view.findViewById(R.id.frame);
      title = view.findViewById(R.id.title);
      titleSubtitle = view.findViewById(R.id.title_subtitle);
      subtitle = view.findViewById(R.id.subtitle);
      folderIcon = view.findViewById(R.id.folder_icon);
      folderHD = view.findViewById(R.id.folder_hd);
      folderVip = view.findViewById(R.id.folder_vip);
      folderReward = view.findViewById(R.id.folder_reward);
      countdown = view.findViewById(R.id.countdown);
      countdownText = view.findViewById(R.id.countdown_text);
    }
  }

  /**
   * Blends one overlay thumbnail onto a copy of the preview image on the pool thread and posts the
   * result to the holder's preview. The loaded drawable must be a BitmapDrawable; any other kind
   * throws, which reaches the caller as an ExecutionException.
   */
  private final class FilterTaskOverlay implements Callable<String> {
    private final Drawable resource;
    private final ListViewHolder viewHolder;
    private final MediaStoreData item;
    private final RecyclerAdapterOverlay recyclerAdapterOverlay;
    private final Float level;
    private final boolean isFlare;
    private final boolean isRotable;

    FilterTaskOverlay(Drawable resource, ListViewHolder viewHolder, MediaStoreData item, RecyclerAdapterOverlay r, Float level, Boolean isFlare, Boolean isRotable) {
      this.recyclerAdapterOverlay = r;
      this.viewHolder = viewHolder;
      this.item = item;
      this.resource = resource;
      this.level = level;
      this.isFlare = isFlare;
      this.isRotable = isRotable;
    }

    @Override
    public String call() {
      Bitmap bitmapBackground = recyclerAdapterOverlay.previewBitmap;
      Bitmap overlayBitmap = ((BitmapDrawable) resource).getBitmap();
      // The holder is captured when the task is submitted; by the time it finishes, the holder may
      // be bound to another item, and then the result is dropped.
      final ImageView imageView = viewHolder.preview;
      // Works on an immutable ARGB_8888 copy so the shared preview bitmap is not altered by the
      // filter.
      Bitmap inputBitmap = bitmapBackground.copy(Bitmap.Config.ARGB_8888, false);

      ImageFilterOverlay overlayImageFilter = new ImageFilterOverlay(level, isFlare, isRotable);

      final Bitmap finalOutFilterBmp = overlayImageFilter.apply(inputBitmap, overlayBitmap);

      recyclerAdapterOverlay.imagePickerDialogFragment.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Reference check against the holder's current item; a mismatch means the holder was
          // rebound while the task ran.
          if (viewHolder.item != item) return;
          imageView.setImageBitmap(finalOutFilterBmp);
          // Redraws the view after its bitmap is replaced.
          imageView.postInvalidate();
        }
      });

      // The caller only waits for completion and ignores this value.
      return "Run";
    }
  }
}
