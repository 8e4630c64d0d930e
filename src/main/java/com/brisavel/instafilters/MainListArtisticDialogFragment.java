/*
 * Shows a scrollable row of artistic filter previews for one image file and, when a row is tapped,
 * applies that preset to the file itself. onCreateView restores the path and selection from saved
 * state or arguments, then init checks the file, decodes a screen-sized preview and builds one row
 * view per preset. A tap stores the row id as the preset index and calls applyFilter, which shows
 * a progress dialog and waits for the adapter to finish. A background thread then filters the
 * file, overwrites it as JPEG, records an analytics event and dismisses the fragment with a result
 * flag. onDestroy recycles the preview bitmaps the rows and the preview view hold.
 */
package com.brisavel.instafilters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.brisavel.frameworkappsads.AdActivity;
import com.brisavel.frameworkappsads.FrameworkAppCompatDialogFragment;
import com.brisavel.frameworkappsutils.Analytics;
import com.brisavel.frameworkappsutils.DecodeUtils;
import com.brisavel.frameworkappsutils.ProgressDialog;
import com.brisavel.instafilters.adapter.ArtisticArrayAdapter;
import com.brisavel.instafilters.adapter.BasicArrayAdapter;
import com.brisavel.instafilters.presets.ImagePresetsBlueWash;
import com.brisavel.instafilters.presets.ImagePresetsBlur;
import com.brisavel.instafilters.presets.ImagePresetsController;
import com.brisavel.instafilters.presets.ImagePresetsController.PRESETS;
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
import com.brisavel.rsfilterslib.ImageByteBuffer;
import com.brisavel.rsfilterslib.RSFilters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class MainListArtisticDialogFragment extends FrameworkAppCompatDialogFragment
    implements View.OnClickListener {

  /**
   * One list entry naming a preset. The list ends with a null entry rather than a PresetValue.
   */
  public static class PresetValue {
    public PRESETS name;
  }

  /**
   * The image file that is both read and overwritten by the filter thread. A value restored from
   * saved state wins over the one in the arguments.
   */
  protected String imagePath = null;

  /**
   * Pixel size read from the file header in init. It stays -1 when init returns early.
   */
  private int imageWidth = -1;
  private int imageHeight = -1;
  private boolean isApplyFilter = false;

  static final int FILTER_REQUEST = 1;

  /**
   * Index into PRESETS.values(), matching the id of the tapped row. -1 means no preset is chosen,
   * and applyPreset then does nothing.
   */
  private int _currentPreset = -1;
  private int orientation = 0;

  protected ProgressDialog mProgressDialog;
  ArtisticArrayAdapter adapter = null;

  View mainView;
  Toolbar toolbar;

  /**
   * Filled in init with one entry per preset plus a trailing null, so it holds presets.length + 1
   * entries.
   */
  private final List<PresetValue> items = new ArrayList<PresetValue>();

  private void applyFilter() {
    Log.i("FILTER_MENU_ITEM", "APPLY");
    // A new non-cancelable dialog on each call keeps the user from tapping another row while a
    // filter runs.
    mProgressDialog = new ProgressDialog(getActivity());
    mProgressDialog.setMessage(getResources().getString(R.string.applying_filter));
    mProgressDialog.setCancelable(false);
    mProgressDialog.dismiss();

    mProgressDialog.show(
        new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface arg0) {
            // The 10 ms delay runs the wait after the dialog is on screen, on the thread that
            // called onShow.
            new Handler()
                .postDelayed(
                    new Runnable() {
                      @Override
                      public void run() {
                        // The filter starts only once the adapter reports completion. With result
                        // true a daemon thread does the work, and the dialog stays up until that
                        // thread dismisses it. With false the dialog is closed and nothing is
                        // applied.
                        adapter.whenCompleted(
                            new BasicArrayAdapter.Completed() {
                              @Override
                              public void completed(boolean result) {
                                if (result == true) {
                                  FilterThreadArtistic filterThread =
                                      new FilterThreadArtistic(MainListArtisticDialogFragment.this);
                                  filterThread.setDaemon(true);
                                  filterThread.start();
                                } else {
                                  mProgressDialog.dismiss();
                                }
                              }
                            });
                      }
                    },
                    10);
          }
        });
  }

  /**
   * Static, so it keeps only the explicit fragment reference. That reference is cleared when run
   * ends so the finished thread no longer holds the fragment.
   */
  private static class FilterThreadArtistic extends Thread {
    private MainListArtisticDialogFragment act;

    FilterThreadArtistic(MainListArtisticDialogFragment mainArtistic) {
      act = mainArtistic;
    }

    public void run() {
      // saved becomes true only when loading, filtering and writing all finish without an
      // IOException. That value is returned to the caller as FILTER_RESULT.
      ImageByteBuffer buffer = null;
      boolean saved = false;
      try {
        // Loads the file into a native buffer and passes it to applyPreset as its RSFilters
        // argument, then writes it back over the same path at JPEG quality 100.
        buffer = new ImageByteBuffer(act.imagePath);
        act.applyPreset(buffer);
        buffer.saveJpg(act.imagePath, 100);
        saved = true;
      } catch (IOException e) {
        Log.d("Error", e.toString());
      }
      // Frees the native buffer on success and after a failed save, but not when the constructor
      // itself threw.
      if (buffer != null) {
        buffer.free();
      }

      // A fragment detached meanwhile (the device turned) has no activity or dialog left.
      if (act.getActivity() == null) {
        act = null;
        return;
      }

      // The ordinal is read again here to put the preset's enum name into the analytics event.
      PRESETS preset = PRESETS.values()[act._currentPreset];

      ((AdActivity) act.getActivity())
          .analytics.setFirebaseAnalytics(
              Analytics.EVENT_FILTER_ARTISTIC,
              new AbstractMap.SimpleEntry<>(Analytics.EVENT_PARAM_FILTER_NAME, preset.name()));

      act.mProgressDialog.dismiss();
      Intent returnIntent = new Intent();
      returnIntent.putExtra("FILTER_RESULT", saved);
      act.setResult(Activity.RESULT_OK, returnIntent);
      act.dismiss();
      act = null;
    }
  }

  private void applyPreset() {
    applyPreset(null);
  }

  /**
   * Maps the stored index to its preset class and passes the given filter target through
   * unchanged. The no-argument overload passes null, which init uses.
   */
  private void applyPreset(RSFilters nativeFilters) {
    if (_currentPreset < 0) {
      return;
    }
    switch (PRESETS.values()[_currentPreset]) {
      case VINTAGE:
        ImagePresetsVintage.applyFilter(nativeFilters);
        break;

      case OLD_PHOTO:
        ImagePresetsOldPhoto.applyFilter(nativeFilters);
        break;

      case GREY_SCALE:
        ImagePresetsGreyScale.applyFilter(nativeFilters);
        break;

      case SEPIA:
        ImagePresetsSepia.applyFilter(nativeFilters);
        break;

      case RETRO:
        ImagePresetsRetro.applyFilter(nativeFilters);
        break;

      case SUNSHINE:
        ImagePresetsSunshine.applyFilter(nativeFilters);
        break;

      case DOWNLIGHT:
        ImagePresetsDownlight.applyFilter(nativeFilters);
        break;

      case BLUE_WASH:
        ImagePresetsBlueWash.applyFilter(nativeFilters);
        break;

      case NOSTALGIA:
        ImagePresetsNostalgia.applyFilter(nativeFilters);
        break;

      case YELLOW_GLOW:
        ImagePresetsYellowGlow.applyFilter(nativeFilters);
        break;

      case FADED_COLORS:
        ImagePresetsFadedColors.applyFilter(nativeFilters);
        break;

      case INVERT:
        ImagePresetsInvert.applyFilter(nativeFilters);
        break;

      case SHARPEN:
        ImagePresetsSharpen.applyFilter(nativeFilters);
        break;

      case SOFT_GLOW:
        ImagePresetsSoftGlow.applyFilter(nativeFilters);
        break;

      case MAGIC_PEN:
        ImagePresetsMagicPen.applyFilter(nativeFilters);
        break;

      case POSTERIZE:
        ImagePresetsPosterize.applyFilter(nativeFilters);
        break;

      case SKETCH:
        ImagePresetsSketch.applyFilter(nativeFilters);
        break;

      case BLUR:
        ImagePresetsBlur.applyFilter(nativeFilters);
        break;

      case EMBOSS:
        ImagePresetsEmboss.applyFilter(nativeFilters);
        break;

      default:
        break;
    }
  }

  /**
   * Row i gets view id i. onClick reads that id back as the preset index, so ids must follow the
   * order of PRESETS.values().
   */
  private void createList() {
    LinearLayout ll = mainView.findViewById(R.id.list_filter);
    for (int i = 0; i < items.size(); i++) {
      View v = adapter.getView(i, null, ll);
      v.setId(i);
      // The trailing null item has a row but no click listener, so its id, presets.length, never
      // reaches onClick.
      if (i < items.size() - 1) {
        v.setOnClickListener(this);
      }
      ll.addView(v);
    }
    ll.requestLayout();
  }

  /**
   * Looks up the ids 0 to presets.length - 1 that createList gave to preset rows. Each thumbnail
   * bitmap is recycled before its view is dropped, and isRecycled guards against recycling twice.
   */
  private void destroyList() {
    LinearLayout ll = mainView.findViewById(R.id.list_filter);
    if (ll == null) {
      return;
    }
    PRESETS[] presets = ImagePresetsController.PRESETS.values();
    for (int i = 0; i < presets.length; i++) {
      View v = ll.findViewById(i);
      // The list may never have been built if init dismissed early
      if (v == null) {
        continue;
      }
      ImageView iv = v.findViewById(R.id.preview);
      if (iv != null) {
        if (iv.getDrawable() != null) {
          Bitmap bmp = ((BitmapDrawable) iv.getDrawable()).getBitmap();
          if ((bmp != null) && (bmp.isRecycled() == false)) {
            bmp.recycle();
          }
        }
        iv.setImageDrawable(null);
      }
      ll.removeView(v);
    }
  }

  @Override
  public void init(View view, FrameLayout adLayout) {
    super.init(view, adLayout);

    final File file = new File(imagePath);
    // A missing path or a directory closes the dialog at once, before any list exists.
    if (!file.exists() || file.isFile() == false) {
      dismiss();
      return;
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    // Reads only the header dimensions and allocates no pixels.
    options.inJustDecodeBounds = true;

    FileInputStream fin = null;
    try {
      fin = new FileInputStream(file);
      BitmapFactory.decodeStream(fin, null, options);
      fin.close();
    } catch (Exception e) {
      if (fin != null) {
        try {
          fin.close();
        } catch (IOException ex) {
        }
      }

      dismiss();
      return;
    }

    // outWidth stays -1 when the stream could not be decoded as an image, so such a file also
    // closes the dialog.
    if (options.outWidth == -1) {
      dismiss();
      return;
    }

    imageWidth = options.outWidth;
    imageHeight = options.outHeight;

    Uri uri = Uri.parse(imagePath);
    // The preview is decoded to fit the activity's window size, not the full image size.
    Bitmap bitmap =
        DecodeUtils.decode(
            getActivity(),
            uri,
            getActivity().getWindow().getDecorView().getWidth(),
            getActivity().getWindow().getDecorView().getHeight());

    PRESETS[] presets = ImagePresetsController.PRESETS.values();
    for (int i = 0; i < presets.length; i++) {
      PresetValue resultItem = new PresetValue();
      resultItem.name = presets[i];
      items.add(resultItem);
    }
    // With 19 presets the title reads as the artistic string followed by " (19 " and the filters
    // string and ")".
    toolbar.setTitle(getString(R.string.artistic) + " (" + presets.length + " " + getString(R.string.filters) + ")");
    // A null entry marks the extra last row. The title count is set first, so the row is not
    // counted.
    items.add(null);

    adapter = new ArtisticArrayAdapter(getActivity(), items, bitmap);
    createList();
    // After a restore, _currentPreset may already hold a saved index, and here it is applied with
    // a null filter target.
    applyPreset();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.list_basic_filter_layout, container,
        false);

    mainView = view;

    // Saved values come first. Arguments are used only when no path was restored, and they never
    // set _currentPreset.
    if (savedInstanceState != null) {
      imagePath = savedInstanceState.getString("IMAGE_PATH");
      isApplyFilter = savedInstanceState.getBoolean("IS_APPLY_FILTER");
      orientation = savedInstanceState.getInt("ORIENTATION", 0);
      _currentPreset = savedInstanceState.getInt("CURRENT_PRESET", -1);
    }

    Bundle args = getArguments();
    if (imagePath == null) {
      imagePath = args.getString("IMAGE_PATH");
      isApplyFilter = args.getBoolean("IS_APPLY_FILTER", false);
      orientation = args.getInt("ORIENTATION", 0);
    }

    toolbar = view.findViewById(R.id.toolbar);

    toolbar.setTitle(getString(R.string.artistic));

    toolbar.setNavigationIcon(com.bumptech.glide.samples.gallery.R.drawable.baseline_arrow_back_24);

    toolbar.getNavigationIcon().setTint(Color.BLACK);

    toolbar.setNavigationOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
            dismiss();
          }
        });

    FrameLayout adLayout = view.findViewById(R.id.adView);

    // init runs before the view is returned, so the list and toolbar title are ready on first
    // display.
    init(view, adLayout);

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // The rows are cleared before the adapter cache is destroyed. The large preview bitmap is then
    // recycled too.
    destroyList();
    if (adapter != null) {
      adapter.destroyCache(true);
    }

    ImageView ivPreview = mainView.findViewById(R.id.image_preview);
    if (ivPreview != null) {
      if (ivPreview.getDrawable() != null) {
        Bitmap bmp = ((BitmapDrawable) ivPreview.getDrawable()).getBitmap();
        if ((bmp != null) && (bmp.isRecycled() == false)) {
          bmp.recycle();
        }
      }
      ivPreview.setImageDrawable(null);
    }
  }

  @Override
  public void onClick(View v) {
    // Tapping the preset that is already chosen does nothing, so the same filter is never applied
    // twice in a row.
    if (_currentPreset == v.getId()) {
      return;
    }
    _currentPreset = v.getId();

    applyFilter();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Save the current filter state
    savedInstanceState.putString("IMAGE_PATH", imagePath);
    // These keys must match those read in onCreateView, so a recreated dialog keeps its path,
    // flags and selected preset.
    savedInstanceState.putBoolean("IS_APPLY_FILTER", isApplyFilter);
    savedInstanceState.putInt("ORIENTATION", orientation);
    savedInstanceState.putInt("CURRENT_PRESET", _currentPreset);

    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(savedInstanceState);
  }
}
