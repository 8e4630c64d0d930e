/*
 * Shows a working copy of an image next to a menu of filter categories, and reports the edited
 * image back to the caller when it closes. onCreateView reads the paths and flags from saved state
 * or arguments, builds the toolbar, then calls init, which loads the image and builds one menu row
 * per MENU constant. A tap on a row opens a sub-dialog that receives the working path, orientation
 * and size. Every sub-dialog reports back through onResultListener, which records flips, redraws
 * the preview and marks the image as changed. Save, restore and quit then act on that shared
 * state, and onSaveInstanceState keeps the state across recreation.
 */
package com.brisavel.instafilters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.Toolbar;

import com.brisavel.frameworkappsads.AdActivity;
import com.brisavel.frameworkappsads.FrameworkAppCompatDialogFragment;
import com.brisavel.frameworkappsutils.Analytics;
import com.brisavel.frameworkappsutils.FileUtils;
import com.brisavel.frameworkappsutils.SocialUtils;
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

/**
 * imagePath is the working copy: the result listener reloads it after each filter and save reports
 * it. originalPath is the untouched source, shown while the preview is pressed and copied back
 * over the working copy on restore.
 */
public class MainListDialogFragment extends FrameworkAppCompatDialogFragment
implements View.OnClickListener {
    SubsamplingScaleImageView originalImageView;
    TextView originalTextView;
    SubsamplingScaleImageView previewImageView;
    LinearLayout buttonSave;
    LinearLayout buttonRestore;
    Toolbar toolbar;
    String appNamePrefs;
    String appName;

    private String originalPath = null;
    private String imagePath = null;
    /**
     * Stays -1 until loadImage reads the file's bounds. Each filter dialog receives it, and the
     * toolbar buttons compare it against 0.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    /**
     * Set by a filter result and cleared by restore. It decides the result code in save and
     * whether quit asks before closing.
     */
    private boolean isApplyFilter = false;
    /**
     * Each filter result that flags a flip toggles these. For example, two results that both flag
     * FLIP_HORIZONTAL leave flipHorizontal false again.
     */
    private boolean flipHorizontal = false;
    private boolean flipVertical = false;

    private MenuArrayAdapter adapter = null;

    /**
     * orientation is what both views show and what each sub-dialog and onSaveInstanceState
     * receive. originalOrientation is the starting value that loadImage restores. After recreation
     * both fields take the saved current value, so a start of 90 that a filter changed to 0
     * restores to 0.
     */
    private int orientation = 0;
    private int originalOrientation = 0;

    /**
     * All five sub-dialogs share this listener. Only a RESULT_OK result whose extras set
     * FILTER_RESULT changes any state; any other result leaves the dialog as it was.
     */
    FrameworkAppCompatDialogFragment.OnResultListener onResultListener = new FrameworkAppCompatDialogFragment.OnResultListener() {
        @Override
        public void onResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent intent = result.getData();

                if (intent.getBooleanExtra("FILTER_RESULT", false)) {

                    if (intent.getBooleanExtra("FLIP_HORIZONTAL", false))
                        flipHorizontal = !flipHorizontal;

                    if (intent.getBooleanExtra("FLIP_VERTICAL", false))
                        flipVertical = !flipVertical;

                    Bundle bundle = intent.getExtras();
                    // Only a result that carries a MediaStoreData parcel logs an analytics event,
                    // naming it as type/folder/ name.
                    MediaStoreData mediaStoreData = bundle.getParcelable(MediaStoreData.class.getName());

                    if (mediaStoreData!=null) {
                        ((AdActivity) getActivity()).analytics.setFirebaseAnalytics(Analytics.EVENT_FILTER_SPECIAL_EFFECTS,
                                new AbstractMap.SimpleEntry<>(Analytics.EVENT_PARAM_FILTER_NAME, mediaStoreData.type.toString() + "/" + mediaStoreData.folder + "/ " + mediaStoreData.name));
                    }

                    // Redraw the preview
                    try {
                        // An exception while setting the image is swallowed, so the orientation
                        // reset and button updates below still run.
                        ImageSource imageSource = ImageSource.uri(imagePath);
                        previewImageView.setImage(imageSource);
                    } catch (Exception e) {
                    }

                    // After any filter result the preview is shown with orientation 0, and 0 is
                    // also what the next sub-dialog receives.
                    orientation = 0;
                    previewImageView.setOrientation(orientation);

                    // The first successful filter reveals save and restore. They stay visible
                    // until restore hides them.
                    isApplyFilter = true;
                    buttonSave.setVisibility(View.VISIBLE);
                    buttonRestore.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Builds one row per MENU constant through the adapter, so init must create the adapter first.
     * Each row's id is its ordinal, which onClick maps back with MENU.values()[id]. removeAllViews
     * keeps a repeated call from duplicating rows.
     */
    private void createList(View view) {
        LinearLayout linearLayout = view.findViewById(R.id.list_options);
        linearLayout.removeAllViews();
        MainListDialogFragment.MENU[] values = MainListDialogFragment.MENU.values();
        for (int i = 0; i < values.length; i++) {
            View view1 = adapter.getView(i, null, linearLayout);
            view1.setId(i);
            view1.setOnClickListener(this);
            linearLayout.addView(view1);
        }

        linearLayout.requestLayout();
    }

    /**
     * Resets orientation, so the restore button also uses this to undo all filters. Any
     * unreadable or missing file dismisses the dialog.
     */
    private void loadImage(View rootView) {
        // Resetting orientation first means it is reset even when the checks below dismiss the
        // dialog.
        orientation = originalOrientation;

        File file = new File(imagePath);
        if (!file.exists() || !file.isFile()) {
            dismiss();
            return;
        }

        // Get dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeStream fills outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true;

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            // The stream is closed on the success path here and in the catch on failure, so
            // neither path leaves the file open.
            BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();
        } catch (Exception e) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException exception) {
                    // Ignore
                }
            }
            dismiss();
            return;
        }

        // Handle decoding errors
        if (options.outWidth==-1) {
            dismiss();
            return;
        }

        try {
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;

            // Filter preview
            previewImageView = rootView.findViewById(R.id.image_preview);

            try {
                previewImageView.setImage(ImageSource.uri(imagePath));
            } catch (Exception e) {
            }

            previewImageView.setOrientation(orientation);
            // Zoom is off on both views, so the pressed original lines up with the preview shown
            // under it.
            previewImageView.setZoomEnabled(false);

            // Filter original preview
            originalImageView = rootView.findViewById(R.id.image_original);

            try {
                originalImageView.setImage(ImageSource.uri(originalPath));
            } catch (Exception e) {
            }

            originalImageView.setOrientation(orientation);
            originalImageView.setZoomEnabled(false);
        } catch (Exception e) {
            dismiss();
        }
    }

    /**
     * The result code is RESULT_OK only after at least one filter result, otherwise
     * RESULT_CANCELED. The intent carries the working path and both flip flags either way.
     */
    private void save() {
        Intent intent = new Intent();

        int resultCode = Activity.RESULT_CANCELED;
        if (isApplyFilter)
            resultCode = Activity.RESULT_OK;

        setResult(resultCode, intent);
        intent.putExtra("IMAGE_PATH", imagePath);
        intent.putExtra("FLIP_HORIZONTAL", flipHorizontal);
        intent.putExtra("FLIP_VERTICAL", flipVertical);

        dismiss();
    }

    /**
     * Copies the image over the working copy, so the caller's other files are never written.
     * Returns null when the URI cannot be opened.
     */
    private String saveImageFiltersFromUri(Uri uri) {
        // The working copy is overwritten in place, so the path this returns is always imagePath.
        File imageFile = new File(imagePath);

        InputStream is = null;
        try {
            is = getActivity().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            // When openInputStream fails, the message is only logged; is stays null and the method
            // returns null.
            Log.d("", e.getMessage());
        }

        if (is != null)
            FileUtils.copy(is, imageFile);
        else
            return null;

        return imageFile.getPath();
    }

    /**
     * Constant order fixes both the row order in the menu and the view ids that onClick maps back,
     * since both use values().
     */
    public enum MENU {
        BASIC,
        COLOR,
        ARTISTIC,
        PROFESSIONAL,
        SPECIAL_EFFECTS
    }

    /**
     * Shows a notice whose neutral button opens a social app for appNamePrefs + ".app" and
     * dismisses this dialog. The notice is skipped while the activity is finishing.
     */
    private void showDialogSoon () {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.soon));
        builder.setMessage(getString(R.string.soon_message));
        builder.setPositiveButton(R.string.updateAppButtonCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNeutralButton(R.string.goto_instagram, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = SocialUtils.newInstagramIntent(getActivity().getPackageManager(), appNamePrefs + ".app");
                startActivity(intent);
                dismiss();
            }
        });
        builder.setCancelable(true);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // The button icon is set in onShow because AlertDialog buttons exist only once the
                // dialog is shown.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_instagram,0,0,0);
            }
        });

        if (!getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    @Override
    public void init(View rootView, FrameLayout adContainer) {
        super.init(rootView, adContainer);

        // loadImage assigns previewImageView and originalImageView, so it must run before the
        // touch listener below uses them. It leaves them null when it dismissed the dialog.
        loadImage(rootView);
        if (previewImageView == null)
            return;

        originalTextView = rootView.findViewById(R.id.original);

        // The touch listener returns false, so the view still receives every event after the
        // listener has toggled visibility.
        previewImageView.setClickable(true);

        previewImageView.setOnTouchListener (new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // On press, the label always appears, but the original image appears only once a
                // filter has changed the working copy.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (isApplyFilter)
                        originalImageView.setVisibility(View.VISIBLE);

                    originalTextView.setVisibility(View.VISIBLE);
                }

                // Release and cancel both hide the overlay. Without the cancel case, an
                // interrupted gesture would leave the original showing.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    originalImageView.setVisibility(View.GONE);
                    originalTextView.setVisibility(View.GONE);
                }

                return false;
            }});

        // Wraps each MENU constant in a MenuValue so the adapter has one item per row, in enum
        // order.
        List<MainListDialogFragment.MenuValue> items = new ArrayList<>();
        MainListDialogFragment.MENU[] values = MainListDialogFragment.MENU.values();
        for (int i = 0; i < values.length; i++) {
            MainListDialogFragment.MenuValue menuValue = new MainListDialogFragment.MenuValue();
            menuValue.name = values[i];
            items.add(menuValue);
        }
        adapter = new MenuArrayAdapter(getActivity(), items);

        createList(rootView);
    }

    /**
     * Integer division rounded up, e.g. ceilDiv(7, 2) is 4 because 3 < 3.5, and ceilDiv(6, 2) is 3.
     * A y of 0 throws ArithmeticException.
     */
    int ceilDiv(int x, int y) {
        int r= x/y;
        // The float cast compares against the true quotient. For example, ceilDiv(-7, 2): r is -3,
        // and -3 < -3.5 is false, so it returns -3, which is still the ceiling.
        if (r < (float) x/y)
            return r+1;

        return r;
    }

    /**
     * Every branch registers onResultListener and uses its own fragment tag. The four filter
     * branches pass the working path, orientation and size; the special effects branch uses the
     * picker's own keys.
     */
    @Override
    public void onClick(View view) {

        MainListDialogFragment.MENU menu = MENU.values()[view.getId()];
        FrameworkAppCompatDialogFragment dialog = null;
        Bundle bundle = new Bundle();

        switch (menu) {
            case BASIC:
                // The filter is passed as an ordinal, so the receiving dialog must read it with
                // the same ImageFilterController.FILTER order.
                bundle.putInt("FILTER", ImageFilterController.FILTER.HUE_SATURATION.ordinal());
                bundle.putString("IMAGE_PATH", imagePath);
                bundle.putInt("ORIENTATION", orientation);
                bundle.putInt("IMAGE_WIDTH", imageWidth);
                bundle.putInt("IMAGE_HEIGHT", imageHeight);

                dialog = new MainListBasicDialogFragment();
                dialog.setArguments(bundle);
                dialog.setOnResultListener(onResultListener);
                dialog.show(getActivity().getSupportFragmentManager(), "imageFiltersBasic");
                break;
            case COLOR:
                bundle.putInt("FILTER", ImageFilterController.FILTER.COLOR_BALANCE.ordinal());
                bundle.putString("IMAGE_PATH", imagePath);
                bundle.putInt("ORIENTATION", orientation);
                bundle.putInt("IMAGE_WIDTH", imageWidth);
                bundle.putInt("IMAGE_HEIGHT", imageHeight);

                dialog = new MainListColorDialogFragment();
                dialog.setArguments(bundle);
                dialog.setOnResultListener(onResultListener);
                dialog.show(getActivity().getSupportFragmentManager(), "imageFiltersColor");
                break;
            case ARTISTIC:
                bundle.putString("IMAGE_PATH", imagePath);
                bundle.putInt("ORIENTATION", orientation);
                bundle.putInt("IMAGE_WIDTH", imageWidth);
                bundle.putInt("IMAGE_HEIGHT", imageHeight);

                dialog = new MainListArtisticDialogFragment();
                dialog.setArguments(bundle);
                dialog.setOnResultListener(onResultListener);
                dialog.show(getActivity().getSupportFragmentManager(), "imageFiltersArtistic");
                break;
            case PROFESSIONAL:
                bundle.putString("IMAGE_PATH", imagePath);
                // Only the professional dialog gets the original path. It starts unflipped, so the
                // flips it returns are those of this visit, which onResultListener toggles.
                bundle.putString("ORIGINAL_PATH", originalPath);
                bundle.putInt("ORIENTATION", orientation);
                bundle.putInt("IMAGE_WIDTH", imageWidth);
                bundle.putInt("IMAGE_HEIGHT", imageHeight);

                dialog = new MainListProfessionalDialogFragmenty();
                dialog.setArguments(bundle);
                dialog.setOnResultListener(onResultListener);
                dialog.show(getActivity().getSupportFragmentManager(), "imageFiltersProfessional");
                break;
            case SPECIAL_EFFECTS:
                bundle.putString("app_name_prefs", appNamePrefs);
                bundle.putString("app_name", appName);
                bundle.putString("image", imagePath);
                // The picker receives the working path under "image" and is restricted to the
                // overlays type.
                bundle.putString("type", MediaStoreData.Type.overlays.toString());

                dialog = new ImagePickerDialogFragment();
                dialog.setArguments(bundle);
                dialog.setOnResultListener(onResultListener);
                dialog.show(getActivity().getSupportFragmentManager(), "imagePicker");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the dialog not cancelable, back and outside touches do not dismiss it directly.
        // Back reaches the key listener instead, which routes it through quit.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_main_layout, container, false);

        // Saved state is read first. The arguments below are used only when no image path came
        // from it.
        if (savedInstanceState != null) {
            appNamePrefs = savedInstanceState.getString("app_name_prefs");
            appName = savedInstanceState.getString("app_name");
            imagePath = savedInstanceState.getString("IMAGE_PATH");
            originalPath = savedInstanceState.getString("ORIGINAL_PATH");
            isApplyFilter = savedInstanceState.getBoolean("IS_APPLY_FILTER");
            flipHorizontal = savedInstanceState.getBoolean("FLIP_HORIZONTAL");
            flipVertical = savedInstanceState.getBoolean("FLIP_VERTICAL");
            originalOrientation = orientation = savedInstanceState.getInt("ORIENTATION", 0);
        }

        Bundle args = getArguments();

        // Flips are never read from the arguments, so a fresh start always begins unflipped. A
        // change made before this dialog opened can arrive as IS_APPLY_FILTER.
        if (imagePath == null) {
            appNamePrefs = args.getString("app_name_prefs");
            appName = args.getString("app_name");
            imagePath = args.getString("IMAGE_PATH");
            originalPath = args.getString("ORIGINAL_PATH");
            isApplyFilter = args.getBoolean("IS_APPLY_FILTER", false);
            originalOrientation = orientation = args.getInt("ORIENTATION", 0);
        }

        /**
         * Toolbar
         */
        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.list_actions);

        Menu toolbarMenu = toolbar.getMenu();

        // The menu items are looked up by position: item 1 holds save and item 0 holds restore.
        // Both start hidden until a filter result shows them.
        buttonSave = toolbarMenu.getItem(1).getActionView().findViewById(R.id.done_button);
        buttonSave.setVisibility(View.GONE);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save does nothing while imageWidth is 0.
                if (imageWidth != 0) {
                    save();
                }
            }
        });

        buttonRestore = toolbarMenu.getItem(0).getActionView().findViewById(R.id.restore_button);
        buttonRestore.setVisibility(View.GONE);
        buttonRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageWidth == 0)
                    return;

                // Restore copies the original file over the working copy and reloads it. Through
                // loadImage this returns orientation to its starting value; the filter and the
                // flips are cleared below. An original that cannot be opened changes nothing.
                String uriString = "file://" + originalPath;
                Uri uri = null;

                try {
                    uri = Uri.parse(uriString);
                } catch (Exception e) {
                    Log.d("", e.getMessage());
                }

                // Restore stops here, leaving buttons and flags unchanged, when the original
                // cannot be opened.
                if (saveImageFiltersFromUri(uri) == null)
                    return;

                buttonSave.setVisibility(View.GONE);
                buttonRestore.setVisibility(View.GONE);
                flipHorizontal = flipVertical = false;
                isApplyFilter = false;

                // loadImage reads the restored file's bounds again and reassigns both views, as on
                // the first load.
                loadImage(rootView);
            }
        });

        toolbar.setNavigationIcon(com.bumptech.glide.samples.gallery.R.drawable.baseline_arrow_back_24);
        toolbar.getNavigationIcon().setTint(Color.BLACK);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quit();
            }
        });

        toolbar.setTitle(R.string.filters);

        // init runs after the toolbar buttons exist, because a filter result started from its menu
        // makes them visible.
        init(rootView, rootView.findViewById(R.id.adView));

        /**
         * Dialog
         */
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_UP){
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        quit();
                    }
                }
                return false;
            }
        } );

        return rootView;
    }

    /**
     * Both views may still be null here if loadImage dismissed the dialog before assigning them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (previewImageView!=null)
            previewImageView.recycle();

        if (originalImageView!=null)
            originalImageView.recycle();
    }

    /**
     * The current orientation is saved, and onCreateView restores it into both orientation and
     * originalOrientation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("app_name_prefs", appNamePrefs);
        outState.putString("app_name", appName);
        outState.putString("IMAGE_PATH", imagePath);
        outState.putString("ORIGINAL_PATH", originalPath);
        outState.putBoolean("IS_APPLY_FILTER", isApplyFilter);
        outState.putBoolean("FLIP_HORIZONTAL", flipHorizontal);
        outState.putBoolean("FLIP_VERTICAL", flipVertical);
        outState.putInt("ORIENTATION", orientation);
        super.onSaveInstanceState(outState);
    }

    /**
     * Closes with RESULT_CANCELED when no filter was applied. Otherwise it asks: yes saves, no
     * cancels, and the neutral button keeps the dialog open.
     */
    void quit() {
        // Just quit if not any filter was applied
        Intent intent = new Intent();

        if (!isApplyFilter) {
            setResult(Activity.RESULT_CANCELED, intent);
            dismiss();
        } else {
            // Ask whether to apply the changes
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.apply_filter_question)
                    .setNeutralButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    })
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            save();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent();
                            setResult(Activity.RESULT_CANCELED, intent);
                            dismiss();
                        }
                    });

            builder.show();
        }
    }

    /**
     * One adapter item, holding the MENU constant its row opens.
     */
    public static class MenuValue {
        public MainListDialogFragment.MENU name;
    }
}
