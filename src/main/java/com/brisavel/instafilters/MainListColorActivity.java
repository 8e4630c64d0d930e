/*
 * Lets the user pick one of a fixed list of named colour tints, previews each tint on a thumbnail,
 * then rewrites the chosen image file with that tint and reports whether it was saved. The image
 * path comes from saved state, an IMAGE_PATH extra or an image share. onCreate resolves that path
 * and starts the framework init, whose success callback checks the file, builds the preset list
 * and inflates one row per preset. A click stores the row index in _currentPreset and runs
 * applyFilter, which waits for the adapter's previews and then starts FilterThreadColor. That
 * thread filters the file in place, logs an analytics event, sets the activity result and finishes
 * the activity.
 */
package com.brisavel.instafilters;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import com.brisavel.frameworkapps.OnInitListener;
import com.brisavel.frameworkappsads.FrameworkAppsActivityAds;
import com.brisavel.frameworkappsutils.Analytics;
import com.brisavel.frameworkappsutils.DecodeUtils;
import com.brisavel.frameworkappsutils.FileUtils;
import com.brisavel.frameworkappsutils.ProgressDialog;
import com.brisavel.instafilters.MainListColorDialogFragment.ColorFilterValue;
import com.brisavel.instafilters.adapter.ColorArrayAdapter;
import com.brisavel.instafilters.presets.ImagePresetsColor;
import com.brisavel.rsfilterslib.ImageByteBuffer;
import com.brisavel.rsfilterslib.RSFilters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows are inflated from items in createList, and each row's view id equals its index in items.
 * onClick, applyPreset and the worker thread all use that id to pick a ColorFilterValue.
 */
public class MainListColorActivity extends FrameworkAppsActivityAds implements View.OnClickListener, OnInitListener {

    static final int FILTER_REQUEST = 1;  // The request code
    protected ProgressDialog mProgressDialog;
    /**
     * Path of the image file that FilterThreadColor both reads and overwrites. It is non-null
     * whenever onCreate gets past its checks, because otherwise the activity finishes.
     */
    protected String imagePath = null;
    Bitmap thumb;
    private Analytics analytics;
    /**
     * Filled from the decoded bounds in onInitSuccessful and -1 until then.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    /**
     * isApplyFilter and orientation are read from the intent or saved state and written back in
     * onSaveInstanceState; nothing else here reads them.
     */
    private boolean isApplyFilter = false;
    /**
     * Index into items of the selected preset, which is also the id of its row. -1 means no preset
     * is chosen, and in that case applyPreset changes nothing.
     */
    private int _currentPreset = -1;
    private int orientation = 0;

