/*
 * A dialog fragment that loads an image from a URI passed in its arguments, builds a foreground
 * mask for it, and lets the user refine that mask before saving it as a WEBP file. onCreateView
 * wires the toolbar and calls init(view), which reads the arguments, configures the preview, and
 * registers a one-shot layout listener. Once the layout is measured, the listener records the
 * available area, shows the progress dialog and calls tryReloadAndDetectInImage, which hands the
 * bitmap to the SegmenterProcessor. The segmenter reports back through onSuccess or onFailure,
 * which post their view updates to the UI thread. The file name "remove-background-<maskId>.webp"
 * is shared by init, save and removeBackgroundAI, so a mask saved earlier is reused as the
 * starting mask instead of running the segmenter.
 */
package com.brisavel.removebackground;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.brisavel.frameworkapps.FrameworkAppsPurchase;
import com.brisavel.frameworkappsads.FrameworkAppCompatDialogFragment;
import com.brisavel.frameworkappsads.FrameworkAppsActivityAds;
import com.brisavel.frameworkappsutils.Analytics;
import com.brisavel.frameworkappsutils.BitmapUtils;
import com.brisavel.frameworkappsutils.DecodeUtils;
import com.brisavel.frameworkappsutils.DownloadManager;
import com.brisavel.frameworkappsutils.FileUtils;
import com.brisavel.frameworkappsutils.ProgressDialog;
import com.brisavel.imageediting.ImageEditing;
import com.brisavel.imageediting.RemoveBackground;
import com.brisavel.imageviewmask.MaskImageView;
import com.evlalor.StickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.json.JSONObject;

/**
 * Implements SegmenterProcessor.ResultListener so the segmenter delivers its mask here. The host
 * activity receives the outcome through setResult, and also through OnSaveAsStickerListener when a
 * save does not close the dialog.
 */
public final class RemoveBackgroundDialogFragment extends FrameworkAppCompatDialogFragment implements SegmenterProcessor.ResultListener {
    /**
     * REMOVE_BACKGROUND_EXTRA_BUNDLE names a Bundle nested inside getArguments(). init reads the
     * source Uri (SOURCE) and the int mask id (ID) from that nested Bundle, not from the arguments
     * themselves.
     */
    public static final String REMOVE_BACKGROUND_EXTRA_SOURCE = "REMOVE_BACKGROUND_EXTRA_SOURCE";
    public static final String REMOVE_BACKGROUND_EXTRA_BUNDLE = "REMOVE_BACKGROUND_EXTRA_BUNDLE";
    public static final String REMOVE_BACKGROUND_EXTRA_ID = "REMOVE_BACKGROUND_EXTRA_ID";
    private static final String TAG = "StillImageActivity";
    private static final String OBJECT_DETECTION = "Object Detection";
    private static final String OBJECT_DETECTION_CUSTOM = "Custom Object Detection";
    private static final String CUSTOM_AUTOML_OBJECT_DETECTION =
            "Custom AutoML Object Detection (Flower)";

    private static final String FACE_DETECTION = "Face Detection";
    private static final String FACE_MESH_DETECTION = "Face Mesh Detection (Beta)";
    private static final String TEXT_RECOGNITION_LATIN = "Text Recognition Latin";
    private static final String TEXT_RECOGNITION_CHINESE = "Text Recognition Chinese (Beta)";
    private static final String TEXT_RECOGNITION_DEVANAGARI = "Text Recognition Devanagari (Beta)";
    private static final String TEXT_RECOGNITION_JAPANESE = "Text Recognition Japanese (Beta)";
    private static final String TEXT_RECOGNITION_KOREAN = "Text Recognition Korean (Beta)";
    private static final String BARCODE_SCANNING = "Barcode Scanning";
    private static final String IMAGE_LABELING = "Image Labeling";
    private static final String IMAGE_LABELING_CUSTOM = "Custom Image Labeling (Birds)";
    private static final String CUSTOM_AUTOML_LABELING = "Custom AutoML Image Labeling (Flower)";
    private static final String POSE_DETECTION = "Pose Detection";
    private static final String SELFIE_SEGMENTATION = "Selfie Segmentation";

