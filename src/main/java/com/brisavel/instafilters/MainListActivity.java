/*
 * Displays an image, opens filter screens over it, and returns the edited image's path to the
 * caller. onCreate takes the image path and the original's path from saved state, then from the
 * launching intent's extras, and last from an ACTION_SEND share. It then registers itself as the
 * init listener and calls init. The rest of the setup runs in onInitSuccessful, which loads the
 * image and builds one row per filter category. Each filter screen or overlay picker reports back
 * through the shared onResult callback, which redraws the preview and shows Save and Restore. Save
 * returns imagePath to the caller; Restore copies the original back in.
 */
package com.brisavel.instafilters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;

import com.brisavel.frameworkapps.OnInitListener;
import com.brisavel.frameworkappsads.FrameworkAppsActivityAds;
import com.brisavel.frameworkappsutils.Analytics;
import com.brisavel.frameworkappsutils.FileUtils;
import com.brisavel.frameworkappsutils.SocialUtils;
import com.brisavel.frameworkappsutils.Storage;
import com.brisavel.instafilters.MainListDialogFragment.MenuValue;
import com.brisavel.instafilters.adapter.MenuArrayAdapter;
import com.brisavel.instafilters.controller.ImageFilterController;
import com.bumptech.glide.samples.gallery.ImagePickerDialogFragment;
import com.bumptech.glide.samples.gallery.MediaStoreData;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class MainListActivity extends FrameworkAppsActivityAds implements View.OnClickListener, OnInitListener {

    /**
     * Order matters: createList gives each row view its position as id, and onClick maps that id
     * back through MENU.values(). The adapter's rows come from MainListDialogFragment.MENU, so the
     * two enums have to line up position by position.
     */
    public enum MENU {
        BASIC,
        COLOR,
        ARTISTIC,
        PROFESSIONAL,
        SPECIAL_EFFECTS
    }

    /**
     * Assigned in loadImage, not onCreate, so it stays null until the image bounds have been read.
     */
    SubsamplingScaleImageView previewImageView;
    SubsamplingScaleImageView originalImageView;
    TextView originalTextView;
    /**
     * Both buttons are the action views of menu items, assigned in onCreateOptionsMenu.
     */
    LinearLayout buttonSave;
    LinearLayout buttonRestore;
    /**
     * Unfiltered source image, used by the touch overlay and by Restore. It stays null if a shared
     * stream cannot be copied.
     */
    private String originalPath = null;
    /**
     * Path of the current, possibly filtered, image. It is handed to each filter screen, and save
     * returns it to the caller.
     */
    private String imagePath = null;
    /**
     * Starts at -1 until loadImage reads the bounds. The Save and Restore guards block only a
     * width of 0, so -1 passes them.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    /**
     * True once a filter result has arrived. It decides whether Save and Restore show, whether the
     * original overlay appears on touch, whether quit asks before leaving, and the result code
     * save sets.
     */
    private boolean isApplyFilter = false;
    private MenuArrayAdapter adapter = null;
    private int orientation = SubsamplingScaleImageView.ORIENTATION_0;
    /**
     * The orientation the activity started with. loadImage resets orientation to it, so Restore
     * undoes the ORIENTATION_0 set after a filter result.
     */
    private int originalOrientation = SubsamplingScaleImageView.ORIENTATION_0;
    private Analytics analytics;
    /**
     * Shared by the activity-result launcher and the overlay picker dialog (see onClick). It never
     * changes imagePath, so it shows whatever the filter screen left at that same path.
     */
    ActivityResultCallback<ActivityResult> onResult = new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // If the result is not OK or FILTER_RESULT is false, nothing changes.
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                boolean isFilterAdded = data.getBooleanExtra("FILTER_RESULT", false);
                if (isFilterAdded == true) {
                    // Only the overlay picker is expected to add a MediaStoreData. Without one,
                    // the analytics event is skipped. For a type overlays, folder f and name n,
                    // the logged value is "overlays/f/ n".
                    MediaStoreData item = data.getExtras().getParcelable(MediaStoreData.class.getName());
                    if (item != null) {
                        analytics.setFirebaseAnalytics(Analytics.EVENT_FILTER_SPECIAL_EFFECTS, new AbstractMap.SimpleEntry<>(Analytics.EVENT_PARAM_FILTER_NAME, item.type.toString() + "/" + item.folder + "/ " + item.name));
                    }
                    // A failure to load is swallowed, so the preview keeps its previous image.
                    try {
                        ImageSource source = ImageSource.uri(imagePath);
                        previewImageView.setImage(source);
                    } catch (Exception e) {
                    }
                    // After any filter the preview is shown at ORIENTATION_0 rather than at the
                    // incoming orientation.
                    orientation = SubsamplingScaleImageView.ORIENTATION_0;
                    previewImageView.setOrientation(orientation);

                    isApplyFilter = true;
                    buttonSave.setVisibility(View.VISIBLE);
                    buttonRestore.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Registered in a field initializer because AndroidX requires launchers to be registered
     * before the activity reaches STARTED.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), onResult);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If construction fails, analytics stays null.
        try {
            analytics = new Analytics(this);
        }catch (Exception e){}
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Saved state comes first, so a recreated activity keeps its filtered path and flag
        // instead of rereading the launch extras. The saved orientation also becomes
        // originalOrientation.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("IMAGE_PATH");
            originalPath = savedInstanceState.getString("ORIGINAL_PATH");
            isApplyFilter = savedInstanceState.getBoolean("IS_APPLY_FILTER");
            orientation = savedInstanceState.getInt("ORIENTATION", SubsamplingScaleImageView.ORIENTATION_0);
            originalOrientation = orientation;
        }
        Intent intent = getIntent();

        // Launch extras are read only when saved state gave no image path.
        if (imagePath == null) {
            imagePath = intent.getStringExtra("IMAGE_PATH");
            originalPath = intent.getStringExtra("ORIGINAL_PATH");
            isApplyFilter = intent.getBooleanExtra("IS_APPLY_FILTER", false);
            orientation = intent.getIntExtra("ORIENTATION", SubsamplingScaleImageView.ORIENTATION_0);
            originalOrientation = orientation;
        }
        if (imagePath == null) {
            String action = intent.getAction();
            String type = intent.getType();

            // Only an ACTION_SEND of an image stream whose path is found goes on; any other
            // intent finishes at once.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/") && intent.hasExtra(Intent.EXTRA_STREAM)) {
                    // Handle single image being sent
                    Uri mImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    // getPathFromUri may return null, and then the check below finishes the
                    // activity.
                    imagePath = FileUtils.getPathFromUri(this, mImageUri);
                    // The filters rewrite imagePath; Restore and the compare overlay read this copy.
                    File original = new File(Storage.getStorage(this, "Filters"), "filters-shared-original");
                    // If the stream cannot be opened, originalPath stays null, and the overlay and
                    // Restore have no source.
                    try {
                        FileUtils.copy(getContentResolver().openInputStream(mImageUri), original);
                        originalPath = original.getPath();
                    } catch (FileNotFoundException e) {
                        Log.d("", e.getMessage());
                    }
                }
            }
            if (imagePath == null) {
                // Handle other intents, such as being started from the home screen
                finish();
                return;
            }
        }

        // Assumes the theme provides an action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setTitle(R.string.filters);
        // Set before init so the init callback reaches this activity.
        setInitListener(this);
        // The app_name_prefs extra is passed through here and is also read by the special effects
        // picker and the share dialog.
        init(null, false, savedInstanceState, R.layout.list_main_layout, R.id.adView, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX", null, getIntent().getStringExtra("app_name_prefs"), getApplicationInfo().loadLabel(getPackageManager()).toString(), 0, 1, false, -1, "", false);
    }

    @Override
    public void onInitSuccessful() {
        View adView = findViewById(R.id.adView);
        // Premium users get no ad view.
        adView.setVisibility(frameworkAppsPurchase.isPremium() ? View.GONE : View.VISIBLE);

        // Must run before the touch listener is attached, because loadImage assigns
        // previewImageView; it finishes the activity instead when the image cannot be read.
        loadImage();
        if (isFinishing()) return;

        originalTextView = findViewById(R.id.original);

        // The touch listener below returns false, so the view still runs its own touch handling
        // after showing or hiding the overlay.
        previewImageView.setClickable(true);

        // Show the original image while the preview is being touched
        previewImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The original image appears only after a filter has been applied, but the
                    // "original" label shows on every touch.
                    if (isApplyFilter) {
                        originalImageView.setVisibility(View.VISIBLE);
                    }
                    originalTextView.setVisibility(View.VISIBLE);
                }

                // CANCEL is handled like UP so the overlay cannot stay visible after the gesture
                // is taken away.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    originalImageView.setVisibility(View.GONE);
                    originalTextView.setVisibility(View.GONE);
                }

                return false;
            }
        });

        // One MenuValue per MainListDialogFragment.MENU constant, in declaration order.
        List<MenuValue> list = new ArrayList<>();
        MainListDialogFragment.MENU[] menus = MainListDialogFragment.MENU.values();

        for (int menu = 0; menu < menus.length; menu++) {
            MenuValue mv = new MenuValue();
            mv.name = menus[menu];
            list.add(mv);
        }
        adapter = new MenuArrayAdapter(MainListActivity.this, list);
        createList();
    }

    /**
     * Inflates one row per MENU constant through the adapter and adds it to a plain LinearLayout
     * rather than a list view. Clearing the layout first keeps a repeat call from doubling the
     * rows.
     */
    private void createList() {
        LinearLayout list_options = findViewById(R.id.list_options);
        list_options.removeAllViews();
        MENU[] menus = MENU.values();
        for (int position = 0; position < menus.length; position++) {
            View view = adapter.getView(position, null, list_options);
            // The id equals the MENU ordinal, which is how onClick finds the category.
            view.setId(position);
            view.setOnClickListener(this);
            list_options.addView(view);
        }
        list_options.requestLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_actions, menu);

        // Restore is item 0 and save is item 1 in list_actions. Both stay hidden until a filter
        // has been applied, here or before the activity was recreated.
        MenuItem menuItem1 = menu.getItem(1);
        // This assignment is what makes buttonSave usable by onResult and the restore handler.
        buttonSave = menuItem1.getActionView().findViewById(R.id.save_button);
        buttonSave.setVisibility(isApplyFilter ? View.VISIBLE : View.GONE);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (imageWidth != 0) {
                    save();
                }
            }
        });

        MenuItem menuItem0 = menu.getItem(0);
        buttonRestore = menuItem0.getActionView().findViewById(R.id.restore_button);
        buttonRestore.setVisibility(isApplyFilter ? View.VISIBLE : View.GONE);
        buttonRestore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On success the Restore path also hides Save, since the image is unfiltered
                // again.
                if (imageWidth != 0) {
                    buttonSave.setVisibility(View.GONE);
                    buttonRestore.setVisibility(View.GONE);

                    // Restore copies the file at originalPath into the Filters storage copy and
                    // points imagePath there, clears isApplyFilter, and loadImage resets the
                    // orientation. If the original cannot be opened, the filtered image and its
                    // buttons stay.
                    Uri uri;

                    try {
                        uri = Uri.parse("file://" + originalPath);
                    } catch (Exception e) {
                        uri = null;
                        Log.d("", e.getMessage());
                    }
                    // The copy goes to filters-image-from-content in Filters storage, so the file
                    // at originalPath is never changed. A null return means the original could not
                    // be opened.
                    String restoredPath = saveImageFiltersFromUri(uri);
                    if (restoredPath == null) {
                        buttonSave.setVisibility(View.VISIBLE);
                        buttonRestore.setVisibility(View.VISIBLE);
                        return;
                    }
                    imagePath = restoredPath;
                    isApplyFilter = false;

                    // Reloads bounds, preview and overlay, and resets orientation to
                    // originalOrientation.
                    loadImage();
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The Up arrow goes through the same confirm-or-cancel path as Back.
        if (id == android.R.id.home) {
            quit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys match those read first in onCreate. The current orientation is saved, and it
        // becomes originalOrientation after recreation.
        savedInstanceState.putString("IMAGE_PATH", imagePath);
        savedInstanceState.putString("ORIGINAL_PATH", originalPath);
        savedInstanceState.putBoolean("IS_APPLY_FILTER", isApplyFilter);
        savedInstanceState.putInt("ORIENTATION", orientation);
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onClick(View v) {
        Intent intent = null;
        int viewId = v.getId();
        // The view id is the row position from createList, for example id 2 gives ARTISTIC.
        MENU menuId = MENU.values()[viewId];
        switch (menuId) {
            case PROFESSIONAL:
                // Only the professional screen also receives ORIGINAL_PATH.
                intent = new Intent(this, MainListProfessionalActivity.class);
                intent.putExtra("IMAGE_PATH", imagePath);
                intent.putExtra("ORIGINAL_PATH", originalPath);
                intent.putExtra("ORIENTATION", orientation);
                intent.putExtra("IMAGE_WIDTH", imageWidth);
                intent.putExtra("IMAGE_HEIGHT", imageHeight);
                mStartForResult.launch(intent);
                return;
            case ARTISTIC:
                intent = new Intent(this, MainListArtisticActivity.class);
                intent.putExtra("IMAGE_PATH", imagePath);
                intent.putExtra("ORIENTATION", orientation);
                intent.putExtra("IMAGE_WIDTH", imageWidth);
                intent.putExtra("IMAGE_HEIGHT", imageHeight);
                mStartForResult.launch(intent);
                return;
            case BASIC:
                intent = new Intent(this, MainListBasicActivity.class);
                // BASIC and COLOR open their screen with a starting filter, passed as an ordinal
                // of ImageFilterController.FILTER.
                intent.putExtra("FILTER", ImageFilterController.FILTER.HUE_SATURATION.ordinal());
                intent.putExtra("IMAGE_PATH", imagePath);
                intent.putExtra("ORIENTATION", orientation);
                intent.putExtra("IMAGE_WIDTH", imageWidth);
                intent.putExtra("IMAGE_HEIGHT", imageHeight);
                mStartForResult.launch(intent);
                return;
            case COLOR:
                intent = new Intent(this, MainListColorActivity.class);
                intent.putExtra("FILTER", ImageFilterController.FILTER.COLOR_BALANCE.ordinal());
                intent.putExtra("IMAGE_PATH", imagePath);
                intent.putExtra("ORIENTATION", orientation);
                intent.putExtra("IMAGE_WIDTH", imageWidth);
                intent.putExtra("IMAGE_HEIGHT", imageHeight);
                mStartForResult.launch(intent);
                return;
            case SPECIAL_EFFECTS:
                // Special effects opens a picker dialog instead of an activity. Its result is sent
                // to the same onResult callback, so it updates the preview the same way.
                Bundle bundle = new Bundle();
                bundle.putString("app_name_prefs", getIntent().getStringExtra("app_name_prefs"));
                bundle.putString("app_name", getApplicationInfo().loadLabel(getPackageManager()).toString());
                bundle.putString("image", imagePath);
                bundle.putString("type", MediaStoreData.Type.overlays.toString());
                ImagePickerDialogFragment overlays = new ImagePickerDialogFragment();
                overlays.setArguments(bundle);
                overlays.setOnResultListener(onResult::onActivityResult);
                overlays.show(getSupportFragmentManager(), "imagePicker");
                return;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null checks are needed because loadImage may have finished the activity before assigning
        // the views.
        if (previewImageView != null) previewImageView.recycle();
        if (originalImageView != null) originalImageView.recycle();
    }

    @Override
    public void onBackPressed() {
        quit();
    }

    /**
     * With no filter applied, it leaves with RESULT_CANCELED. Otherwise a dialog asks: Cancel
     * stays, Yes returns the image through save, and No leaves with RESULT_CANCELED, dropping the
     * filtered image.
     */
    private void quit() {
        Intent returnIntent = new Intent();
        if (isApplyFilter) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.apply_filter_question)
                    .setNeutralButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            save();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent();
                            setResult(RESULT_CANCELED, intent);
                            finish();
                        }
                    });
            builder.show();
        } else {
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
    }

    /**
     * Rounds i / j up for a nonzero j. For example, ceilDiv(10, 3) gives k = 3 and f ≈ 3.33, so it
     * returns 4, while ceilDiv(9, 3) returns 3. A j of 0 throws ArithmeticException from the
     * integer division.
     */
    int ceilDiv(int i, int j) {
        int k = i / j;
        float f = (float) i / j;
        if (k < f) {
            return 1 + k;
        }
        return k;
    }

    /**
     * Returns RESULT_OK only when a filter was applied. The path extra is added to the same Intent
     * object passed to setResult, before finish.
     */
    private void save() {
        Intent returnIntent = new Intent();
        setResult(isApplyFilter == true ? RESULT_OK : RESULT_CANCELED, returnIntent);
        returnIntent.putExtra("IMAGE_PATH", imagePath);
        finish();
    }

    /**
     * Restores the starting orientation, then reads only the image bounds. It finishes the
     * activity if the file is missing, unreadable, or not decodable. This is also where
     * previewImageView and originalImageView are first assigned.
     */
    private void loadImage() {
        orientation = originalOrientation;

        File file = new File(imagePath);
        if (file.exists() && file.isFile()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and
            // allocates no pixels.
            options.inJustDecodeBounds = true;

            FileInputStream inputStream = null;

            try {
                inputStream = new FileInputStream(file);
                // Query bitmap without allocating memory
                BitmapFactory.decodeStream(inputStream, null, options);

                inputStream.close();

            } catch (Exception e) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                    }
                }
                finish();
                return;
            }
            // BitmapFactory sets outWidth to -1 when the stream cannot be decoded, for example a
            // file that is not an image.
            if (options.outWidth == -1) {
                finish();
                return;
            }
            try {
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;

                previewImageView = findViewById(R.id.image_preview);

                // Load errors are swallowed, leaving the view empty while the activity stays open.
                try {
                    ImageSource source = ImageSource.uri(imagePath);
                    previewImageView.setImage(source);
                } catch (Exception e) {
                }

                previewImageView.setOrientation(orientation);
                previewImageView.setZoomEnabled(false);// do not zoom

                originalImageView = findViewById(R.id.image_original);
                try {
                    // The overlay shows the original at the same orientation as the preview. If
                    // originalPath cannot be loaded, the overlay stays without an image.
                    ImageSource source = ImageSource.uri(originalPath);
                    originalImageView.setImage(source);
                } catch (Exception e) {
                }
                originalImageView.setOrientation(orientation);
                originalImageView.setZoomEnabled(false);// do not zoom
            } catch (Exception e) {
                finish();
            }
        } else {
            finish();
            return;
        }
    }

    /**
     * Overwrites one fixed file on every call and returns its path, or null when the uri cannot be
     * opened.
     */
    private String saveImageFiltersFromUri(Uri uri) {
        File file = new File(Storage.getStorage(this, "Filters").getPath() + "/filters-image-from-content");

        InputStream fis = null;
        try {
            fis = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            Log.d("", e.getMessage());
        }
        if (fis != null) {
            FileUtils.copy(fis, file);
            return file.getPath();
        }
        return null;
    }

    /**
     * Builds a dialog with a dismiss-only button and a button that opens the intent from
     * SocialUtils.newInstagramIntent, then finishes this activity.
     */
    private void showDialogSoon() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.soon));
        alertDialog.setMessage(getString(R.string.soon_message));

        // Setting "cancel" Button
        alertDialog.setPositiveButton(R.string.updateAppButtonCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
            }
        });

        alertDialog.setNeutralButton(R.string.goto_instagram,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Intent newIntent = SocialUtils.newInstagramIntent(getPackageManager(), getIntent().getStringExtra("app_name_prefs") + ".app");
                        startActivity(newIntent);
                        finish();
                    }
                });
        alertDialog.setCancelable(true);
        final AlertDialog dialog = alertDialog.create();
        // The neutral button gets its icon in onShow because AlertDialog creates its buttons only
        // when shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_instagram, 0, 0, 0);
            }
        });
        // Showing a dialog on a finishing activity can fail with a window token error, so it is
        // skipped then.
        if (!isFinishing()) {
            dialog.show();
        }
    }
}