    ColorArrayAdapter adapter = null;
    /**
     * Filled in onInitSuccessful. After filling it ends with one null entry, so its size is the
     * preset count plus one.
     */
    List<ColorFilterValue> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            analytics = new Analytics(this);
        } catch (Exception ignored) {
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Saved state takes priority over the intent: when it carries a path, the intent extras
        // below are not read at all.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("IMAGE_PATH");
            isApplyFilter = savedInstanceState.getBoolean("IS_APPLY_FILTER");
            orientation = savedInstanceState.getInt("ORIENTATION", 0);
            _currentPreset = savedInstanceState.getInt("CURRENT_PRESET", -1);
        }

        Intent startingIntent = getIntent();
        // Reached on a first launch, or when the saved state held no path.
        if (imagePath == null) {
            imagePath = startingIntent.getStringExtra("IMAGE_PATH");
            isApplyFilter = startingIntent.getBooleanExtra("IS_APPLY_FILTER", false);
            orientation = startingIntent.getIntExtra("ORIENTATION", 0);
        }

        // With no IMAGE_PATH extra, only an ACTION_SEND share of an image whose path is found is
        // accepted. Anything else closes the activity at once.
        if (imagePath == null) {
            // Get action and MIME type
            String action = startingIntent.getAction();
            String type = startingIntent.getType();

            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    // The shared stream Uri is turned into a file path. If that lookup gives null,
                    // the check below closes the activity.
                    imagePath = FileUtils.getPathFromUri(MainListColorActivity.this, startingIntent.getParcelableExtra(Intent.EXTRA_STREAM));
                }
            }
            if (imagePath == null) {
                finish();
                return;
            }
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setTitle(getString(R.string.color));

        // The listener is registered before init so that onInitSuccessful, where the list is
        // built, can be called back for this activity.
        setInitListener(this);
        init(null, false, savedInstanceState, R.layout.list_color_filter_layout, R.id.adView,
                "ca-app-pub-0000000000000000~0000000000",
                null,
                getIntent().getStringExtra("app_name_prefs"),
                getApplicationInfo().loadLabel(getPackageManager()).toString(), 0, 1, false, -1, "", false);
    }

    @Override
    public void onInitSuccessful() {
        // Premium users get no ad view. Everyone else sees it.
        findViewById(R.id.adView).setVisibility(frameworkAppsPurchase.isPremium() ? View.GONE : View.VISIBLE);

        FileInputStream fileInputStream = null;
        File file = new File(imagePath);
        // A missing path, or a path that names a directory, ends the activity before any decode is
        // attempted.
        if (!file.exists() || !file.isFile()) {
            finish();
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;// inJustDecodeBounds = true is used to load image metadata such as size, not the image itself
        try {
            fileInputStream = new FileInputStream(file);
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated, so this check stays cheap even for large photos.
            BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();


        } catch (Exception ignored) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored2) {
                }
            }
            finish();
            return;
        }

        // BitmapFactory leaves outWidth at -1 when the stream is not a decodable image, so such
        // files are rejected here.
        if (options.outWidth == -1) {
            finish();
            return;
        }

        imageWidth = options.outWidth;
        imageHeight = options.outHeight;

        // decode a thumbnail sized to the window for the previews
        thumb = DecodeUtils.decode(this, Uri.parse(imagePath), getWindow().getDecorView().getWidth(), getWindow().getDecorView().getHeight());

        {
            // Each preset pairs a display name with three signed per-channel values that
            // applyPreset passes unchanged to ImagePresetsColor.applyFilter. The order of this
            // list fixes each preset's index and therefore its row id.
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Tomato";
            item.r = 62;
            item.g = 1;
            item.b = -9;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Coral";
            item.r = 62;
            item.g = 12;
            item.b = -6;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Indian red";
            item.r = 42;
            item.g = -1;
            item.b = -1;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Light coral";
            item.r = 56;
            item.g = 12;
            item.b = 12;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Dark salmon";
            item.r = 53;
            item.g = 21;
            item.b = 10;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Dark orange";
            item.r = 62;
            item.g = 17;
            item.b = -37;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Orange";
            item.r = 62;
            item.g = 26;
            item.b = -37;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Golden rod";
            item.r = 47;
            item.g = 26;
            item.b = -25;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Dark khaki";
            item.r = 36;
            item.g = 33;
            item.b = 4;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Dark olive green";
            item.r = -4;
            item.g = 4;
            item.b = -19;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Dark sea green";
            item.r = 18;
            item.g = 35;
            item.b = 18;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Medium aqua marine";
            item.r = 2;
            item.g = 42;
            item.b = 28;
            items.add(item);
        }

        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Dark slate gray";
            item.r = -19;
            item.g = -6;
            item.b = -6;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Turquoise";
            item.r = -12;
            item.g = 50;
            item.b = 43;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Cadet blue";
            item.r = 0;
            item.g = 24;
            item.b = 25;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Steel blue";
            item.r = -10;
            item.g = 13;
            item.b = 32;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Corn flower blue";
            item.r = 1;
            item.g = 20;
            item.b = 55;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Indigo";
            item.r = -8;
            item.g = -37;
            item.b = 13;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Slate blue";
            item.r = 3;
            item.g = -2;
            item.b = 42;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Medium purple";
            item.r = 19;
            item.g = 6;
            item.b = 48;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Orchid";
            item.r = 47;
            item.g = 6;
            item.b = 46;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Light pink";
            item.r = 62;
            item.g = 33;
            item.b = 37;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Beige";
            item.r = 58;
            item.g = 58;
            item.b = 48;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Corn silk";
            item.r = 62;
            item.g = 59;
            item.b = 48;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Sienna";
            item.r = 25;
            item.g = -5;
            item.b = -19;
            items.add(item);
        }

        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Burly wood";
            item.r = 49;
            item.g = 34;
            item.b = 15;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Rosy brown";
            item.r = 35;
            item.g = 18;
            item.b = 18;
            items.add(item);
        }

        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Slate gray";
            item.r = 6;
            item.g = 12;
            item.b = 18;
            items.add(item);
        }
        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Gray";
            item.r = 12;
            item.g = 12;
            item.b = 12;
            items.add(item);
        }

        {
            ColorFilterValue item = new ColorFilterValue();
            item.name = "Silver";
            item.r = 37;
            item.g = 37;
            item.b = 37;
            items.add(item);
        }

        // Counted before the trailing null is added, so with the 30 presets above the title shows
        // 30 filters, not 31.
        getSupportActionBar().setTitle(getString(R.string.color) + " (" + items.size() + " " + getString(R.string.filters) + ")");

        // The trailing null gives the adapter one extra row after the presets. createList gives
        // that row no click listener, so its index never becomes _currentPreset.
        items.add(null);

        // The adapter receives the window-sized thumbnail, so the row previews are drawn from it
        // rather than from the full file.
        adapter = new ColorArrayAdapter(this, items, thumb);
        createList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up navigation finishes without calling setResult, so the caller gets the default
        // RESULT_CANCELED and no FILTER_RESULT extra.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog is shown before any work starts, and the delayed post lets it draw first. The
     * background thread starts only when the adapter reports that its previews have stopped.
     * Otherwise the dialog is dismissed and nothing is written.
     */
    private void applyFilter() {
        Log.i("FILTER_MENU_ITEM", "APPLY");
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.applying_filter));
        mProgressDialog.setCancelable(false);
        mProgressDialog.dismiss();
        mProgressDialog.show(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // A Handler built with no arguments binds to the looper of the thread running
                // onShow. The 10 ms delay lets the dialog draw before the adapter is asked to
                // finish its previews.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.whenCompleted(new ColorArrayAdapter.Completed() {
                            @Override
                            public void completed(boolean success) {
                                if (success) {
                                    FilterThreadColor thread = new FilterThreadColor(MainListColorActivity.this);
                                    // The decode, filter and JPEG write run off the main thread.
                                    // The thread itself sets the result and finishes the activity
                                    // when it is done.
                                    thread.setDaemon(true);
                                    thread.start();
                                } else {
                                    mProgressDialog.dismiss();
                                }
                            }
                        });
                    }
                }, 10);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // These keys mirror those read in onCreate, so a recreated activity keeps its image, its
        // flags and its selected preset.
        savedInstanceState.putString("IMAGE_PATH", imagePath);
        savedInstanceState.putBoolean("IS_APPLY_FILTER", isApplyFilter);
        savedInstanceState.putInt("ORIENTATION", orientation);
        savedInstanceState.putInt("CURRENT_PRESET", _currentPreset);

        // Call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Tapping the row that is already selected returns at once, so that row cannot queue the
        // same filter twice.
        if (_currentPreset == v.getId()) {
            return;
        }
        _currentPreset = v.getId();

        applyFilter();
    }

    private void applyPreset(RSFilters filters) {
        // Guards the items lookup below. -1 would throw on items.get.
        if (_currentPreset < 0) {
            return;
        }

        // For example, a _currentPreset of 5 selects Dark orange, so applyFilter receives r=62,
        // g=17, b=-37.
        ColorFilterValue value = items.get(_currentPreset);
        ImagePresetsColor.applyFilter(filters, value.r, value.g, value.b);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The rows are torn down first so their preview bitmaps are recycled before the adapter
        // cache and the shared thumbnail are released.
        destroyList();

        if (adapter != null) {
            adapter.destroyCache(true);
        }

        // The isRecycled check stops a second recycle when the thumbnail was already released.
        if (thumb != null && !thumb.isRecycled()) {
            thumb.recycle();
        }
    }

    private void destroyList() {
        // remove the list views and free their preview bitmaps
        LinearLayout listLayout = findViewById(R.id.list_filter);
        if (listLayout == null) {
            return;
        }

        // Row ids equal list indexes, so findViewById(x) returns the row created for items[x],
        // including the trailing null row.
        for (int x = 0; x < items.size(); x++) {
            View item = listLayout.findViewById(x);
            ImageView preview = item.findViewById(R.id.preview);
            if (preview != null) {
                if (preview.getDrawable() != null) {
                    // The preview is expected to hold a BitmapDrawable. Its bitmap is recycled so
                    // the pixel memory is released immediately, and the drawable is cleared
                    // afterwards so the view no longer points at a recycled bitmap.
                    Bitmap bm = ((BitmapDrawable) preview.getDrawable()).getBitmap();
                    if (bm != null && !bm.isRecycled()) {
                        bm.recycle();
                    }
                }
                preview.setImageDrawable(null);
            }
            listLayout.removeView(item);
        }
    }

    private void createList() {
        //add views in menu
        LinearLayout listLayout = findViewById(R.id.list_filter);
        for (int x = 0; x < items.size(); x++) {
            // Passing null as convertView asks the adapter for a fresh row each time. The id is
            // set right after so that destroyList and onClick can find rows by index.
            View item = adapter.getView(x, null, listLayout);
            item.setId(x);
            // Every row except the last one, the null entry, is clickable.
            if (x < items.size() - 1) {
                item.setOnClickListener(this);
            }
            listLayout.addView(item);
        }
        // Requests a layout pass once all rows are added, rather than one per added view.
        listLayout.requestLayout();
    }

    /**
     * A static class holds no implicit reference to the activity. Its only link is the explicit
     * act field, which is cleared at the end of run.
     */
    private static class FilterThreadColor extends Thread {
        private MainListColorActivity act;

        FilterThreadColor(MainListColorActivity act) {
            this.act = act;
        }

        @Override
        public void run() {
            ImageByteBuffer buffer = null;
            boolean saved = false;
            try {
                // Works from the file at imagePath rather than from the preview thumbnail.
                // ImageByteBuffer is passed on to applyPreset as the RSFilters target.
                buffer = new ImageByteBuffer(act.imagePath);
                act.applyPreset(buffer);
                // Writes back to the same path at quality 100, replacing the source image. saved
                // becomes true only if no IOException was thrown before this point.
                buffer.saveJpg(act.imagePath, 100);
                saved = true;
            } catch (IOException e) {
                Log.d("Error", e.toString());
            }
            // The buffer is freed whether or not saving succeeded, and only when its constructor
            // returned.
            if (buffer != null) {
                buffer.free();
            }

            // The analytics event is logged with the preset's name even when saving failed.
            ColorFilterValue filter = act.items.get(act._currentPreset);
            act.analytics.setFirebaseAnalytics(Analytics.EVENT_FILTER_COLOR,
                    new AbstractMap.SimpleEntry<>(Analytics.EVENT_PARAM_FILTER_NAME, filter.name));

            act.mProgressDialog.dismiss();

            Intent result = new Intent();
            result.putExtra("FILTER_RESULT", saved);
            // On success the caller receives RESULT_OK with FILTER_RESULT true; otherwise it
            // receives RESULT_CANCELED with FILTER_RESULT false.
            act.setResult(saved ? RESULT_OK : RESULT_CANCELED, result);
            act.finish();
            // Drops the activity reference once the thread's work is finished.
            act = null;
        }
    }

}
