/*
 * Lets the user browse one kind of asset (frames, overlays, backgrounds or patterns), first as a
 * list of folders and then as the items inside one folder, and returns the chosen item to the
 * caller as a parcelable MediaStoreData. The launching intent carries the type, an optional folder
 * and subfolder, and the paths and geometry of the user's current picture. Inside a folder, those
 * files are decoded into preview bitmaps that the grid adapter combines with each item. UI setup
 * waits for the init listener, which shows the right controls, builds the list view and starts the
 * loader that matches type and folder; onLoadFinished then builds the adapter. Opening a folder
 * starts another instance of this activity with the same extras, and an OK result from that
 * instance is passed on upward, so nested pickers close as a chain. A shape factor progress is
 * kept in shared preferences and copied into ImageViewMask.factor whenever the user leaves through
 * back or home.
 */
package com.bumptech.glide.samples.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisavel.elevationimageview.ImageViewMask;
import com.brisavel.frameworkapps.Network;
import com.brisavel.frameworkapps.OnInitListener;
import com.brisavel.frameworkappsads.FrameworkAppsActivityAds;
import com.brisavel.frameworkappsads.OnPreferPurchaseListener;
import com.brisavel.frameworkappsutils.ConfigurationManager;
import com.brisavel.frameworkappsutils.DecodeUtils;
import com.brisavel.frameworkappsutils.ProgressDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * Serves as its own loader callback: LoaderManager calls onCreateLoader and onLoadFinished under
 * whichever loader id matches the current type and folder.
 */
public class ImagePickerActivity extends FrameworkAppsActivityAds implements LoaderManager.LoaderCallbacks<List<MediaStoreData>> {

  private static final int REQUEST_READ_STORAGE = 0;
  /**
   * Path or URI string from the "image" extra; it is decoded for previews inside a folder and
   * passed unchanged to nested pickers and to the adapter.
   */
  private String previewFilePath;
  private String foregroundFilePath;
  /**
   * Null means the top-level list of folders; non-null means the items of that folder. This switch
   * chooses the loader id, the menu items, the extra controls and whether preview bitmaps are
   * decoded.
   */
  private String folder;
  private String subfolder;
  /**
   * Parsed from the "type" extra in onCreate; the tab listener may later change it between
   * backgrounds and patterns, and the loader and both title methods read its current value.
   */
  private MediaStoreData.Type type;
  private RecyclerView recyclerView;
  private RecyclerAdapterOverlay adapter;
  private boolean isBorder;
  private boolean isShadow;
  /**
   * Rebuilt in onCreate from four float extras that each default to 0, so a launch without them
   * yields an empty rectangle at the origin.
   */
  private RectF maskRect = new RectF();
  private int adjustBorder;
  private int adjustShadow;
  private int bitmapOriginalWidth;
  private int bitmapOriginalHeight;
  /**
   * Shared-preferences key under which the shape factor SeekBar progress is stored.
   */
  private static final String SHAPE_FACTOR_PREFERENCE_KEY = "shapeFactor";

  // - Storage bitmap
  private Bitmap previewBitmap = null;
  /**
   * Mask read from the external files directory and scaled to previewBitmap's size; it stays null
   * whenever previewBitmap failed to decode.
   */
  private Bitmap maskPreviewBitmap = null;
  private Bitmap previewBackgroundBitmap = null;
  private Bitmap previewBackgroundWithoutImageBitmap = null;
  private Bitmap previewForegroundBitmap = null;
  private Bitmap previewFrameBitmap = null;
  private String previewBackgroundFilePath;
  private String previewBackgroundWithoutImageFilePath;
  private String previewFrameFilePath;

  /**
   * Taken from the "width" extra with 512 as the default, then forwarded to nested pickers and to
   * the adapter.
   */
  private int width;
  /**
   * Name of the shared-preferences file used for the shape factor and passed to init.
   */
  String appNamePrefs;

  OnPreferPurchaseListener onPreferPurchaseListener = null;
  /**
   * Replaced on every openFolder call, hidden when a nested picker returns without OK, and
   * dismissed in onDestroy.
   */
  ProgressDialog progressDialog = null;

