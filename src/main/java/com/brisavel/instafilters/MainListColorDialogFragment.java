/*
 * Shows a list of 30 color tints, each previewed on a scaled-down thumbnail, and when a row is
 * tapped it applies that tint to the full image at imagePath on a background thread and saves the
 * result over the same file. onCreateView takes the path, the flags and the selected preset from
 * saved state or, failing that, from the arguments, then calls init. init checks that the file
 * decodes, builds the preset list with a trailing null placeholder and adds one row per entry. A
 * tap stores the row index in _currentPreset and calls applyFilter, which starts FilterThreadColor
 * once the adapter reports completion. The thread saves the image, returns RESULT_OK with a
 * FILTER_RESULT flag and dismisses the dialog, while onDestroy recycles the preview bitmaps and
 * the thumbnail.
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
 * Rows register this fragment as their click listener, and onClick reads the row's view id as an
 * index into items.
 */
public class MainListColorDialogFragment extends FrameworkAppCompatDialogFragment implements View.OnClickListener {

    View mainView;
    Bitmap thumb;
    Toolbar toolbar;
    static final int FILTER_REQUEST = 1;

    protected ProgressDialog mProgressDialog;

    /**
     * Saved state sets this first, and the arguments are read only while it is still null.
     * FilterThreadColor reads from this path and writes back to it.
     */
    protected String imagePath = null;
    /**
     * Both stay -1 until init reads the bounds from the file header.
     */
    private int imageWidth = -1, imageHeight = -1;
    private boolean isApplyFilter = false;
    /**
     * Index into items of the chosen tint. -1 means none, and applyPreset then leaves the buffer
     * untouched. The value is kept across recreation through the saved state.
     */
    private int _currentPreset = -1;
    private int orientation = 0;

    ColorArrayAdapter adapter = null;

    /**
     * init fills this with 30 presets and then a null placeholder, so it holds 31 entries and the
     * last one carries no values.
     */
    List<ColorFilterValue> items = new ArrayList<>();