    /**
     * Keys under which onSaveInstanceState stores imageUri and selectedSize; onCreateView reads
     * them back.
     */
    private static final String KEY_IMAGE_URI = "com.google.mlkit.vision.demo.KEY_IMAGE_URI";
    private static final String KEY_SELECTED_SIZE = "com.google.mlkit.vision.demo.KEY_SELECTED_SIZE";

    /**
     * getTargetedWidthHeight maps these width tokens to dimensions. SIZE_ORIGINAL has no case
     * there, so it reaches the default branch and throws.
     */
    private static final String SIZE_SCREEN = "w:screen"; // Match screen width
    private static final String SIZE_1024_768 = "w:1024"; // ~1024*768 in a normal ratio
    private static final String SIZE_640_480 = "w:640"; // ~640*480 in a normal ratio
    private static final String SIZE_ORIGINAL = "w:original"; // Original image size

    /**
     * createImageProcessor builds a processor only when selectedMode equals SELFIE_SEGMENTATION;
     * any other value is only logged.
     */
    private String selectedMode = SELFIE_SEGMENTATION;
    /**
     * Only SIZE_SCREEN makes the layout listener start processing, and only with SIZE_SCREEN does
     * tryReloadAndDetectInImage wait for a measured width.
     */
    private String selectedSize = SIZE_SCREEN;

    /**
     * Set in init from the current configuration; getTargetedWidthHeight uses it to swap width and
     * height.
     */
    boolean isLandScape;

    private Uri imageUri;
    /**
     * Part of the mask file name "remove-background-<maskId>.webp" in the app's external files
     * directory. Bundle.getInt yields 0 when the argument is absent.
     */
    private int maskId;
    /**
     * Both stay 0 until the layout listener measures the root view. tryReloadAndDetectInImage
     * treats a width of 0 as "layout not ready".
     */
    private int imageMaxWidth;
    private int imageMaxHeight;
    FrameLayout adView;
    private StickerView preview;
    /**
     * Receives an Intent carrying IMAGE_PATH when save is called with close set to false.
     */
    private OnSaveAsStickerListener onSaveAsStickerListener;
    public interface OnSaveAsStickerListener {
        void saveAsSticker(Intent data);
    }

    /**
     * createImageProcessor replaces this after stopping the previous instance. onPause and
     * onDestroy stop it but do not clear it.
     */
    private SegmenterProcessor imageProcessor;

    /**
     * Not cancelable, so it stays up until a code path explicitly dismisses it.
     */
    private ProgressDialog segmentorProgressDialog;

    FrameworkAppsPurchase frameworkAppsPurchase;
    Analytics analytics;
    Toolbar toolbar;
    LinearLayout buttonDone, buttonRestore, buttonAi;

