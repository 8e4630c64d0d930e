/*
 * Shows a full-screen dialog with a subsampled preview of an image file and a vertical list with
 * one thumbnail row per ImageFilterController.FILTER value, each row built by
 * ProfessionalArrayAdapter from one shared thumbnail. onCreateView restores the paths, orientation
 * and flip flags from saved state or arguments, then init reads the image bounds, builds the
 * thumbnail through getThumb and fills the list. Tapping a row opens
 * FilterProfessionalDialogFragment with the current state; its result toggles flips, rebuilds the
 * thumbnail and marks the image as filtered. Back or the toolbar arrow calls quit, which reports
 * that state to the caller, and onDestroy recycles the row bitmaps.
 */
package com.brisavel.instafilters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.Toolbar;

import com.brisavel.frameworkappsads.AdActivity;
import com.brisavel.frameworkappsads.FrameworkAppCompatDialogFragment;
import com.brisavel.frameworkappsutils.Analytics;
import com.brisavel.frameworkappsutils.ExifUtils;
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

public class MainListProfessionalDialogFragmenty extends FrameworkAppCompatDialogFragment implements View.OnClickListener {
    View mainView;
    SubsamplingScaleImageView originalImageView;
    TextView originalTextView;
    Toolbar toolbar;

    /**
     * Holds one FILTER value; init creates one per enum constant in declaration order, so a row's
     * position in the list equals the ordinal of its filter.
     */
    public static class FilterValue {
        public ImageFilterController.FILTER name;
    }

    private String originalPath = null;
    private String imagePath = null;

    /**
     * Stay -1 until init decodes the file bounds; these are the unrotated file dimensions, which
     * getThumb swaps for 90 and 270 degrees and onClick passes on unchanged.
     */
    private int imageWidth = -1, imageHeight = -1;
    /**
     * Becomes true only when a filter dialog returns RESULT_OK with FILTER_RESULT set; it decides
     * whether pressing the preview reveals the original image and whether quit reports RESULT_OK.
     */
    private boolean isApplyFilter = false;
    /**
     * Rotation in degrees applied to the thumbnail and preview; only 90 and 270 cause getThumb to
     * swap width and height.
     */
    private int orientation = 0;
    boolean flipHorizontal = false;
    boolean flipVertical = false;

    ProfessionalArrayAdapter adapter = null;

    /**
     * Must run after adapter is created; each row's view id is set to its index in
     * FILTER.values(), and onClick, refreshList and destroyList all map ids back to filters that
     * way.
     */
    private void createList() {
        LinearLayout list = mainView.findViewById(R.id.list_filter);

        ImageFilterController.FILTER[] filters = ImageFilterController.FILTER.values();
        for (int i = 0; i < filters.length; i++) {
            View row = adapter.getView(i, null, list);
            row.setId(i);
            row.setOnClickListener(this);
            list.addView(row);
        }
        list.requestLayout();

        // Appends the number of enum constants, in parentheses, to the localized title.
        toolbar.setTitle(getString(R.string.professional) + " (" + filters.length + " " + getString(R.string.filters) + ")");
    }

    /**
     * Walks the same ids 0 to n-1 that createList assigned, recycles each row's thumbnail bitmap
     * and removes the row; returns at once if the layout has no list.
     */
    private void destroyList() {
        LinearLayout list = mainView.findViewById(R.id.list_filter);
        if (list == null)
            return;

        ImageFilterController.FILTER[] filters = ImageFilterController.FILTER.values();
        for (int i = 0; i < filters.length; i++) {
            View child = list.findViewById(i);
            // The list was never built if init dismissed early
            if (child == null)
                continue;

            ImageView thumbImageView = child.findViewById(R.id.preview);
            if (thumbImageView != null) {
                if (thumbImageView.getDrawable() != null) {
                    // Assumes the row's drawable is a BitmapDrawable, as the cast would fail
                    // otherwise.
                    Bitmap thumbBitmap = ((BitmapDrawable) thumbImageView.getDrawable()).getBitmap();
                    if (thumbBitmap != null && !thumbBitmap.isRecycled())
                        thumbBitmap.recycle();
                }

                thumbImageView.setImageDrawable(null);
            }

            list.removeView(child);
        }
    }

