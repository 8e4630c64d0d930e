/*
 * Shows an image with a strip of one preview tile per professional filter, and opens a filter
 * screen for the tapped tile. onCreate takes the image path from saved state, then launch extras,
 * then a shared image, and hands control to the framework init, which reports back through
 * onInitSuccessful. That method reads the image bounds, builds a thumbnail with getThumb and fills
 * the strip through the adapter in createList. When the filter screen reports success, the
 * thumbnail is rebuilt, tiles are rebound in place and isApplyFilter is set; quit returns that
 * flag to the caller. Tile view ids equal filter enum ordinals, and onClick, refreshList and
 * destroyList all depend on that.
 */
package com.brisavel.instafilters;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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
import com.brisavel.frameworkappsutils.ExifUtils;
import com.brisavel.frameworkappsutils.FileUtils;
import com.brisavel.instafilters.MainListProfessionalDialogFragmenty.FilterValue;
import com.brisavel.instafilters.adapter.ProfessionalArrayAdapter;
import com.brisavel.instafilters.controller.ImageFilterController;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class MainListProfessionalActivity extends FrameworkAppsActivityAds implements View.OnClickListener, OnInitListener {

    /**
     * Path of the unfiltered image, shown while the preview is pressed; the share-intent path in
     * onCreate sets only imagePath, so this can stay null.
     */
    private String originalPath = null;
    private String imagePath = null;
    /**
     * Raw bounds read from the file header, before any swap for orientation; -1 until
     * onInitSuccessful decodes them, then passed on to the filter screen.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    /**
     * Becomes true once a filter screen reports success, or is carried in from extras or saved
     * state; it picks the result code in quit and whether the original image appears on touch.
     */
    private boolean isApplyFilter = false;
    /**
     * Rotation in degrees for the preview and thumbnail; only 90 and 270 swap the sides in
     * getThumb.
     */
    private int orientation = 0;
    private Analytics analytics;
    ProfessionalArrayAdapter adapter = null;
    SubsamplingScaleImageView originalImageView;
    TextView originalTextView;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Both RESULT_OK and a true FILTER_RESULT extra are needed; otherwise tiles
                    // and the flag stay as they were.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData().getBooleanExtra("FILTER_RESULT", false) == true) {
                        // Zeroed before getThumb so the new thumbnail is decoded and shown without
                        // rotation.
                        orientation = 0;
                        adapter.setThumb(getThumb());
                        refreshList();
                        isApplyFilter = true;
                    }
                }
            });

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure here is ignored so the screen still opens.
        try {
            analytics = new Analytics(this);
        } catch (Exception e) {

        }

        // Locked to portrait, which keeps the screen size used by getThumb's downsampling stable.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Saved state wins; the intent extras are read only when state gave no IMAGE_PATH.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("IMAGE_PATH");
            originalPath = savedInstanceState.getString("ORIGINAL_PATH");
            isApplyFilter = savedInstanceState.getBoolean("IS_APPLY_FILTER");
            orientation = savedInstanceState.getInt("ORIENTATION", 0);
        }
        Intent i = getIntent();
        if (imagePath == null) {
            imagePath = i.getStringExtra("IMAGE_PATH");
            originalPath = i.getStringExtra("ORIGINAL_PATH");
            isApplyFilter =  i.getBooleanExtra("IS_APPLY_FILTER", false);
            orientation = i.getIntExtra("ORIENTATION", 0);
        }
        // Without IMAGE_PATH, only an ACTION_SEND of an image whose path is found is accepted.
        // Anything else closes the activity.
        if (imagePath == null) {
            String action = i.getAction();
            String type = i.getType();
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    // The path is resolved from the EXTRA_STREAM uri; originalPath is not set on
                    // this route.
                    imagePath = FileUtils.getPathFromUri(this, i.getParcelableExtra(Intent.EXTRA_STREAM));
                }
            }
            if (imagePath == null) {
                finish();
                return;
            }
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setTitle(R.string.professional);
        // Registered before init is called, so init can report back through onInitSuccessful.
        setInitListener(this);
        init(null, false, savedInstanceState, R.layout.list_filter_layout, R.id.adView, "ca-app-pub-0000000000000000~0000000000", null, getIntent().getStringExtra("app_name_prefs"), getApplicationInfo().loadLabel(getPackageManager()).toString(), 0, 1, false, -1, "", false);
    }

    public void onInitSuccessful() {
        // The ad view is hidden for premium users and shown otherwise.
        findViewById(R.id.adView).setVisibility(frameworkAppsPurchase.isPremium() ? View.GONE : View.VISIBLE);
        File inputFile = new File(imagePath);
        // A missing path or a directory closes the screen before any decode.
        if (!inputFile.exists() || !inputFile.isFile()) {
            finish();
            return;
        }
        FileInputStream stream = null;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is used; on a decode error BitmapFactory
        // leaves outWidth at -1, which is checked below.
        decodeOptions.inJustDecodeBounds = true;
        try {
            stream = new FileInputStream(inputFile);
            BitmapFactory.decodeStream(stream, null, decodeOptions);
            stream.close();
        } catch (Exception e) {
            // The stream is closed on failure too; an error while closing is ignored because the
            // screen finishes anyway.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                }
            }
            finish();
            return;
        }

        if (decodeOptions.outWidth == -1) {
            finish();
            return;
        }
        imageWidth = decodeOptions.outWidth;
        imageHeight = decodeOptions.outHeight;
        LinearLayout list_filter = findViewById(R.id.list_filter);
        Bitmap filter_thumb = getThumb();

        // One entry per FILTER in enum order, so a list index equals the filter's ordinal.
        List<FilterValue> list = new ArrayList<>();
        for (ImageFilterController.FILTER f : ImageFilterController.FILTER.values()) {
            FilterValue item = new FilterValue();
            item.name = f;
            list.add(item);
        }
        adapter = new ProfessionalArrayAdapter(this, list, filter_thumb);
        createList();
    }

    /**
     * Decodes a downsampled copy, scales it so its shorter side equals thumb_size, then rotates it
     * by orientation. Each call also rebinds both image views and the preview's touch listener.
     * Example: thumb_size 100 and a 400x300 decode give ratio min(4, 3) = 3, so the thumbnail is
     * 133x100 before rotation.
     */
    private Bitmap getThumb() {
        Bitmap filter_thumb = null;
        int thumb_size = getResources().getDimensionPixelSize(R.dimen.thumb_filter_size);

        int cropWidth = imageWidth;
        int cropHeight = imageHeight;
        // Sides are swapped for 90 and 270 so the loop below compares the image as it will be
        // displayed.
        if (orientation == 90 || orientation == 270) {
            cropWidth = imageHeight;
            cropHeight = imageWidth;
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        // Downsample while the halved image still covers the screen width and a third of its height
        int inSampleSize = 1;
        // Example: a 4000x3000 image on a 1080x1920 screen, third height 640: 2000>=1080 and
        // 1500>=640 halve once to 2000x1500 with sample 2; 1000<1080 stops, so inSampleSize is 2.
        while (cropWidth / 2 >= screenWidth && cropHeight / 2 >= (screenHeight / 3)) {
            cropWidth /= 2;
            cropHeight /= 2;
            inSampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = inSampleSize;
        // The sample size is always a power of two, since it only doubles from 1.
        Bitmap preview = BitmapFactory.decodeFile(imagePath, options);
        float ratio = Math.min(preview.getWidth() / (float)thumb_size, preview.getHeight()/(float)thumb_size);
        int thumbWidth = (int) (preview.getWidth() / ratio);
        int thumbHeight = (int) (preview.getHeight() / ratio);
        Log.i("THUMB", "view: " + thumb_size + " size: " + thumbWidth + "x" + thumbHeight);
        Bitmap thumb = Bitmap.createScaledBitmap(preview, thumbWidth, thumbHeight, true);
        Matrix m = new Matrix();
        // Rotation is applied after scaling, so with 90 degrees a 133x100 thumbnail becomes
        // 100x133.
        m.postRotate(orientation);
        Bitmap.createBitmap(preview, 0, 0, preview.getWidth(), preview.getHeight(), m, true);
        filter_thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), m, true);

        SubsamplingScaleImageView preview_image = findViewById(R.id.image_preview);
        try {
            // A failure to set the image is ignored and the view stays empty.
            preview_image.setImage(ImageSource.uri(imagePath));
        } catch (Exception e) {

        }
        // The preview uses the activity's orientation, while the original below takes its rotation
        // from its own EXIF data.
        preview_image.setOrientation(orientation);
        preview_image.setZoomEnabled(false);

        originalImageView = findViewById(R.id.image_original);
        try {
            originalImageView.setImage(ImageSource.uri(originalPath));
        } catch (Exception e) {

        }
        originalImageView.setOrientation(ExifUtils.getExifOrientation(originalPath));
        originalImageView.setZoomEnabled(false);

        originalTextView = findViewById(R.id.original);
        preview_image.setClickable(true);
        // Pressing shows the label, and shows the original only once a filter was applied; release
        // or cancel hides both. Returning false leaves the event to the view's own handling.
        preview_image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isApplyFilter) {
                        originalImageView.setVisibility(View.VISIBLE);
                    }
                    originalTextView.setVisibility(View.VISIBLE);
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    originalImageView.setVisibility(View.GONE);
                    originalTextView.setVisibility(View.GONE);
                }
                return false;
            }
        });

        return filter_thumb;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.filter_list_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through quit like back, so the caller always receives FILTER_RESULT.
        if (item.getItemId() == android.R.id.home) {
            quit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Keys match those read back in onCreate.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("IMAGE_PATH", imagePath);
        savedInstanceState.putString("ORIGINAL_PATH", originalPath);
        savedInstanceState.putBoolean("IS_APPLY_FILTER", isApplyFilter);
        savedInstanceState.putInt("ORIENTATION", orientation);
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onClick(View view) {
        // The tile's view id is the FILTER ordinal assigned in createList.
        ImageFilterController.FILTER selectedFilter = ImageFilterController.FILTER.values()[view.getId()];
        analytics.setFirebaseAnalytics(Analytics.EVENT_FILTER_PROFESSIONAL, new AbstractMap.SimpleEntry<String, String>(Analytics.EVENT_PARAM_FILTER_NAME, selectedFilter.name()));
        Intent intent = new Intent(this, FilterProfessionalActivity.class);
        // The filter is sent as its ordinal int, not its name.
        intent.putExtra("FILTER", view.getId());
        intent.putExtra("IMAGE_PATH", imagePath);
        intent.putExtra("ORIENTATION", orientation);
        intent.putExtra("IMAGE_WIDTH", imageWidth);
        intent.putExtra("IMAGE_HEIGHT", imageHeight);
        mStartForResult.launch(intent);
    }

    public void onDestroy() {
        super.onDestroy();
        // Tile bitmaps are released before the adapter drops its cache.
        destroyList();
        if (adapter != null) {
            adapter.destroyCache(true);
        }
        ImageView iv = findViewById(R.id.image_preview);
        if (iv != null) {
            if (iv.getDrawable()!=null) {
                Bitmap b = ((BitmapDrawable)iv.getDrawable()).getBitmap();
                if (b!=null && !b.isRecycled()) {
                    b.recycle();
                }
            }
            iv.setImageDrawable(null);
        }
        // Null when getThumb never ran, e.g. when onInitSuccessful finished early.
        if (originalImageView!=null) {
            originalImageView.recycle();
        }
    }

    /**
     * Children are looked up by their index id as set in createList, one per FILTER value. There
     * are none when onInitSuccessful finished before createList.
     */
    private void destroyList() {
        LinearLayout list_filter = findViewById(R.id.list_filter);
        if (list_filter == null) {
            return;
        }
        int i=0;
        for (ImageFilterController.FILTER f : ImageFilterController.FILTER.values()) {
            View v = list_filter.findViewById(i);
            if (v == null) {
                return;
            }
            ImageView iv = v.findViewById(R.id.preview);
            if (iv != null) {
                if (iv.getDrawable()!=null) {
                    Bitmap b = ((BitmapDrawable)iv.getDrawable()).getBitmap();
                    if (b!=null && !b.isRecycled()) {
                        b.recycle();
                    }
                }
                iv.setImageDrawable(null);
            }
            list_filter.removeView(v);
            i++;
        }
    }

    /**
     * Builds every tile fresh from the adapter and gives it id 0..n-1, the index the other list
     * methods look up. The title then shows the count, e.g. "(N filters)" with N the number of
     * FILTER values.
     */
    private void createList() {
        LinearLayout list_filter = findViewById(R.id.list_filter);
        int i=0;
        ImageFilterController.FILTER[] filters = ImageFilterController.FILTER.values();
        for (ImageFilterController.FILTER f : filters) {
            View v = adapter.getView(i, null, list_filter);
            v.setId(i);
            v.setOnClickListener(this);
            list_filter.addView(v);
            i++;
        }
        list_filter.requestLayout();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.professional) + " (" + filters.length + " " + getString(R.string.filters) + ")");
    }

    /**
     * Passes each existing tile as the convertView so the adapter rebinds it with the new
     * thumbnail rather than building another; relies on the ids set in createList.
     */
    private void refreshList() {
        LinearLayout list_filter = findViewById(R.id.list_filter);
        int i=0;
        for (ImageFilterController.FILTER f : ImageFilterController.FILTER.values()) {
            View v = list_filter.findViewById(i);
            adapter.getView(i, v, list_filter);
            i++;
        }
    }

    @Override
    public void onBackPressed() {
        quit();
    }

    /**
     * The FILTER_RESULT extra always matches the result code: true with RESULT_OK, false with
     * RESULT_CANCELED.
     */
    private void quit() {
        Intent i = new Intent();
        i.putExtra("FILTER_RESULT", isApplyFilter);
        if (isApplyFilter) {
            setResult(Activity.RESULT_OK, i);
        } else {
            setResult(Activity.RESULT_CANCELED, i);
        }
        finish();
    }
}
