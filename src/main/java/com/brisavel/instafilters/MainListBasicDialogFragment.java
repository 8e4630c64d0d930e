/*
 * Shows a dialog listing fifteen fixed brightness, contrast and saturation presets as thumbnail
 * rows for the image file passed in, and rewrites that file with the preset the user taps.
 * onCreateView restores or reads the path, builds the toolbar and calls init. init checks the
 * file, decodes a screen-sized thumbnail, fills items and builds one row per entry through the
 * adapter. A tap stores the row index in _currentPreset and shows a progress dialog; once the
 * adapter reports it is done, a background thread loads the file, applies the preset, saves it
 * back as a JPEG and returns a result before dismissing. items and _currentPreset are shared
 * between the UI thread and that worker, and each row view's id is its index into items.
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
import android.view.MenuItem;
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
import com.brisavel.instafilters.adapter.BasicArrayAdapter;
import com.brisavel.instafilters.presets.ImagePresetsBasic;
import com.brisavel.rsfilterslib.ImageByteBuffer;
import com.brisavel.rsfilterslib.RSFilters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class MainListBasicDialogFragment extends FrameworkAppCompatDialogFragment implements View.OnClickListener {

    /**
     * Filled from the decoded bounds in init; -1 means the image has not been measured yet.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    /**
     * isApplyFilter and orientation are read from the arguments or saved state and written back in
     * onSaveInstanceState; no other code here reads them.
     */
    private boolean isApplyFilter = false;

    protected String imagePath = null;
    protected ProgressDialog mProgressDialog;

    /**
     * Index into items of the chosen preset, which is also the tapped row's view id; -1 means none
     * is chosen yet, and the value survives recreation through CURRENT_PRESET.
     */
    private int _currentPreset = -1;
    private int orientation = 0;
    /**
     * Screen-sized decode of the image, handed to the adapter for the row previews and recycled in
     * onDestroy.
     */
    Bitmap thumb;
    View mainView;
    Toolbar toolbar;

    static final int FILTER_REQUEST = 1;  // The request code

    BasicArrayAdapter adapter = null;
    /**
     * Preset table built in init, followed by one trailing null entry that becomes a row without a
     * click listener.
     */
    List<BasicFilterValue> items = new ArrayList<>();

    /**
     * One preset's settings; applyPreset passes all three fields to ImagePresetsBasic.applyFilter.
     */
    public static class BasicFilterValue {
        public float brightness;
        public int contrast;
        public float saturation;
    }

    /**
     * Saved state wins over arguments: the arguments bundle is read only when no path was
     * restored, and only saved state carries CURRENT_PRESET, so a fresh dialog starts with no
     * preset chosen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_basic_filter_layout, container, false);
        mainView = v;

        if (savedInstanceState != null) {

            imagePath = savedInstanceState.getString("IMAGE_PATH");
            isApplyFilter = savedInstanceState.getBoolean("IS_APPLY_FILTER");
            orientation = savedInstanceState.getInt("ORIENTATION", 0);
            _currentPreset = savedInstanceState.getInt("CURRENT_PRESET", -1);
        }
        Bundle bundle = getArguments();

        if(imagePath == null) {
            imagePath = bundle.getString("IMAGE_PATH");
            isApplyFilter = bundle.getBoolean("IS_APPLY_FILTER", false);
            orientation = bundle.getInt("ORIENTATION", 0);
        }

        // The navigation arrow closes the dialog without writing the file or setting a result.
        toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.basic));
        toolbar.setNavigationIcon(com.bumptech.glide.samples.gallery.R.drawable.baseline_arrow_back_24);
        toolbar.getNavigationIcon().setTint(Color.BLACK);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        FrameLayout adView = v.findViewById(R.id.adView);

        // init needs toolbar and mainView assigned first, since it retitles the toolbar and fills
        // the list inside mainView.
        init(v, adView);

        return v;
    }

    /**
     * Does nothing when no preset has been picked, leaving the loaded pixels unchanged; otherwise
     * passes contrast, saturation and brightness in that order, so index 1 gives contrast 20,
     * saturation 20.0 and brightness 20.0.
     */
    private void applyPreset(RSFilters rsDriver) {
        if (_currentPreset < 0) {
            return;
        }

        BasicFilterValue filter = items.get(_currentPreset);
        ImagePresetsBasic.applyFilter(rsDriver, filter.contrast,filter.saturation, filter.brightness);
    }



    /**
     * Any failure to find or read the file dismisses the dialog before items or the adapter are
     * filled, so destroyList then loops over an empty list and onDestroy sees a null adapter.
     */
    @Override
    public void init(View v, FrameLayout adView) {
        super.init(v, adView);

        File file = new File(imagePath);
        if(!file.exists() || !file.isFile()) {
            dismiss();
            return;
        }

        // A bounds-only decode reads the header without allocating pixels; an unreadable image
        // leaves outWidth at -1, which the check below treats as failure.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        boolean exception = false;
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(file);

            BitmapFactory.decodeStream(fi, null, o);
            fi.close();
        } catch(Exception ex) {
            exception = true;
            try {
                if(fi != null) {
                    fi.close();
                }
            } catch (IOException ignored) {
            }
        }

        if(exception) {
            dismiss();
            return;
        }

        if(o.outWidth == -1) {
            dismiss();
            return;
        }
        imageWidth = o.outWidth;
        imageHeight = o.outHeight;
        Uri uri = Uri.parse(imagePath);
        // The thumbnail is sized to the window's decor view and passed to the adapter for the row
        // previews.
        thumb = DecodeUtils.decode(getActivity(), uri, getActivity().getWindow().getDecorView().getWidth(), getActivity().getWindow().getDecorView().getHeight());
        // Fifteen presets follow, and their order matters because each preset's position becomes
        // its row id and the index saved as CURRENT_PRESET.
        BasicFilterValue filter = new BasicFilterValue();
        filter.brightness = 0.0f;
        filter.contrast = 20;
        filter.saturation = 20.0f;
        items.add(filter);


        filter = new BasicFilterValue();
        filter.brightness = 20.0f;
        filter.contrast = 20;
        filter.saturation = 20.0f;
        items.add(filter);

        filter = new BasicFilterValue();
        filter.brightness = -20.0f;
        filter.contrast = 20;
        filter.saturation = 20.0f;
        items.add(filter);

        filter = new BasicFilterValue();
        filter.brightness = 0.0f;
        filter.contrast = 0;
        filter.saturation = 20.0f;
        items.add(filter);

        filter = new BasicFilterValue();
        filter.brightness = 20.0f;
        filter.contrast = 0;
        filter.saturation = 20.0f;
        items.add(filter);

        filter = new BasicFilterValue();
        filter.brightness = -20.0f;
        filter.contrast = 0;
        filter.saturation = 20.0f;
        items.add(filter);

        filter = new BasicFilterValue();
        filter.brightness = 0.0f;
        filter.contrast = 20;
        filter.saturation = 0.0f;
        items.add(filter);

        filter = new BasicFilterValue();
        filter.brightness = 20.0f;
        filter.contrast = 20;
        filter.saturation = 0.0f;
        items.add(filter);

        filter = new BasicFilterValue();
        filter.brightness = -20.0f;
        filter.contrast = 20;
        filter.saturation = 0.0f;
        items.add(filter);

        filter = new BasicFilterValue();
        filter.brightness = 10.0f;
        filter.contrast = 0;
        filter.saturation = 0.0f;
        items.add(filter);

        filter = new BasicFilterValue();
        filter.brightness = -10.0f;
        filter.contrast = 0;
        filter.saturation = 0.0f;
        items.add(filter);

        filter = new BasicFilterValue();
        filter.brightness = 20.0f;
        filter.contrast = 0;
        filter.saturation = 0.0f;
        items.add(filter);

        filter = new BasicFilterValue();
        filter.brightness = -20.0f;
        filter.contrast = 0;
        filter.saturation = 0.0f;
        items.add(filter);

        filter = new BasicFilterValue();
        filter.brightness = 0.0f;
        filter.contrast = -20;
        filter.saturation = 0.0f;
        items.add(filter);

        filter = new BasicFilterValue();
        filter.brightness = 0.0f;
        filter.contrast = 0;
        filter.saturation = -20.0f;
        items.add(filter);

        // The count is taken before the trailing null is added, so the title reads 15 filters.
        toolbar.setTitle(getString(R.string.basic) + " (" + items.size() + " " + getString(R.string.filters) + ")");



        // The trailing null gives the adapter one extra row; createList leaves that last row
        // without a click listener, so its index can never become _currentPreset.
        items.add(null);

        adapter = new BasicArrayAdapter(getActivity(), items, thumb);
        createList();
    }

    /**
     * Builds every row up front into a LinearLayout, setting each view id to its index so onClick
     * and destroyList can map views back to entries in items.
     */
    private void createList() {
        LinearLayout listFilter = mainView.findViewById(R.id.list_filter);
        for (int i = 0; i < items.size(); i++) {
            View view = adapter.getView(i, null, listFilter);
            view.setId(i);
            if (i < items.size() - 1) {
                view.setOnClickListener(this);
            }
            listFilter.addView(view);
        }
        listFilter.requestLayout();
    }

    /**
     * Recycles each row's preview bitmap and removes the row, finding rows by the index ids set in
     * createList; thumb is handled separately in onDestroy.
     */
    private void destroyList() {
        LinearLayout listFilter = mainView.findViewById(R.id.list_filter);

        if (listFilter == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {

            View view = listFilter.findViewById(i);
            ImageView myImageView = view.findViewById(R.id.preview);
            if (myImageView != null) {
                if (myImageView.getDrawable() != null) {
                    Bitmap image = ((BitmapDrawable) myImageView.getDrawable()).getBitmap();
                    if (image != null) {
                        if (!image.isRecycled()) {
                            image.recycle();
                        }
                    }
                }

                myImageView.setImageDrawable(null);
            }
            listFilter.removeView(view);
        }
    }

    /**
     * Row bitmaps are released first, then the adapter's cache, then the thumbnail, each step
     * guarded against a missing adapter or an already recycled bitmap.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            dismiss();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores the same keys that onCreateView reads, so a recreated dialog keeps its image, flags
     * and chosen preset.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString("IMAGE_PATH", imagePath);
        outState.putBoolean("IS_APPLY_FILTER", isApplyFilter);
        outState.putInt("ORIENTATION", orientation);
        outState.putInt("CURRENT_PRESET", _currentPreset);
        super.onSaveInstanceState(outState);
    }


    /**
     * Tapping the row that was last applied is ignored, so the same preset is not run twice in a
     * row on the file.
     */
    @Override
    public void onClick(final View v) {
        if (_currentPreset == v.getId()) {
            return;
        }
        _currentPreset = v.getId();
        applyFilter();
    }

    /**
     * Shows a non-cancelable progress dialog and, 10 ms after its show callback, waits for the
     * adapter to report completion; only a true result starts the worker, otherwise the progress
     * dialog is closed and the file is left alone.
     */
    private void applyFilter() {

        Log.i("FILTER_MENU_ITEM", "APPLY");
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(this.getResources().getString(R.string.applying_filter));
        mProgressDialog.setCancelable(false);
        mProgressDialog.dismiss();

        mProgressDialog.show(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        adapter.whenCompleted(new BasicArrayAdapter.Completed() {
                            @Override
                            public void completed(boolean completed) {
                                if (completed) {
                                    FilterThreadBasic thread = new FilterThreadBasic(MainListBasicDialogFragment.this);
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


    /**
     * Static nested thread that holds the fragment through an explicit field and clears that
     * reference when it finishes.
     */
    private static class FilterThreadBasic extends Thread {
        private MainListBasicDialogFragment act;

        FilterThreadBasic(MainListBasicDialogFragment act) {
            this.act = act;
        }

        /**
         * Loads the full image from imagePath, applies the chosen preset and overwrites the same
         * file as a JPEG at quality 100, freeing the buffer whether or not that worked. The
         * analytics name joins the values as text, so preset index 2 reports B:-20.0 C:20 S:20.0.
         */
        @Override
        public void run() {
            ImageByteBuffer rsDriver = null;
            boolean saved = false;
            try {
                rsDriver = new ImageByteBuffer(act.imagePath);
                act.applyPreset(rsDriver);
                rsDriver.saveJpg(act.imagePath, 100);
                saved = true;
            } catch (IOException ex) {
                Log.d("Error", ex.toString());
            }
            if (rsDriver != null)
                rsDriver.free();

            // A fragment detached meanwhile (the device turned) has no activity or dialog left.
            if (act.getActivity() == null) {
                act = null;
                return;
            }

            // This runs even when loading or saving threw IOException, so the analytics event and
            // the result are sent either way; the result then says the file was not rewritten.
            BasicFilterValue val = act.items.get(act._currentPreset);
            ((AdActivity) act.getActivity()).analytics.setFirebaseAnalytics(Analytics.EVENT_FILTER_BASIC,
                    new AbstractMap.SimpleEntry<String, String>(Analytics.EVENT_PARAM_FILTER_NAME, "B:" + val.brightness + " C:" + val.contrast + " S:" + val.saturation));
            act.mProgressDialog.dismiss();

            Intent returnIntent = new Intent();
            // FILTER_RESULT tells the receiver whether the file at imagePath was rewritten.
            returnIntent.putExtra("FILTER_RESULT", saved);
            act.setResult(Activity.RESULT_OK, returnIntent);
            act.dismiss();
            act = null;
        }
    }
}