    /**
     * Acts only on RESULT_OK with FILTER_RESULT true; orientation is reset to 0 and each flip flag
     * is toggled when the returned extra is true, so two flips on the same axis cancel out, then
     * the shared thumbnail is rebuilt from imagePath and every row rebound to it.
     */
    FrameworkAppCompatDialogFragment.OnResultListener onResultListener =
            new FrameworkAppCompatDialogFragment.OnResultListener() {
                @Override
                public void onResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data.getBooleanExtra("FILTER_RESULT", false)) {
                            orientation = 0;

                            if (data.getBooleanExtra("FLIP_HORIZONTAL", false))
                                flipHorizontal = !flipHorizontal;

                            if (data.getBooleanExtra("FLIP_VERTICAL", false))
                                flipVertical = !flipVertical;

                            adapter.setThumb(getThumb());
                            refreshList();

                            isApplyFilter = true;
                        }
                    }
                }
            };

    /**
     * Decodes imagePath with a power-of-two sample size, scales it so its shorter side equals the
     * thumb_filter_size dimension, and rotates it by orientation. As a side effect it also loads
     * the preview and original image views and installs the press-to-compare touch listener, so
     * each call refreshes those views too.
     */
    private Bitmap getThumb() {
        int size = getResources().getDimensionPixelSize(R.dimen.thumb_filter_size);

        int width = imageWidth, height = imageHeight;
        // Swapping first makes the sampling below compare the image as it will be displayed with
        // the screen.
        if (orientation == 90 || orientation == 270) {
            int temp = width;
            width = height;
            height = temp;
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int displayWidth = screenSize.x, displayHeight = screenSize.y / 3;

        // Largest power-of-two sample size that keeps the image at least screen width and a third of its height
        int scale = 1;
        // Example: a 4000x3000 image on a 1080x2400 screen targets 1080x800; halving once gives
        // 2000x1500, the next halving would give width 1000 below 1080, so the loop stops with
        // scale 2.
        while (true) {
            if ((width / 2) < displayWidth || (height / 2) < displayHeight)
                break;
            width /= 2;
            height /= 2;
            scale *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = scale;

        Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath, options);
        float ratio = Math.min(
                (float) originalBitmap.getWidth() / size, (float) originalBitmap.getHeight() / size);
        // The smaller ratio fits the shorter side exactly, e.g. a decoded 1200x800 bitmap with
        // size 200 gives ratio min(6, 4) = 4 and a 300x200 thumbnail.
        int thumbWidth = (int) (originalBitmap.getWidth() / ratio), thumbHeight = (int) (originalBitmap.getHeight() / ratio);
        Log.i("THUMB", "view: " + size + " size: " + thumbWidth + "x" + thumbHeight);
        // resize the bitmap to this size
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, thumbWidth, thumbHeight, true);

        Matrix matrix = new Matrix();
        // Rotation is applied after scaling, so for 90 or 270 degrees the returned thumbnail has
        // its width and height exchanged.
        matrix.postRotate(orientation);

        originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
        resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);

        SubsamplingScaleImageView fullImageView = mainView.findViewById(R.id.image_preview);
        try {
            // Any exception from setImage is swallowed, leaving the view without an image while
            // thumbnail creation continues.
            fullImageView.setImage(ImageSource.uri(imagePath));
        } catch (Exception ex) {
        }
        // The preview uses the tracked orientation, whereas the original view below takes its
        // rotation from the EXIF data of originalPath.
        fullImageView.setOrientation(orientation);
        fullImageView.setZoomEnabled(false);

        originalImageView = mainView.findViewById(R.id.image_original);
        try {
            originalImageView.setImage(ImageSource.uri(originalPath));
        } catch (Exception ex) {
        }
        originalImageView.setOrientation(ExifUtils.getExifOrientation(originalPath));
        originalImageView.setZoomEnabled(false);

        originalTextView = mainView.findViewById(R.id.original);

        fullImageView.setClickable(true);
        // On press the label always appears and the original image only after a filter was
        // applied; release or cancel hides both, and returning false lets the view keep handling
        // the event.
        fullImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isApplyFilter)
                        originalImageView.setVisibility(View.VISIBLE);
                    originalTextView.setVisibility(View.VISIBLE);
                }

                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    originalImageView.setVisibility(View.GONE);
                    originalTextView.setVisibility(View.GONE);
                }

                return false;
            }
        });

        return resizedBitmap;
    }

    /**
     * FILTER_RESULT is always set, but the flip flags are sent and RESULT_OK used only when a
     * filter was applied; otherwise the caller receives RESULT_CANCELED.
     */
    private void quit() {
        Intent intent = new Intent();
        intent.putExtra("FILTER_RESULT", isApplyFilter);

        if (isApplyFilter) {
            intent.putExtra("FLIP_HORIZONTAL", flipHorizontal);
            intent.putExtra("FLIP_VERTICAL", flipVertical);
            setResult(Activity.RESULT_OK, intent);
        } else
            setResult(Activity.RESULT_CANCELED, intent);

        dismiss();
    }

    /**
     * Passes each existing row to adapter.getView as the view to reuse, so rows pick up the new
     * thumbnail without being recreated; relies on the row ids assigned in createList.
     */
    private void refreshList() {
        LinearLayout list = mainView.findViewById(R.id.list_filter);
        ImageFilterController.FILTER[] filters = ImageFilterController.FILTER.values();
        for (int i = 0; i < filters.length; i++) {
            View item = list.findViewById(i);
            adapter.getView(i, item, list);
        }
    }

    @Override
    public void init(View view, FrameLayout adView) {
        super.init(view, adView);

        File file = new File(imagePath);
        if (file.exists() && file.isFile()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Decode the image dimensions
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                BitmapFactory.decodeStream(fis, null, options);
                fis.close();
            } catch (Exception ex) {
                if (fis != null)
                    try {
                        fis.close();
                    } catch (IOException ioEx) {
                    }
                dismiss();
                return;
            }

            // BitmapFactory leaves outWidth at -1 when it cannot decode the stream, so the format
            // was not recognised.
            if (options.outWidth == -1) {
                dismiss();
                return;
            }

            imageWidth = options.outWidth;
            imageHeight = options.outHeight;

            LinearLayout list = view.findViewById(R.id.list_filter);

            Bitmap thumb = getThumb();

            List<FilterValue> filterList = new ArrayList<>();
            ImageFilterController.FILTER[] filters = ImageFilterController.FILTER.values();
            for (int i = 0; i < filters.length; i++) {
                FilterValue filter = new FilterValue();
                filter.name = filters[i];
                filterList.add(filter);
            }

            adapter = new ProfessionalArrayAdapter(getActivity(), filterList, thumb);
            createList();
        } else {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The row id is the filter's index in FILTER.values(), as set in createList.
        ImageFilterController.FILTER filter = ImageFilterController.FILTER.values()[v.getId()];

        ((AdActivity) getActivity()).analytics.setFirebaseAnalytics(Analytics.EVENT_FILTER_PROFESSIONAL, new AbstractMap.SimpleEntry<>(Analytics.EVENT_PARAM_FILTER_NAME, filter.name()));

        // Hands the child dialog the current path, size, orientation and flip state, so it works
        // from the state shown here; its outcome returns through onResultListener.
        Bundle bundle = new Bundle();
        bundle.putInt("FILTER", v.getId());
        bundle.putString("IMAGE_PATH", imagePath);
        bundle.putInt("ORIENTATION", orientation);
        bundle.putInt("IMAGE_WIDTH", imageWidth);
        bundle.putInt("IMAGE_HEIGHT", imageHeight);
        bundle.putBoolean("FLIP_HORIZONTAL", flipHorizontal);
        bundle.putBoolean("FLIP_VERTICAL", flipVertical);

        FilterProfessionalDialogFragment dialog = new FilterProfessionalDialogFragment();
        dialog.setArguments(bundle);
        dialog.setOnResultListener(onResultListener);

        dialog.show(getActivity().getSupportFragmentManager(), "imageFiltersProfessional");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so back presses do not dismiss the dialog on their own; the key listener
        // below routes back to quit so a result is always set.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.list_filter_layout, container, false);

        // Saved state takes priority; arguments are read only when imagePath is still null, as on
        // first creation.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("IMAGE_PATH");
            originalPath = savedInstanceState.getString("ORIGINAL_PATH");
            isApplyFilter = savedInstanceState.getBoolean("IS_APPLY_FILTER");
            orientation = savedInstanceState.getInt("ORIENTATION", 0);
            flipHorizontal = savedInstanceState.getBoolean("FLIP_HORIZONTAL", false);
            flipVertical = savedInstanceState.getBoolean("FLIP_VERTICAL", false);
        }

        Bundle arguments = getArguments();

        if (imagePath == null) {
            imagePath = arguments.getString("IMAGE_PATH");
            originalPath = arguments.getString("ORIGINAL_PATH");
            isApplyFilter = arguments.getBoolean("IS_APPLY_FILTER", false);
            orientation = arguments.getInt("ORIENTATION", 0);
            flipHorizontal = arguments.getBoolean("FLIP_HORIZONTAL", false);
            flipVertical = arguments.getBoolean("FLIP_VERTICAL", false);
        }

        toolbar = mainView.findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.professional));
        toolbar.setNavigationIcon(com.bumptech.glide.samples.gallery.R.drawable.baseline_arrow_back_24);
        toolbar.getNavigationIcon().setTint(Color.BLACK);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quit();
            }
        });

        FrameLayout frameLayout = mainView.findViewById(R.id.adView);

        // init runs here, before the view is returned, and may already dismiss the dialog when the
        // image cannot be read.
        init(mainView, frameLayout);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only the key-up event is handled, so one back press calls quit once; returning
                // false leaves the event to other handlers.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }

                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    quit();
                }

                return false;
            }
        });

        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        destroyList();
        if (adapter != null) {
            adapter.destroyCache(true);
        }

        ImageView preview = mainView.findViewById(R.id.image_preview);
        if (preview != null) {
            if (preview.getDrawable() != null) {
                Bitmap bitmap = ((BitmapDrawable) preview.getDrawable()).getBitmap();
                if (bitmap != null && !bitmap.isRecycled())
                    bitmap.recycle();
            }

            preview.setImageDrawable(null);
        }

        if (originalImageView != null) {
            originalImageView.recycle();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("IMAGE_PATH", imagePath);
        savedInstanceState.putString("ORIGINAL_PATH", originalPath);
        savedInstanceState.putBoolean("IS_APPLY_FILTER", isApplyFilter);
        savedInstanceState.putInt("ORIENTATION", orientation);
        savedInstanceState.putBoolean("FLIP_HORIZONTAL", flipHorizontal);
        savedInstanceState.putBoolean("FLIP_VERTICAL", flipVertical);

        super.onSaveInstanceState(savedInstanceState);
    }
}