    /**
     * The worker starts only after three nested callbacks: the progress dialog's show listener, a
     * 10 ms post, and the adapter's completion callback. On failure only the progress dialog is
     * dismissed, and _currentPreset keeps the newly tapped index.
     */
    private void applyFilter() {
        Log.i("FILTER_MENU_ITEM", "APPLY");
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(
                getResources().getString(R.string.applying_filter));
        mProgressDialog.setCancelable(false);
        mProgressDialog.dismiss();
        mProgressDialog.show(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The Handler is created in onShow, so the delayed Runnable runs on that same
                // thread's message queue.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.whenCompleted(new ColorArrayAdapter.Completed() {
                            @Override
                            public void completed(boolean success) {
                                if (success) {
                                    FilterThreadColor filterer = new FilterThreadColor(MainListColorDialogFragment.this);
                                    filterer.setDaemon(true);
                                    filterer.start();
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

    /**
     * Called on the worker thread with the full-size buffer. For example, index 0 passes 62, 1 and
     * -9 to ImagePresetsColor.applyFilter.
     */
    private void applyPreset(RSFilters filters) {
        if (_currentPreset < 0)
            return;

        ColorFilterValue color = items.get(_currentPreset);
        ImagePresetsColor.applyFilter(filters, color.r, color.g, color.b);
    }

    /**
     * Each row's view id is set to its index in items. onClick and destroyList both rely on that.
     */
    private void createList() {
        LinearLayout mainLayout = mainView.findViewById(R.id.list_filter);
        View child;
        for (int i = 0; i < items.size(); i++) {
            child = adapter.getView(i, null, mainLayout);
            child.setId(i);
            // The last entry is a placeholder and is not clickable
            if (i < (items.size() - 1))
                child.setOnClickListener(this);
            mainLayout.addView(child);
        }
        mainLayout.requestLayout();
    }

    /**
     * Finds rows by the same index ids that createList assigned. The cast assumes every preview
     * drawable is a BitmapDrawable. Each image view is cleared before its row is removed.
     */
    private void destroyList() {
        LinearLayout mainLayout = mainView.findViewById(R.id.list_filter);
        if (mainLayout == null)
            return;
        View child;
        for (int i = 0; i < items.size(); i++) {
            child = mainLayout.findViewById(i);
            ImageView iv = child.findViewById(R.id.preview);
            if (iv != null) {
                if (iv.getDrawable() != null) {
                    Bitmap bitmapInCache = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                    if (bitmapInCache != null) {
                        if (!bitmapInCache.isRecycled()) {
                            bitmapInCache.recycle();
                        }
                    }
                }
                iv.setImageDrawable(null);
            }
            mainLayout.removeView(child);
        }
    }

    /**
     * Initializes nearly all the variables needed; dismisses the dialog if the image can't be read.
     */
    @Override
    public void init(View rootView, FrameLayout adViewContainer) {
        super.init(rootView, adViewContainer);
        // Get image information
        File imageFile = new File(imagePath);
        // If the file is missing, the dialog is dismissed before items is filled, so no rows are
        // built.
        if (!imageFile.exists() || !imageFile.isFile()) {
            dismiss();
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With bounds-only decoding, outWidth and outHeight are filled without allocating pixels.
        options.inJustDecodeBounds = true;
        FileInputStream is = null;
        try {
            is = new FileInputStream(imageFile);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (Exception e) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
            // A failed read closes the stream if it was opened and then dismisses. The close error
            // is ignored so the dismiss still happens.
            dismiss();
            return;
        }
        // outWidth stays -1 when BitmapFactory could not read the stream as an image.
        if (options.outWidth == -1) {
            dismiss();
            return;
        }
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;

        // The thumbnail is decoded to the size of the window's decor view. The adapter receives
        // this single bitmap to draw all the previews.
        Uri uri = Uri.parse(imagePath);
        thumb = DecodeUtils.decode(getActivity(), uri,
                getActivity().getWindow().getDecorView().getWidth(),
                getActivity().getWindow().getDecorView().getHeight());
        // The table order is both the row order and the index stored in _currentPreset. Each r, g
        // and b value goes to ImagePresetsColor.applyFilter unchanged.
        ColorFilterValue p = new ColorFilterValue();
        p.name = "Tomato";
        p.r = 62;
        p.g = 1;
        p.b = -9;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Coral";
        p.r = 62;
        p.g = 12;
        p.b = -6;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Indian red";
        p.r = 42;
        p.g = -1;
        p.b = -1;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Light coral";
        p.r = 56;
        p.g = 12;
        p.b = 12;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Dark salmon";
        p.r = 53;
        p.g = 21;
        p.b = 10;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Dark orange";
        p.r = 62;
        p.g = 17;
        p.b = -37;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Orange";
        p.r = 62;
        p.g = 26;
        p.b = -37;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Golden rod";
        p.r = 47;
        p.g = 26;
        p.b = -25;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Dark khaki";
        p.r = 36;
        p.g = 33;
        p.b = 4;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Dark olive green";
        p.r = -4;
        p.g = 4;
        p.b = -19;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Dark sea green";
        p.r = 18;
        p.g = 35;
        p.b = 18;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Medium aqua marine";
        p.r = 2;
        p.g = 42;
        p.b = 28;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Dark slate gray";
        p.r = -19;
        p.g = -6;
        p.b = -6;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Turquoise";
        p.r = -12;
        p.g = 50;
        p.b = 43;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Cadet blue";
        p.r = 0;
        p.g = 24;
        p.b = 25;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Steel blue";
        p.r = -10;
        p.g = 13;
        p.b = 32;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Corn flower blue";
        p.r = 1;
        p.g = 20;
        p.b = 55;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Indigo";
        p.r = -8;
        p.g = -37;
        p.b = 13;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Slate blue";
        p.r = 3;
        p.g = -2;
        p.b = 42;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Medium purple";
        p.r = 19;
        p.g = 6;
        p.b = 48;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Orchid";
        p.r = 47;
        p.g = 6;
        p.b = 46;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Light pink";
        p.r = 62;
        p.g = 33;
        p.b = 37;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Beige";
        p.r = 58;
        p.g = 58;
        p.b = 48;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Corn silk";
        p.r = 62;
        p.g = 59;
        p.b = 48;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Sienna";
        p.r = 25;
        p.g = -5;
        p.b = -19;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Burly wood";
        p.r = 49;
        p.g = 34;
        p.b = 15;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Rosy brown";
        p.r = 35;
        p.g = 18;
        p.b = 18;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Slate gray";
        p.r = 6;
        p.g = 12;
        p.b = 18;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Gray";
        p.r = 12;
        p.g = 12;
        p.b = 12;
        items.add(p);
        p = new ColorFilterValue();
        p.name = "Silver";
        p.r = 37;
        p.g = 37;
        p.b = 37;
        items.add(p);

        // The count is taken before the placeholder is appended, so the title shows 30 rather than
        // 31.
        toolbar.setTitle(getString(R.string.color)+" ("+items.size()+" "+getString(R.string.filters)+")");

        items.add(null);

        adapter = new ColorArrayAdapter(getActivity(), items, thumb);
        createList();
    }

    @Override
    public void onClick(View v) {
        // Tapping the row that is already selected does nothing. For example, tapping row 3 twice
        // runs applyFilter only once.
        if (_currentPreset == v.getId())
            return;
        _currentPreset = v.getId();
        applyFilter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.list_basic_filter_layout, container, false);
        // Saved state takes priority. After a rotation, the restored imagePath is not null, so the
        // arguments are skipped.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("IMAGE_PATH");
            isApplyFilter = savedInstanceState.getBoolean("IS_APPLY_FILTER");
            orientation = savedInstanceState.getInt("ORIENTATION", 0);

            _currentPreset = savedInstanceState.getInt("CURRENT_PRESET", -1);
        }
        Bundle args = getArguments();
        if (imagePath == null) {
            // The arguments are assumed to be present when there is no saved state.
            imagePath = args.getString("IMAGE_PATH");
            isApplyFilter = args.getBoolean("IS_APPLY_FILTER", false);
            orientation = args.getInt("ORIENTATION", 0);
        }
        toolbar = mainView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.color));
        toolbar.setNavigationIcon(com.bumptech.glide.samples.gallery.R.drawable.baseline_arrow_back_24);
        toolbar.getNavigationIcon().setTint(Color.BLACK);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Because init runs here, the file check and the list building repeat each time the view
        // is created. mainView is returned even when init has called dismiss.
        init(mainView, mainView.findViewById(R.id.adView));
        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Preview bitmaps are recycled before the adapter cache and the shared thumbnail are
        // released.
        destroyList();
        if (adapter != null) {
            adapter.destroyCache(true);
        }
        if (thumb != null) {
            if (!thumb.isRecycled()) {
                thumb.recycle();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("IMAGE_PATH", imagePath);
        outState.putBoolean("IS_APPLY_FILTER", isApplyFilter);
        outState.putInt("ORIENTATION", orientation);

        // Saving the index lets a recreated dialog treat a tap on the same row as a repeat.
        outState.putInt("CURRENT_PRESET", _currentPreset);
        super.onSaveInstanceState(outState);
    }

    /**
     * Plain holder for one preset. The name is also sent as the analytics filter parameter.
     */
    public static class ColorFilterValue {
        public int r, g, b;
        public String name;
    }

    /**
     * A static nested class keeps an explicit fragment reference. The reference is set to null on
     * both exit paths.
     */
    private static class FilterThreadColor extends Thread {
        private MainListColorDialogFragment act;

        FilterThreadColor(MainListColorDialogFragment act) {
            this.act = act;
        }

        @Override
        public void run() {
            ImageByteBuffer buffer = null;
            boolean saved = false;
            try {
                // An IOException from loading, filtering or saving leaves saved false, and
                // execution continues below.
                buffer = new ImageByteBuffer(act.imagePath);
                act.applyPreset(buffer);
                buffer.saveJpg(act.imagePath, 100);
                saved = true;
            } catch (IOException e) {
                Log.d("Error", e.toString());
            }
            // The native buffer is freed whether or not the save succeeded.
            if (buffer != null)
                buffer.free();
            // A fragment detached meanwhile (the device turned) has no activity or dialog left.
            if (act.getActivity() == null) {
                act = null;
                return;
            }
            // Runs even when loading or saving failed, so the analytics event and RESULT_OK are
            // still sent after an IOException, with FILTER_RESULT false.
            ColorFilterValue p = act.items.get(act._currentPreset);
            ((AdActivity)act.getActivity()).analytics.setFirebaseAnalytics(Analytics.EVENT_FILTER_COLOR,
                    new AbstractMap.SimpleEntry<String, String>(Analytics.EVENT_PARAM_FILTER_NAME, p.name));
            // The result is set before dismiss so the caller receives FILTER_RESULT along with
            // RESULT_OK.
            act.mProgressDialog.dismiss();
            Intent data = new Intent();
            data.putExtra("FILTER_RESULT", saved);
            act.setResult(Activity.RESULT_OK, data);
            act.dismiss();
            act = null;
        }
    }

}