    /**
     * Shared by the seek bar, the preview and the brush view. It is reapplied to the preview after
     * every mask change.
     */
    int strokeWidth = BrushView.strokeWidthStart;
    /**
     * Highlight colour for the selected tool button; the other two tool buttons are set to
     * transparent.
     */
    int backgroundColor = 0xffdddddd;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_still_image, container, false);
        // The host activity must be a FrameworkAppsActivityAds, otherwise this cast throws
        // ClassCastException.
        frameworkAppsPurchase = ((FrameworkAppsActivityAds)getActivity()).frameworkAppsPurchase;
        analytics = ((FrameworkAppsActivityAds)getActivity()).analytics;
        // init(view) below reassigns imageUri from the arguments, so only the restored
        // selectedSize outlives that call.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable(KEY_IMAGE_URI);
            selectedSize = savedInstanceState.getString(KEY_SELECTED_SIZE);
        }

        // The two-argument init is inherited from the base fragment and receives the ad container.
        // It is separate from the one-argument init(view) defined below.
        init(view, view.findViewById(R.id.adView));

        // Set up the toolbar
        toolbar = view.findViewById(R.id.toolbar);
        // The done and restore buttons live inside the action views of these menu items, which is
        // why they are looked up through getActionView.
        toolbar.inflateMenu(R.menu.background_remove_list_actions);

        Menu menu = toolbar.getMenu();
        MenuItem itemDone = menu.findItem(R.id.menu_done);
        View doneView = itemDone.getActionView();
        buttonDone = doneView.findViewById(R.id.done_button);

        buttonDone.setVisibility(View.VISIBLE);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the mask currently shown in the preview and closes the dialog.
                done(preview.getImageMask());
            }
        });

        MenuItem item = menu.findItem(R.id.menu_clear);
        View v = item.getActionView();
        buttonRestore = v.findViewById(R.id.restore_button);
        buttonRestore.setVisibility(View.VISIBLE);
        buttonRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reruns segmentation from scratch with no initial mask, discarding manual edits.
                // The dialog is shown first because tryReloadAndDetectInImage dismisses it on
                // every exit path.
                segmentorProgressDialog.show(null);
                createImageProcessor();
                tryReloadAndDetectInImage(null);
            }
        });

        // The layout listener registered here runs only after the view is laid out, so the
        // progress dialog created below already exists when the listener uses it.
        init(view);

        toolbar.setTitle(R.string.remove_background);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
        toolbar.getNavigationIcon().setTint(Color.BLACK);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quit();
            }
        });

        segmentorProgressDialog = new ProgressDialog(getActivity());
        segmentorProgressDialog.setMessage(getResources().getString(R.string.processing));
        segmentorProgressDialog.setCancelable(false);
        return view;
    }

    /**
     * Reports a cancelled result with an empty Intent before closing.
     */
    private void quit() {
        setResult(Activity.RESULT_CANCELED, new Intent());
        dismiss();
    }

    /**
     * Stopping the old processor first keeps at most one segmenter tied to this fragment. Creation
     * errors are logged and shown in a toast instead of being thrown, so callers must cope with a
     * null imageProcessor.
     */
    private void createImageProcessor() {
        if (imageProcessor != null) {
            imageProcessor.stop();
        }

        try {
            if (SELFIE_SEGMENTATION.equals(selectedMode)) {
                imageProcessor =
                        new SegmenterProcessor(getActivity(), false);
                imageProcessor.setListener(this);
            } else {
                Log.e(TAG, "Unknown selectedMode: " + selectedMode);
            }
        } catch (Exception e) {
            Log.e(TAG, "Can not create image processor: " + selectedMode, e);
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    "Can not create image processor: " + e.getMessage(),
                    Toast.LENGTH_LONG)
                    .show();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The processor is not recreated in onResume; only the restore button or the layout
        // listener creates a new one.
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hiding the preview here mirrors how save and processing hide it while work is in
        // progress.
        preview.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    /**
     * Returns a target size for the selected width token. For example, SIZE_640_480 gives (480,
     * 640) in portrait and (640, 480) in landscape, while SIZE_SCREEN gives the measured area.
     */
    private Pair<Integer, Integer> getTargetedWidthHeight() {
        int targetWidth;
        int targetHeight;
        switch (selectedSize) {
            case SIZE_SCREEN:
                targetWidth = imageMaxWidth;
                targetHeight = imageMaxHeight;
                break;
            case SIZE_640_480:
                targetWidth = isLandScape ? 640 : 480;
                targetHeight = isLandScape ? 480 : 640;
                break;
            case SIZE_1024_768:
                targetWidth = isLandScape ? 1024 : 768;
                targetHeight = isLandScape ? 768 : 1024;
                break;
            default:
                throw new IllegalStateException("Unknown size");
        }
        return new Pair<>(targetWidth, targetHeight);
    }

    /**
     * initialMask is the starting mask; null means none. Callers show the progress dialog
     * first, so every early return dismisses it, and when processing starts onSuccess or onFailure
     * dismiss it instead.
     */
    private void tryReloadAndDetectInImage(Bitmap initialMask) {
        Log.d(TAG, "Try reload and detect image");
        try {
            if (imageUri == null) {
                segmentorProgressDialog.dismiss();
                return;
            }

            // With SIZE_SCREEN, the target size comes from the measured layout. A width of 0 means
            // the layout listener has not run yet, and that listener calls this method again once
            // it has.
            if (SIZE_SCREEN.equals(selectedSize) && imageMaxWidth == 0) {
                // UI layout has not finished yet, will reload once it's ready.
                segmentorProgressDialog.dismiss();
                return;
            }

            Bitmap imageBitmap =
                    BitmapUtils.getBitmapFromContentUri(getActivity().getContentResolver(), imageUri);
            if (imageBitmap == null) {
                segmentorProgressDialog.dismiss();
                return;
            }

            // The preview must hold the bitmap before the matrix below can read its intrinsic size
            // from getDrawable().
            preview.setImageBitmap(imageBitmap);
            Matrix m = new Matrix();
            // Fits the image into the view, centred, with its aspect ratio kept. For example, a
            // 1000x500 image in a 500x500 view scales by 0.5 to 500x250 and is offset 125 pixels
            // down.
            m.setRectToRect(new RectF(0, 0, preview.getDrawable().getIntrinsicWidth(), preview.getDrawable().getIntrinsicHeight()), new RectF(0, 0, preview.getWidth(), preview.getHeight()),  Matrix.ScaleToFit.CENTER);
            preview.setImageMatrix(m);
            // A null mask leaves the preview without a mask until the segmenter result arrives.
            preview.setImageMask(initialMask);
            preview.setStrokeWidth(strokeWidth);

            // Run the mask segmentation on the loaded image
            if (imageProcessor != null) {
                // The preview is hidden while the segmenter runs; onSuccess and onFailure make it
                // visible again and dismiss the dialog.
                preview.setVisibility(View.GONE);
                imageProcessor.processBitmap(imageBitmap);
            } else {
                segmentorProgressDialog.dismiss();
                Log.e(TAG, "Null imageProcessor, please check adb logs for imageProcessor creation error");
            }
        } catch (IOException e) {
            // Clearing imageUri makes later reload attempts return at the null check instead of
            // failing to read the image again.
            Log.e(TAG, "Error retrieving saved image");
            imageUri = null;
            segmentorProgressDialog.dismiss();
        }
    }

    @Override
    public void onFailure(Exception e) {
        // Views may only be changed on the UI thread, and runOnUiThread runs the block there
        // whichever thread calls this. The preview comes back with the image and mask that were
        // set before processing.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                preview.setVisibility(View.VISIBLE);
                segmentorProgressDialog.dismiss();
            }
        });
        Log.d(TAG, "onFailure !!!!!!!!!!!!!!!!!!!!!!");
    }
    @Override
    public void onSuccess(SegmenterProcessor p) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The mask is read from the imageProcessor field rather than from the parameter p.
                preview.setImageMask(imageProcessor.getBitmap());
                preview.setStrokeWidth(strokeWidth);
                preview.setVisibility(View.VISIBLE);
                segmentorProgressDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the toolbar's up/back item, which cancels just like the navigation
        // icon.
        if (id == android.R.id.home) {
            quit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_IMAGE_URI, imageUri);
        outState.putString(KEY_SELECTED_SIZE, selectedSize);
    }

    public void init(View view) {
        // Requires the nested argument Bundle to be present; imageUri and maskId come only from
        // it.
        Bundle extras = getArguments().getBundle(REMOVE_BACKGROUND_EXTRA_BUNDLE);
        imageUri = extras.getParcelable(REMOVE_BACKGROUND_EXTRA_SOURCE);
        maskId = extras.getInt(REMOVE_BACKGROUND_EXTRA_ID);

        preview = view.findViewById(R.id.preview);
        preview.setFrameworkAppsActivityAds((FrameworkAppsActivityAds)getActivity());

        // The transparent mipmap resource is tiled in both directions and used both as the view
        // background and as the backdrop shown through masked-out pixels.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.transparent);
        BitmapDrawable transparencyBackground = new BitmapDrawable(getResources(), bitmap);
        transparencyBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        preview.setBackground(transparencyBackground);

        preview.setButtons(view.findViewById(R.id.button_undo), view.findViewById(R.id.button_redo));

        preview.setBackgroundTransparent(transparencyBackground);


        LinearLayout buttonMove = view.findViewById(R.id.button_move);
        LinearLayout buttonErase = view.findViewById(R.id.button_erase);
        LinearLayout buttonDraw = view.findViewById(R.id.button_draw);
        // Erase is the starting tool, which matches the button highlighted below. Only the Move
        // tool enables touch and panning; zoom is enabled in every tool.
        preview.setPanEnabled(false);
        preview.setZoomEnabled(true);
        preview.setTouchEnabled(false);
        preview.setRotationEnabled(false);
        preview.setCurrentAction(MaskImageView.DrawViewAction.MANUAL_ERASE);

        buttonMove.setBackgroundColor(Color.TRANSPARENT);
        buttonErase.setBackgroundColor(backgroundColor);
        buttonDraw.setBackgroundColor(Color.TRANSPARENT);

        buttonMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preview.setPanEnabled(true);
                preview.setZoomEnabled(true);
                preview.setTouchEnabled(true);
                preview.setRotationEnabled(false);
                preview.setCurrentAction(MaskImageView.DrawViewAction.MOVE);

                buttonMove.setBackgroundColor(backgroundColor);
                buttonErase.setBackgroundColor(Color.TRANSPARENT);
                buttonDraw.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        buttonErase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preview.setPanEnabled(false);
                preview.setZoomEnabled(true);
                preview.setTouchEnabled(false);
                preview.setRotationEnabled(false);
                preview.setCurrentAction(MaskImageView.DrawViewAction.MANUAL_ERASE);

                buttonMove.setBackgroundColor(Color.TRANSPARENT);
                buttonErase.setBackgroundColor(backgroundColor);
                buttonDraw.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        buttonDraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preview.setPanEnabled(false);
                preview.setZoomEnabled(true);
                preview.setTouchEnabled(false);
                preview.setRotationEnabled(false);
                preview.setCurrentAction(MaskImageView.DrawViewAction.MANUAL_DRAW);

                buttonMove.setBackgroundColor(Color.TRANSPARENT);
                buttonErase.setBackgroundColor(Color.TRANSPARENT);
                buttonDraw.setBackgroundColor(backgroundColor);
            }
        });
        view.findViewById(R.id.button_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preview.undo();
            }
        });
        view.findViewById(R.id.button_redo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preview.redo();
            }
        });

        int orientation = getResources().getConfiguration().orientation;
        isLandScape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
        // A previously saved result, if any, is reused as the initial mask
        Bitmap savedMask = DecodeUtils.decode(getActivity(), Uri.fromFile(new File(getActivity().getExternalFilesDir(null), "remove-background-" + maskId + ".webp")), -1, -1);

        View root = view.findViewById(R.id.root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener on its first call makes the setup run once;
                        // otherwise every layout pass would restart segmentation.
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        imageMaxWidth = root.getWidth();
                        // The image area is the root minus the control bar. For example, a
                        // 1080x1920 root with a 300-pixel control bar gives 1080x1620.
                        imageMaxHeight = root.getHeight() - view.findViewById(R.id.control).getHeight();
                        if (SIZE_SCREEN.equals(selectedSize)) {
                            segmentorProgressDialog.show(null);
                            // When a saved mask is decoded, no processor is created on a fresh
                            // fragment. tryReloadAndDetectInImage then shows the saved mask and,
                            // finding the processor null, only dismisses the dialog.
                            if(savedMask == null)
                                createImageProcessor();
                            tryReloadAndDetectInImage(savedMask);
                        }
                    }
                });
        TextView textView = view.findViewById(R.id.size_text);

        textView.setText(getString(R.string.size) + ": " + String.valueOf(strokeWidth));
        preview.setStrokeWidth(strokeWidth);

        BrushView brushView = view.findViewById(R.id.brush);

        SeekBar seekBar = view.findViewById(R.id.size);
        // The initial progress is set before the listener is attached, so this call does not fire
        // onProgressChanged.
        seekBar.setProgress(strokeWidth);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change updates the field, the preview brush, the size label and the brush
                // preview, keeping all four in step.
                strokeWidth = progress;
                preview.setStrokeWidth(strokeWidth);
                textView.setText(getString(R.string.size) + ": " + String.valueOf(strokeWidth));
                brushView.setStrokeWidth(strokeWidth);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

        });
        adView = view.findViewById(R.id.adView);
        // The ad container is hidden for premium users and stays visible otherwise.
        if (frameworkAppsPurchase.isPremium()) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the mask at WEBP quality 100 to the same file that init and removeBackgroundAI use.
     * If an IOException occurs, setResult is not reached, but the preview is made visible again at
     * the end either way.
     */
    public void save(Bitmap bitmap, Boolean close) {
        try {
            preview.setVisibility(View.GONE);

            File bitmapFile = new File(getActivity().getExternalFilesDir(null), "remove-background-" + maskId + ".webp");
            FileOutputStream out = new FileOutputStream(bitmapFile);
            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
            out.flush();
            out.close();

            Intent data = new Intent();
            // The result is set before dismiss, so the host sees RESULT_OK when the dialog closes.
            setResult(Activity.RESULT_OK, data);
            if (close) {
                dismiss();
            } else if (onSaveAsStickerListener != null) {
                // Passes the path without its extension. For example,
                // ".../remove-background-7.webp" becomes ".../remove-background-7".
                data.putExtra("IMAGE_PATH", bitmapFile.getAbsolutePath().substring(0, bitmapFile.getAbsolutePath().indexOf(".webp")));
                onSaveAsStickerListener.saveAsSticker(data);
            }

        } catch (IOException e) {
            // An unexpected error occurred while saving the file.
        }
        preview.setVisibility(View.VISIBLE);
    }

    /**
     * Saves and closes, so the sticker listener is not called on this path.
     */
    public void done(Bitmap bitmap) {
        save(bitmap, true);
    }

    public void setOnSaveAsStickerListener(OnSaveAsStickerListener onSaveAsStickerListener) {
        this.onSaveAsStickerListener = onSaveAsStickerListener;
    }

    /**
     * Sends the image file to the remote RemoveBackground service, together with the rewarded flag
     * and the purchase and analytics objects. It downloads the first output URL over the mask file
     * and shows the result as the new mask. Every callback posts its view changes to the UI thread
     * and dismisses the progress dialog.
     */
    private void removeBackgroundAI(boolean rewarded) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                segmentorProgressDialog.show(null);
                preview.setVisibility(View.GONE);
                // The content URI is resolved to a file path because the service call takes a
                // File.
                String imagePath = FileUtils.getPathFromUri(getActivity(), imageUri);
                File file = new File(imagePath);

                RemoveBackground.Params params = new RemoveBackground.Params();
                RemoveBackground.imageEditing(rewarded, frameworkAppsPurchase, analytics, new ImageEditing.OnRequestImageEditingListener() {
                    @Override
                    public void onFailure(int code) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                preview.setVisibility(View.VISIBLE);
                                segmentorProgressDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(JSONObject response) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
                        String[] output = ImageEditing.getOutputUrls(response);
                        // An empty or missing output list is handled like a service failure, with
                        // code -1.
                        if(output != null && output.length > 0) {
                            // Downloading into the mask file means the next init finds this result
                            // and uses it as the starting mask.
                            DownloadManager.downloadFile(output[0], getActivity().getExternalFilesDir(null) + "/remove-background-" + maskId + ".webp", new DownloadManager.DownloadListener() {
                                @Override
                                public void onDownloadCompleted(File mergedFile) {
                                    // The file is decoded on the download callback's thread; only
                                    // the view updates are posted to the UI thread.
                                    Bitmap bitmap = DecodeUtils.decode(getActivity(), Uri.fromFile(mergedFile), -1, -1);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            preview.setImageMask(bitmap);
                                            preview.setStrokeWidth(strokeWidth);
                                            preview.setVisibility(View.VISIBLE);
                                            segmentorProgressDialog.dismiss();
                                        }
                                    });
                                }

                                @Override
                                public void onDownloadFailed(String errorCode) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            preview.setVisibility(View.VISIBLE);
                                            segmentorProgressDialog.dismiss();
                                        }
                                    });
                                }
                            });
                        } else {
                            onFailure(-1);
                        }

                    }


                }, file, params);


            }
        });
    }
}