  private final OnInitListener onInitListener = new OnInitListener() {
    @Override
    public void onInitSuccessful() {
      // Runs the UI setup that onCreate leaves for later: ad visibility, dialogs, optional
      // controls, the list view and the first loader.
      Log.d("ImagePickerActivity", "onInitSuccessful");
      ((FrameLayout) ImagePickerActivity.this.findViewById(R.id.adView)).setVisibility(isPremium(ImagePickerActivity.this) ? View.GONE : View.VISIBLE);

      // The offline warning appears only on the top-level folder list; its button handler is
      // empty, so pressing it just closes the dialog.
      if (!Network.isNetworkAvailable(ImagePickerActivity.this) && folder == null) {
        // Internet connection lost
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(ImagePickerActivity.this);
        alertDialogBuilder.setTitle(getString(R.string.attention));
        alertDialogBuilder.setMessage(getString(R.string.no_internet));
        alertDialogBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1) {
          }
        });
        alertDialogBuilder.setCancelable(false);
        android.app.AlertDialog alert = alertDialogBuilder.create();
        // Showing a dialog while the activity is finishing would fail, so both show and the button
        // styling are skipped in that case.
        if (!isFinishing()) {
          alert.show();
          // The positive button is fetched only after show, because AlertDialog creates its
          // buttons as it is shown.
          alert.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        }
      }

      // The preview help dialog is offered inside any folder except overlay folders.
      if (ImagePickerActivity.this.folder != null && ImagePickerActivity.this.type != MediaStoreData.Type.overlays) {
        ImagePickerActivity.this.showHelpDialog();
      }

      // Opacity controls exist only inside overlay folders; otherwise seekBarOpacity and
      // opacityValue stay null when they are passed to the adapter.
      if (folder != null && type == MediaStoreData.Type.overlays) {
        ((LinearLayout) findViewById(R.id.overlay_opacity)).setVisibility(View.VISIBLE);
        seekBarOpacity = findViewById(R.id.level);
        opacityValue = findViewById(R.id.opacity_value);
      }

      // The factor controls appear only in the "shapes" frame folder, and the SeekBar starts from
      // the stored progress, which defaults to 96.
      if (folder != null && folder.equals("shapes") && type == MediaStoreData.Type.frames) {
        ((LinearLayout) findViewById(R.id.shapes_factor)).setVisibility(View.VISIBLE);
        seekBarFactor = findViewById(R.id.factor);
        factorValue = findViewById(R.id.factor_value);
        seekBarFactor.setProgress(restoreImageShapeFactorProgress(ImagePickerActivity.this, appNamePrefs));
      }

      int loaderId;

      // The list view is added before initLoader runs, so recyclerView is already assigned when
      // onLoadFinished attaches the adapter.
      FrameLayout frameLayout = findViewById(R.id.fragment_container);
      frameLayout.addView(createView(getLayoutInflater(), frameLayout, null));

      // Each type has two loader ids, one for the folder list (folder null) and one for a folder's
      // items. For example, patterns with folder "wood" gives loader_id_patterns. Any type other
      // than the first three, frames included, falls through to the frame ids.
      if (type == MediaStoreData.Type.backgrounds) {
        loaderId = (folder == null ? R.id.loader_id_backgrounds_folders : R.id.loader_id_backgrounds);
      } else if (type == MediaStoreData.Type.patterns) {
        loaderId = (folder == null ? R.id.loader_id_patterns_folders : R.id.loader_id_patterns);
      } else if (type == MediaStoreData.Type.overlays) {
        loaderId = (folder == null ? R.id.loader_id_overlays_folders : R.id.loader_id_overlays);
      } else {
        loaderId = (folder == null ? R.id.loader_id_frames_folders : R.id.loader_id_frames);
      }

      setTitleActionBar();

      LoaderManager.getInstance(ImagePickerActivity.this).initLoader(loaderId, null, ImagePickerActivity.this);
    }
  };

  /**
   * Receives the result of a nested picker started by openFolder; it must be registered as a field
   * initializer so that registration happens before the activity is started.
   */
  ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
    new ActivityResultCallback<ActivityResult>() {
      @Override
      public void onActivityResult(ActivityResult result) {

        // On OK, the picked item is passed to this activity's own caller and this activity
        // finishes, so each level of nesting closes in turn.
        if (result.getResultCode() == RESULT_OK) {
          Intent data = result.getData();
          Intent resultIntent = new Intent();
          // The FILTER_RESULT flag is passed on only for overlays, defaulting to false when the
          // child did not set it.
          if (type == MediaStoreData.Type.overlays) {
            resultIntent.putExtra("FILTER_RESULT", data.getBooleanExtra("FILTER_RESULT", false));
          }
          MediaStoreData mediaStoreData = data.getExtras().getParcelable(MediaStoreData.class.getName());
          String mediaStoreDataString = mediaStoreData.type + ":" + mediaStoreData.url;
          try {
            mediaStoreDataString = URLDecoder.decode(mediaStoreDataString, "UTF-8");
          } catch (UnsupportedEncodingException e) {
          }
          resultIntent.putExtra(MediaStoreData.class.getName(), mediaStoreData);
          setResult(RESULT_OK, resultIntent);
          finish();
        } else {
          // Any other result means the user came back from the nested picker. The progress dialog
          // is hidden after 100 ms, and the window is made touchable again so the list can be
          // used.
          if (progressDialog != null) {
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                progressDialog.hide();
              }
            }, 100);
          }
          Window window = getWindow();
          if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
          }
        }
      }
    });

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The init listener is registered before init is called further down, because onInitSuccessful
    // performs all remaining view and loader setup.
    setInitListener(onInitListener);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    Glide.get(this).setMemoryCategory(MemoryCategory.NORMAL);
    Glide.get(this).clearMemory(); // this method must always be called from the UI thread.

    // All launch parameters come from extras; numeric extras default to 0, and the boolean flags
    // default to false.
    folder = getIntent().getStringExtra("folder");
    subfolder = getIntent().getStringExtra("subfolder");
    isBorder = getIntent().getBooleanExtra("isBorder", false);
    isShadow = getIntent().getBooleanExtra("isShadow", false);
    float maskRectLeft = getIntent().getFloatExtra("maskRectLeft", 0);
    float maskRectTop = getIntent().getFloatExtra("maskRectTop", 0);
    float maskRectRight = getIntent().getFloatExtra("maskRectRight", 0);
    float maskRectBottom = getIntent().getFloatExtra("maskRectBottom", 0);
    maskRect = new RectF(maskRectLeft, maskRectTop, maskRectRight, maskRectBottom);
    adjustBorder = getIntent().getIntExtra("adjustBorder", 0);
    adjustShadow = getIntent().getIntExtra("adjustShadow", 0);
    bitmapOriginalWidth = getIntent().getIntExtra("bitmapOriginalWidth", 0);
    bitmapOriginalHeight = getIntent().getIntExtra("bitmapOriginalHeight", 0);
    previewFilePath = getIntent().getStringExtra("image");
    // Without a "type" extra there is nothing to load, so the caller receives RESULT_CANCELED
    // right away.
    if (getIntent().getStringExtra("type") == null) {
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    // Enum valueOf throws IllegalArgumentException for a name that matches no MediaStoreData.Type
    // constant.
    type = MediaStoreData.Type.valueOf(getIntent().getStringExtra("type"));
    // Preview bitmaps are decoded only inside a folder; the top-level folder list never uses them.
    if (previewFilePath != null && folder != null) {
      previewBitmap = loadBitmap(previewFilePath);
      if (previewBitmap != null) {
        maskPreviewBitmap = loadMaskBitmap(1, previewBitmap.getWidth(), previewBitmap.getHeight());
      }
    }
    previewBackgroundFilePath = getIntent().getStringExtra("background");
    if (previewBackgroundFilePath != null && folder != null) {
      previewBackgroundBitmap = loadBitmap(previewBackgroundFilePath);
    }
    previewBackgroundWithoutImageFilePath = getIntent().getStringExtra("background_without_image");
    if (previewBackgroundWithoutImageFilePath != null && folder != null) {
      previewBackgroundWithoutImageBitmap = loadBitmap(previewBackgroundWithoutImageFilePath);
    }
    foregroundFilePath = getIntent().getStringExtra("foreground");
    if (foregroundFilePath != null && folder != null) {
      previewForegroundBitmap = loadBitmap(foregroundFilePath);
    }
    previewFrameFilePath = getIntent().getStringExtra("frame");
    if (previewFrameFilePath != null && folder != null) {
      previewFrameBitmap = loadBitmap(previewFrameFilePath);
    }
    setTitleActionBar();
    // Read after setTitleActionBar. The title depends only on type, which is already set at this
    // point.
    width = getIntent().getIntExtra("width", 512);
    appNamePrefs = getIntent().getStringExtra("app_name_prefs");
    // Hands the main_activity layout, the adView container and the preferences and app names to
    // the base activity, which later triggers onInitListener.
    init(
      false,
      savedInstanceState,
      R.layout.main_activity,
      R.id.adView,
      "YOUR_ADMOB_APP_ID",
      null,
      appNamePrefs,
      getIntent().getStringExtra("app_name"),
      0,
      1,
      false,
      -1,
      null,
      "",
      false
    );
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_action_bar, menu);
    // Menu item 0 (the preview switch) is shown inside non-overlay folders, item 1 (the custom
    // background button) on the top-level backgrounds or patterns list, and both are hidden
    // otherwise.
    if (folder != null && type != MediaStoreData.Type.overlays) {
      menu.getItem(0).setVisible(true);
      menu.getItem(1).setVisible(false);
      final SwitchCompat switchCompat = menu.getItem(0).getActionView().findViewById(R.id.switch_preview);
      switchCompat.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The switch toggles preview mode on the adapter; before loading finishes no adapter
          // exists, and the click has no effect.
          isPreview(switchCompat.isChecked());
        }
      });
    } else if (folder == null && (type == MediaStoreData.Type.backgrounds || type == MediaStoreData.Type.patterns)) {
      menu.getItem(0).setVisible(false);
      menu.getItem(1).setVisible(true);
      AppCompatButton customBackground = menu.getItem(1).getActionView().findViewById(R.id.custom_background);
      customBackground.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The launching intent is reused as the result, and a MediaStoreData of type
          // custom_background with empty strings and zero numbers tells the caller to supply its
          // own background.
          Intent resultIntent = getIntent();
          String image = "";
          MediaStoreData mediaStoreData =
            new MediaStoreData(
              0,
              image,
              "",
              false,
              false,
              "",
              "",
              MediaStoreData.Type.custom_background,
              "",
              "",
              0,
              0,
              0,
              0);
          resultIntent.putExtra(MediaStoreData.class.getName(), mediaStoreData);
          setResult(RESULT_OK, resultIntent);
          finish();
        }
      });
    } else {
      menu.getItem(0).setVisible(false);
      menu.getItem(1).setVisible(false);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // Leaving through the home button resets ImageViewMask.factor from the stored progress, the
      // same as onBackPressed does.
      restoreShapeFactor(this, appNamePrefs);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Turns a path string into a Uri and decodes it, returning null when parsing throws or when the
   * decoder yields nothing.
   */
  private Bitmap loadBitmap(String filePath) {
    Bitmap bitmap = null;
    Uri uri = null;
    try {
      uri = Uri.parse(filePath);
    } catch (Exception ignore) {
    }

    if (uri != null) {
      // Frames and overlays are bounded by the screen width in both dimensions; on a
      // 1080-pixel-wide screen the bounds are 1080 by 1080. Other types pass -1 for both bounds.
      if (type == MediaStoreData.Type.frames) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        bitmap = DecodeUtils.decode(this, uri, metrics.widthPixels, metrics.widthPixels);
      } else if (type == MediaStoreData.Type.overlays) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        bitmap = DecodeUtils.decode(this, uri, metrics.widthPixels, metrics.widthPixels);
      } else {
        bitmap = DecodeUtils.decode(this, uri, -1, -1);
      }
    }
    return bitmap;
  }

  /**
   * Any previous progress dialog is dismissed first, so only one is alive at a time.
   */
  public void openFolder(final MediaStoreData mediaStoreData) {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    progressDialog = new ProgressDialog(this);
    progressDialog.setCancelable(false);
    progressDialog.setMessage(getText(R.string.processing));

    // The launch is posted 100 ms after the dialog appears. Every preview path and geometry value
    // is copied forward, while type, folder and subfolder come from the tapped item.
    progressDialog.show(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            Bundle bundle = new Bundle();
            bundle.putString("image", ImagePickerActivity.this.previewFilePath);
            bundle.putString("background", ImagePickerActivity.this.previewBackgroundFilePath);
            bundle.putString("foreground", ImagePickerActivity.this.foregroundFilePath);
            bundle.putString("background_without_image", ImagePickerActivity.this.previewBackgroundWithoutImageFilePath);
            bundle.putString("type", mediaStoreData.type.toString());
            bundle.putString("folder", mediaStoreData.folder);
            bundle.putString("subfolder", mediaStoreData.subfolder);
            bundle.putBoolean("isBorder", ImagePickerActivity.this.isBorder);
            bundle.putBoolean("isShadow", ImagePickerActivity.this.isShadow);
            bundle.putFloat("maskRectLeft", ImagePickerActivity.this.maskRect.left);
            bundle.putFloat("maskRectTop", ImagePickerActivity.this.maskRect.top);
            bundle.putFloat("maskRectRight", ImagePickerActivity.this.maskRect.right);
            bundle.putFloat("maskRectBottom", ImagePickerActivity.this.maskRect.bottom);
            bundle.putInt("adjustBorder", ImagePickerActivity.this.adjustBorder);
            bundle.putInt("adjustShadow", ImagePickerActivity.this.adjustShadow);
            bundle.putInt("bitmapOriginalWidth", ImagePickerActivity.this.bitmapOriginalWidth);
            bundle.putInt("bitmapOriginalHeight", ImagePickerActivity.this.bitmapOriginalHeight);
            bundle.putString("app_name", getIntent().getStringExtra("app_name"));
            bundle.putString("app_name_prefs", getIntent().getStringExtra("app_name_prefs"));
            bundle.putInt("width", ImagePickerActivity.this.width);
            Intent intent = new Intent(ImagePickerActivity.this, ImagePickerActivity.class);
            intent.putExtras(bundle);
            mStartForResult.launch(intent);
          }
        }, 100);
      }
    });
  }

  /**
   * Shows a full-screen help dialog unless the user earlier ticked "don't show again" in the
   * preferences named by app_name_prefs.
   */
  public void showHelpDialog() {
    String preferencesName = getIntent().getStringExtra("app_name_prefs");
    SharedPreferences prefs = getSharedPreferences(preferencesName, MODE_PRIVATE);
    Boolean dontShowAgain = prefs.getBoolean("dontshowagain_help_preview", false);
    if (dontShowAgain) {
      return;
    }

    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.help_preview);
    // Copies the current window attributes and changes only width and height to MATCH_PARENT, so
    // the dialog fills the screen.
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    layoutParams.copyFrom(dialog.getWindow().getAttributes());
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    dialog.getWindow().setAttributes(layoutParams);

    final Button btnClose = dialog.findViewById(R.id.btn_close);
    final CheckBox chk_no_mostrar = dialog.findViewById(R.id.dont_show_more);

    // Close dialog
    btnClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The flag is written only when the box is ticked at close; closing without ticking leaves
        // the dialog enabled for next time.
        if (chk_no_mostrar.isChecked()) {
          SharedPreferences.Editor prefsEditor = prefs.edit();
          prefsEditor.putBoolean("dontshowagain_help_preview", true);
          prefsEditor.apply();
        }
        dialog.dismiss();
      }
    });
    if (!isFinishing()) {
      dialog.show();
      btnClose.setAllCaps(false);
    }
  }

  @Override
  public void onDestroy() {
    // Each preview bitmap is recycled only when non-null and not yet recycled, then the field is
    // cleared.
    Glide.get(this).clearMemory();
    if (previewBitmap != null && !previewBitmap.isRecycled()) {
      previewBitmap.recycle();
      previewBitmap = null;
    }
    if (previewBackgroundBitmap != null && !previewBackgroundBitmap.isRecycled()) {
      previewBackgroundBitmap.recycle();
      previewBackgroundBitmap = null;
    }
    if (previewBackgroundWithoutImageBitmap != null && !previewBackgroundWithoutImageBitmap.isRecycled()) {
      previewBackgroundWithoutImageBitmap.recycle();
      previewBackgroundWithoutImageBitmap = null;
    }
    if (previewForegroundBitmap != null && !previewForegroundBitmap.isRecycled()) {
      previewForegroundBitmap.recycle();
      previewForegroundBitmap = null;
    }
    if (previewFrameBitmap != null && !previewFrameBitmap.isRecycled()) {
      previewFrameBitmap.recycle();
      previewFrameBitmap = null;
    }
    if (maskPreviewBitmap != null && !maskPreviewBitmap.isRecycled()) {
      maskPreviewBitmap.recycle();
      maskPreviewBitmap = null;
    }
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    super.onDestroy();
  }

  /**
   * Inflates a layout that holds two lists and keeps only one visible: folders when folder is
   * null, items otherwise. The field recyclerView points at the visible one.
   */
  private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.recycler_view, container, false);

    RecyclerView recyclerViewFolders = rootView.findViewById(R.id.recycler_view_folders);
    RecyclerView recyclerViewImages = rootView.findViewById(R.id.recycler_view_images);

    StateListDrawable thumbDrawable = (StateListDrawable) AppCompatResources.getDrawable(this, R.drawable.state_thumb);
    Drawable lineDrawable = AppCompatResources.getDrawable(this, R.drawable.state_line);

    StateListDrawable thumbDrawable2 = (StateListDrawable) AppCompatResources.getDrawable(this, R.drawable.state_thumb);
    Drawable lineDrawable2 = AppCompatResources.getDrawable(this, R.drawable.state_line);

    // The fast scroller is attached only to the item list, never to the folder list.
    new FastScroller(recyclerViewImages, thumbDrawable, lineDrawable, thumbDrawable2, lineDrawable2, 8,
      50, 0);

    if (folder == null) {
      recyclerViewImages.setVisibility(View.GONE);
      recyclerView = recyclerViewFolders;
    } else {
      recyclerViewFolders.setVisibility(View.GONE);
      recyclerView = recyclerViewImages;
    }
    recyclerView.setVisibility(View.VISIBLE);

    // A one-span GridLayoutManager lays the rows out as a single vertical column.
    GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
    gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
    recyclerView.setLayoutManager(gridLayoutManager);
    recyclerView.setHasFixedSize(true);

    TabLayout tabLayout = rootView.findViewById(R.id.tabs);
    // Tabs appear only on the top-level backgrounds or patterns list, where the user may switch
    // between the two kinds.
    if (folder == null && (type == MediaStoreData.Type.backgrounds || type == MediaStoreData.Type.patterns)) {
      TabLayout.Tab tab1 = tabLayout.getTabAt(0);
      TabLayout.Tab tab2 = tabLayout.getTabAt(1);
      tabLayout.setVisibility(View.VISIBLE);
      // The matching tab is selected before the listener is added, so this initial selection does
      // not restart any loader.
      tabLayout.selectTab(type == MediaStoreData.Type.backgrounds ? tab1 : tab2);
      tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
          int loaderIdToInit;
          int loaderIdToStop;
          // The tab is identified by its text: a tab whose text equals the backgrounds string
          // means backgrounds, and any other tab means patterns.
          if (tab.getText().equals(ImagePickerActivity.this.getResources().getText(R.string.backgrounds))) {
            type = MediaStoreData.Type.backgrounds;
            loaderIdToInit = R.id.loader_id_backgrounds_folders;
            loaderIdToStop = R.id.loader_id_patterns_folders;
          } else {
            type = MediaStoreData.Type.patterns;
            loaderIdToInit = R.id.loader_id_patterns_folders;
            loaderIdToStop = R.id.loader_id_backgrounds_folders;
          }

          try {
            getSupportActionBar();
          } catch (Exception ignore) {
          }

          setTitleActionBar();
          // The other kind's folder loader is destroyed before this kind's is started. Since type
          // was updated first, onCreateLoader builds the loader for the new kind.
          LoaderManager.getInstance(ImagePickerActivity.this).destroyLoader(loaderIdToStop);
          LoaderManager.getInstance(ImagePickerActivity.this).initLoader(loaderIdToInit, null, ImagePickerActivity.this);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
      });
    } else {
      tabLayout.setVisibility(View.GONE);
    }
    return rootView;
  }

  Loader<List<MediaStoreData>> loader;

  @Override
  public Loader<List<MediaStoreData>> onCreateLoader(int id, Bundle args) {
    // The id is not consulted; the loader is built from the current type, folder and subfolder
    // fields.
    this.loader = new MediaStoreDataLoader(this, type, folder, subfolder);
    return this.loader;
  }

  @Override
  public void onLoaderReset(Loader<List<MediaStoreData>> loader) {
  }

  List<MediaStoreData> mediaStoreData;

  @Override
  public void onLoadFinished(Loader<List<MediaStoreData>> loader, List<MediaStoreData> data) {
    RequestManager glide = Glide.with(this);
    // The list is kept in a field because the loader-based title method counts it.
    mediaStoreData = data;
    // A new adapter is built on every load with all preview bitmaps and controls; any of them may
    // be null when not decoded or not shown.
    adapter = new RecyclerAdapterOverlay(this, mediaStoreData, glide, previewBitmap, maskPreviewBitmap, previewBackgroundBitmap,
      previewForegroundBitmap, previewBackgroundWithoutImageBitmap, previewFrameBitmap,
        folder, subfolder, isBorder, isShadow, maskRect, adjustBorder, adjustShadow, bitmapOriginalWidth, bitmapOriginalHeight, width, previewFilePath,
        seekBarOpacity, recyclerView, seekBarFactor, opacityValue, factorValue);
    // The adapter serves as both the preload model provider and the size provider, and up to 3
    // items beyond the visible ones are preloaded.
    RecyclerViewPreloader preloader = new RecyclerViewPreloader<>(glide, adapter, adapter, 3);
    recyclerView.addOnScrollListener(preloader);
    recyclerView.setAdapter(adapter);
    loader.stopLoading();
    setTitleActionBar(loader);
  }

  /**
   * Returns whether an adapter existed to receive the change, which is false until the first load
   * finishes.
   */
  public boolean isPreview(boolean isChecked) {
    if (adapter != null) {
      adapter.isPreview(isChecked);
      return true;
    }
    return false;
  }

  /**
   * Sets the plain kind title; custom_background matches no branch and leaves the title unchanged.
   */
  private void setTitleActionBar() {
    ActionBar actionBar = null;
    try {
      actionBar = getSupportActionBar();
    } catch (Exception ignore) {
    }
    if (actionBar != null) {
      if (type == MediaStoreData.Type.frames) {
        actionBar.setTitle(R.string.frames);
      } else if (type == MediaStoreData.Type.overlays) {
        actionBar.setTitle(R.string.overlays);
      } else if (type == MediaStoreData.Type.backgrounds) {
        actionBar.setTitle(R.string.backgrounds);
      } else if (type == MediaStoreData.Type.patterns) {
        actionBar.setTitle(R.string.patterns);
      }
    }
  }

  /**
   * Sets a title made of folder name and item count. The subfolder takes precedence over the
   * folder, and on the top-level list (both null) the title stays as it is.
   */
  private void setTitleActionBar(Loader<List<MediaStoreData>> loader) {
    MediaStoreDataLoader mediaStoreDataLoader = (MediaStoreDataLoader) loader;
    ActionBar actionBar = null;
    try {
      actionBar = getSupportActionBar();
    } catch (Exception ignore) {
    }
    if (actionBar != null) {
      if (subfolder != null) {
        if (type == MediaStoreData.Type.frames) {
          // The count shown is the list size minus 2; a list of 12 entries shows "(10 ...)".
          actionBar.setTitle(mediaStoreDataLoader.getFolderName(subfolder) + " (" + (mediaStoreData.size() - 2) + " " + getString(R.string.frames) + ")");
        } else if (type == MediaStoreData.Type.overlays) {
          actionBar.setTitle(mediaStoreDataLoader.getFolderName(subfolder) + " (" + (mediaStoreData.size() - 2) + " " + getString(R.string.overlays) + ")");
        } else if (type == MediaStoreData.Type.backgrounds) {
          actionBar.setTitle(mediaStoreDataLoader.getFolderName(subfolder) + " (" + (mediaStoreData.size() - 2) + " " + getString(R.string.backgrounds) + ")");
        } else if (type == MediaStoreData.Type.patterns) {
          actionBar.setTitle(mediaStoreDataLoader.getFolderName(subfolder) + " (" + (mediaStoreData.size() - 2) + " " + getString(R.string.patterns) + ")");
        }
      } else if (folder != null) {
        if (type == MediaStoreData.Type.frames) {
          actionBar.setTitle(mediaStoreDataLoader.getFolderName(folder) + " (" + (mediaStoreData.size() - 2) + " " + getString(R.string.frames) + ")");
        } else if (type == MediaStoreData.Type.overlays) {
          actionBar.setTitle(mediaStoreDataLoader.getFolderName(folder) + " (" + (mediaStoreData.size() - 2) + " " + getString(R.string.overlays) + ")");
        } else if (type == MediaStoreData.Type.backgrounds) {
          actionBar.setTitle(mediaStoreDataLoader.getFolderName(folder) + " (" + (mediaStoreData.size() - 2) + " " + getString(R.string.backgrounds) + ")");
        } else if (type == MediaStoreData.Type.patterns) {
          actionBar.setTitle(mediaStoreDataLoader.getFolderName(folder) + " (" + (mediaStoreData.size() - 2) + " " + getString(R.string.patterns) + ")");
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Same reset as the home button before default back handling finishes the activity.
    restoreShapeFactor(this, appNamePrefs);
    super.onBackPressed();
  }

  SeekBar seekBarFactor;
  SeekBar seekBarOpacity;
  TextView factorValue;
  TextView opacityValue;

  public static void restoreShapeFactor(Context context, String sharedPreferencesName) {
    // Maps the stored progress linearly to a factor. The default 96 gives (48 + 50) / 100 = 0.98,
    // progress 0 gives 0.5, and progress 100 gives 1.0.
    ImageViewMask.factor = ((restoreImageShapeFactorProgress(context, sharedPreferencesName) / 2.0f) + 50) / 100.0f;
  }

  public static void saveImageShapeFactorProgress(Context context, int factor, String sharedPreferencesName) {
    // A new ConfigurationManager is created for every write and read, over the named preferences
    // file.
    new ConfigurationManager(context, sharedPreferencesName).putInt(SHAPE_FACTOR_PREFERENCE_KEY, factor);
  }

  public static int restoreImageShapeFactorProgress(Context context, String sharedPreferencesName) {
    // When nothing is stored yet, the progress defaults to 96.
    return (new ConfigurationManager(context, sharedPreferencesName).getInt(SHAPE_FACTOR_PREFERENCE_KEY, 96));
  }

  private Bitmap loadMaskBitmap(int maskNumber, int width, int height) {
    // Reads the file "remove-background-" plus the mask number plus ".webp" from the app's
    // external files directory; onCreate always asks for number 1.
    Uri uri = Uri.fromFile(new File(getExternalFilesDir(null), "remove-background-" + maskNumber + ".webp"));
    Bitmap bitmap = DecodeUtils.decode(ImagePickerActivity.this, uri, -1, -1);
    if (bitmap != null) {
      // The mask is stretched to exactly the requested size without filtering, so it lines up
      // pixel for pixel with the preview bitmap.
      bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
    }
    return bitmap;
  }
}
