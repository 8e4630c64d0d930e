/*
 * Shows a picker dialog where the user browses items of one type (frames, overlays, backgrounds or
 * ai) by folder, previews them over the caller's images and returns the chosen item through
 * setResult. onCreateView reads the arguments, decodes the preview bitmaps and calls init, which
 * builds the two lists and starts a loader. onLoadFinished wraps the loaded MediaStoreData list in
 * a RecyclerAdapterOverlay and sets it on whichever list is visible. Opening a folder stacks a new
 * instance with the same arguments and forwards its OK result back up. On top-level frames and
 * backgrounds views, a search box suggests dictionary keys on a worker thread, and search swaps in
 * a list of image URLs until clearSearch restores the loaded list.
 */
package com.bumptech.glide.samples.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisavel.frameworkapps.Network;
import com.brisavel.frameworkapps.Update;
import com.brisavel.frameworkappsads.AdActivity;
import com.brisavel.frameworkappsads.FrameworkAppCompatDialogFragment;
import com.brisavel.frameworkappsads.FrameworkAppsActivityAds;
import com.brisavel.frameworkappsutils.Analytics;
import com.brisavel.frameworkappsutils.ConfigurationManager;
import com.brisavel.frameworkappsutils.DecodeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;

import java.io.File;
import java.text.Normalizer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the loader callbacks so list contents arrive in onLoadFinished; one instance shows
 * either the folder list (no folder argument) or the images of one folder.
 */
public class ImagePickerDialogFragment extends FrameworkAppCompatDialogFragment implements LoaderManager.LoaderCallbacks<List<MediaStoreData>> {

    private final static int REQUEST_READ_STORAGE = 0;

    /**
     * Key under which the shape factor seek bar progress is kept in the app's preferences by the
     * static save and restore helpers.
     */
    private static final String SHAPE_FACTOR_PREFERENCE_KEY = "shapeFactor";

    /** The catalogue and its images, under the server read from the setting whatscrop.gallery. */
    static String galleryUrl() {
        // The app version is inserted between the base and the /gallery suffix; search prefixes
        // every result URL with this value.
        return System.getProperty("whatscrop.gallery", "https://media.example/gallery-app") + Update.APP_VERSION() + "/gallery";
    }

    /**
     * Set around the programmatic setText calls in clearSearch and search so the TextWatcher
     * ignores them and starts no suggestion task.
     */
    private Boolean ignoreTextChange = false;
    /**
     * True while a search query or result is showing; the back arrow and the back key then clear
     * the search instead of cancelling the dialog.
     */
    boolean showingResult;
    FastScroller fastScrollerImages;
    FastScroller fastScrollerFolders;
    SeekBar seekBarFactor;
    TextView factorValue;
    SeekBar seekBarOpacity;
    TextView opacityValue;
    LinearLayout linearLayoutSearch;
    private ImageButton clearButtonSearch;
    EditText editTextSearch;
    Locale locale;
    /**
     * A single worker thread, so suggestion tasks run one at a time; it is shut down in
     * onDestroyView.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * The latest suggestion task. It is cancelled when the text changes again and checked before
     * its result is applied on the UI thread.
     */
    private Future<?> futureTask;
    private SearchAdapter searchAdapter;

    /**
     * Paths from the arguments, decoded in onCreateView; openFolder passes most of them on
     * unchanged to child dialogs.
     */
    private String previewBackgroundFilePath;
    private String previewBackgroundWithoutImageFilePath;
    private String previewFilePath;
    private String foregroundFilePath;
    private String previewFrameFilePath;

    /**
     * Decoded previews handed to the adapter in onLoadFinished; each is recycled in onDestroyView.
     */
    private Bitmap previewBitmap = null;
    private Bitmap maskPreviewBitmap = null;
    private Bitmap previewBackgroundBitmap = null;
    private Bitmap previewBackgroundWithoutImageBitmap = null;
    private Bitmap previewForegroundBitmap = null;
    private Bitmap previewFrameBitmap = null;
    /**
     * A null folder means the top-level folder list; a set folder means the images of that folder
     * and, if given, subfolder.
     */
    private String folder;
    private String subfolder;
    private RecyclerAdapterOverlay adapter;
    private boolean isBorder;
    private boolean isShadow;
    /**
     * Replaced in onCreateView by four float arguments, each defaulting to 0.
     */
    private RectF maskRect = new RectF();
    private int adjustBorder;
    private int adjustShadow;
    private int bitmapOriginalWidth;
    private int bitmapOriginalHeight;
    private int width;
    /**
     * recyclerView points at whichever of the two lists is currently visible, and that list is the
     * one that receives the adapter.
     */
    RecyclerView recyclerViewImages;
    RecyclerView recyclerViewFolders;
    private RecyclerView recyclerViewSearch;
    private RecyclerView recyclerView;

    ProgressBar progressBar;
    Toolbar toolbar;

    MediaStoreDataLoader loader;
    List<MediaStoreData> mediaStoreDataList;
    /**
     * Keeps the loaded list so clearSearch can restore it after search has replaced
     * mediaStoreDataList.
     */
    List<MediaStoreData> mediaStoreDataListOriginal;
    List<MediaStoreData> mediaStoreDataListSearchResult = new ArrayList<>();

    /**
     * Parsed from the type argument; it selects the decode bounds, titles, controls, loader and
     * which menu item appears.
     */
    private MediaStoreData.Type type;

    /**
     * Inflates the two lists, attaches a fast scroller to each and shows only the one for this
     * view: folders when folder is null, images otherwise. Both lists use a one-column vertical
     * grid with fixed size. Called from init, which adds the returned view to the fragment
     * container.
     */
    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.recycler_view, container, false);

        recyclerViewFolders = v.findViewById(R.id.recycler_view_folders);
        recyclerViewImages = v.findViewById(R.id.recycler_view_images);

        StateListDrawable stateThumbDrawable = (StateListDrawable) AppCompatResources.getDrawable(getActivity(), R.drawable.state_thumb);
        Drawable lineDrawable = AppCompatResources.getDrawable(getActivity(), R.drawable.state_line);

        StateListDrawable stateThumbDrawable2 = (StateListDrawable) AppCompatResources.getDrawable(getActivity(), R.drawable.state_thumb);
        Drawable lineDrawable2 = AppCompatResources.getDrawable(getActivity(), R.drawable.state_line);

        fastScrollerFolders = new FastScroller(
                recyclerViewFolders,
                stateThumbDrawable,
                lineDrawable,
                stateThumbDrawable2,
                lineDrawable2,
                8, 50, 0);

        fastScrollerImages = new FastScroller(
                recyclerViewImages,
                stateThumbDrawable,
                lineDrawable,
                stateThumbDrawable2,
                lineDrawable2,
                8, 50, 0);


        // recyclerView must be set here, because onLoadFinished attaches the adapter and preloader
        // to it.
        if (folder == null) {
            recyclerViewImages.setVisibility(View.GONE);
            recyclerView = recyclerViewFolders;
        } else {
            recyclerViewFolders.setVisibility(View.GONE);
            recyclerView = recyclerViewImages;
        }
        recyclerView.setVisibility(View.VISIBLE);

        final int numberOfColumns = 1;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), numberOfColumns);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerViewFolders.setLayoutManager(gridLayoutManager);
        recyclerViewFolders.setHasFixedSize(true);

        final int numberOfColumns2 = 1;
        GridLayoutManager gridLayoutManager2 = new GridLayoutManager(getActivity(), numberOfColumns2);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerViewImages.setLayoutManager(gridLayoutManager2);
        recyclerViewImages.setHasFixedSize(true);


        return v;

    }

    /**
     * Parses the path as a Uri and decodes it through DecodeUtils. Frames and overlays are bounded
     * by the screen width in both dimensions, while other types pass -1 for both bounds. Returns
     * null when parsing fails, and otherwise whatever DecodeUtils returns.
     */
    private Bitmap loadBitmap(String filePath) {

        Bitmap bitmap = null;
        Uri imageUri = null;

        try {
            imageUri = Uri.parse(filePath);
        } catch (Exception e) {
            imageUri = null;
        }

        if (imageUri != null) {
            if (type == MediaStoreData.Type.frames) {
                final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                bitmap = DecodeUtils.decode(getActivity(), imageUri, displayMetrics.widthPixels, displayMetrics.widthPixels);

            } else if (type == MediaStoreData.Type.overlays) {

                final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                bitmap = DecodeUtils.decode(getActivity(), imageUri, displayMetrics.widthPixels, displayMetrics.widthPixels);

            } else
                bitmap = DecodeUtils.decode(getActivity(), imageUri, -1, -1);
        }

        return bitmap;

    }

    /**
     * Reads "remove-background-<maskNumber>.webp" from the app's external files directory; mask
     * number 1 gives "remove-background-1.webp". The mask is scaled to the preview size without filtering.
     * Returns null when decoding fails.
     */
    private Bitmap loadMaskBitmap(int maskNumber, int newBitmapWidth, int newBitmapHeight) {

        Bitmap maskBitmap = null;
        File maskFile = new File(getActivity().getExternalFilesDir(null), "remove-background-" + maskNumber + ".webp");

        Uri mskUri = Uri.fromFile(maskFile);
        maskBitmap = DecodeUtils.decode(getActivity(), mskUri, -1, -1);

        if (maskBitmap != null)
            maskBitmap = Bitmap.createScaledBitmap(maskBitmap, newBitmapWidth, newBitmapHeight, false);

        return maskBitmap;

    }

    /**
     * Decomposes to NFD, removes the combining marks and then lowercases in the chosen locale, so
     * "Café" and "cafe" both become "cafe". Both the query and the dictionary keys go through it,
     * so accented and plain spellings match. locale must already be set by init.
     */
    private String normalizeString(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(locale);
    }

    /**
     * Reads the stored seek bar progress from the app's named preferences, or 96 when nothing is
     * stored.
     */
    public static int restoreImageShapeFactorProgress(FrameworkAppsActivityAds activity) {

        ConfigurationManager configurationManager = new ConfigurationManager(activity, activity.getAppNamePrefs());

        return configurationManager.getInt(SHAPE_FACTOR_PREFERENCE_KEY,
                96);

    }

    /**
     * Maps progress p to (p / 2 + 50) / 100. The default 96 gives 0.98, 0 gives 0.5 and 100 gives
     * 1.0.
     */
    public static float restoreShapeFactor(FrameworkAppsActivityAds activity) {

        return ((restoreImageShapeFactorProgress(activity) / 2f) + 50f) / 100f;

    }

    /**
     * Stores progress under the same key that the two restore methods read.
     */
    public static void saveImageShapeFactorProgress(FrameworkAppsActivityAds activity, int factor) {

        ConfigurationManager configurationManager = new ConfigurationManager(activity, activity.getAppNamePrefs());

        configurationManager.putInt(SHAPE_FACTOR_PREFERENCE_KEY, factor);

    }

    /**
     * Sets the plain type name as the title. It does nothing while toolbar is null, as in the call
     * from init, which runs before onCreateView finds the toolbar.
     */
    private void setTitleActionBar() {

        if (toolbar != null) {

            if (type == MediaStoreData.Type.frames)
                toolbar.setTitle(R.string.frames);
            else if (type == MediaStoreData.Type.overlays)
                toolbar.setTitle(R.string.overlays);
            else if (type == MediaStoreData.Type.backgrounds)
                toolbar.setTitle(R.string.backgrounds);
            else if (type == MediaStoreData.Type.ai)
                toolbar.setTitle(R.string.ai);
        }
    }

    /**
     * Builds the title from the folder name and an item count once data has loaded; the cast
     * assumes the loader created in onCreateLoader.
     */
    private void setTitleActionBar(Loader<List<MediaStoreData>> loader) {

        MediaStoreDataLoader mediaStoreDataLoader = (MediaStoreDataLoader) loader;

        if (toolbar != null) {

            // Inside a subfolder, the count is the list size minus two, so a list of 14 entries
            // shows 12.
            if (subfolder != null) {
                if (type == MediaStoreData.Type.frames)
                    toolbar.setTitle(mediaStoreDataLoader.getFolderName(subfolder) + " (" + (mediaStoreDataList.size() - 2) + " " + getString(R.string.frames) + ")");
                else if (type == MediaStoreData.Type.overlays)
                    toolbar.setTitle(mediaStoreDataLoader.getFolderName(subfolder) + " (" + (mediaStoreDataList.size() - 2) + " " + getString(R.string.overlays) + ")");

                if (type == MediaStoreData.Type.ai)
                    toolbar.setTitle(mediaStoreDataLoader.getFolderName(subfolder) + " (" + (mediaStoreDataList.size() - 2) + " " + getString(R.string.ai) + ")");
                else if (type == MediaStoreData.Type.backgrounds)
                    toolbar.setTitle(mediaStoreDataLoader.getFolderName(subfolder) + " (" + (mediaStoreDataList.size() - 2) + " " + getString(R.string.backgrounds) + ")");
            } else if (folder != null) {

                // In a folder, each entry pointing to a subfolder carries its own count as the
                // leading number of its subtitle, the text before the first space, so "12 x" adds
                // 12. These counts are summed. If no entry has a subfolder, the list size minus
                // two is used instead.
                int size = 0;

                for (int i = 0; i < mediaStoreDataList.size(); i++) {
                    if (mediaStoreDataList.get(i).subfolder != null) {
                        String subtitle = mediaStoreDataList.get(i).subtitle;

                        size += Integer.parseInt(subtitle.substring(0, subtitle.indexOf(" ")));
                    }
                }

                if (size == 0)
                    size = mediaStoreDataList.size() - 2;

                if (type == MediaStoreData.Type.frames)
                    toolbar.setTitle(mediaStoreDataLoader.getFolderName(folder) + " (" + size + " " + getString(R.string.frames) + ")");
                else if (type == MediaStoreData.Type.overlays)
                    toolbar.setTitle(mediaStoreDataLoader.getFolderName(folder) + " (" + size + " " + getString(R.string.overlays) + ")");
                else if (type == MediaStoreData.Type.ai)
                    toolbar.setTitle(mediaStoreDataLoader.getFolderName(folder) + " (" + size + " " + getString(R.string.ai) + ")");
                else if (type == MediaStoreData.Type.backgrounds)
                    toolbar.setTitle(mediaStoreDataLoader.getFolderName(folder) + " (" + size + " " + getString(R.string.backgrounds) + ")");

            }
        }
    }

    /**
     * Leaves search mode. It empties the box without triggering the watcher, hides the suggestions
     * and keyboard, shows the list that matches folder again and puts the original loaded list
     * back into the adapter.
     */
    void clearSearch() {

        ignoreTextChange = true;
        editTextSearch.setText("");
        ignoreTextChange = false;
        recyclerViewSearch.setVisibility(View.GONE);
        editTextSearch.setVisibility(View.INVISIBLE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(recyclerViewSearch.getWindowToken(), 0);
        editTextSearch.setVisibility(View.VISIBLE);

        if(folder == null) {
            recyclerViewFolders.setVisibility(View.VISIBLE);
            recyclerViewImages.setVisibility(View.GONE);
            recyclerView = recyclerViewFolders;
        }
        else {
            recyclerViewFolders.setVisibility(View.GONE);
            recyclerViewImages.setVisibility(View.VISIBLE);
            recyclerView = recyclerViewImages;
        }

        // Data is cleared before isSearchResult switches the adapter back to this view's folder
        // and subfolder; the original list is set afterwards.
        adapter.setData(null);

        adapter.isSearchResult(false, folder, subfolder);
        mediaStoreDataList = mediaStoreDataListOriginal;
        adapter.setData(mediaStoreDataList);

        showingResult = false;

        // Emptying the old suggestions makes the Enter handler fall through to clearSearch until
        // new suggestions arrive.
        if (searchAdapter != null && searchAdapter.items != null) searchAdapter.items.clear();

        updateMenu();

    }

    /**
     * Called from onCreateView once type and folder are set. It shows the opacity controls for an
     * overlay folder and the factor controls for the frames "shapes" folder, builds the lists and
     * starts the loader.
     */
    @Override
    public void init(View view, FrameLayout adContainer) {

        super.init(view, adContainer);

        Log.d("ImagePickerActivity", "onInitSuccessful");

        int id = 0;

        if (folder != null && type == MediaStoreData.Type.overlays) {
            LinearLayout container_opacity = view.findViewById(R.id.overlay_opacity);
            container_opacity.setVisibility(View.VISIBLE);
            seekBarOpacity = view.findViewById(R.id.level);
            opacityValue = view.findViewById(R.id.opacity_value);
        }

        if (folder != null && folder.equals("shapes") && type == MediaStoreData.Type.frames) {
            LinearLayout container_factor = view.findViewById(R.id.shapes_factor);
            container_factor.setVisibility(View.VISIBLE);
            seekBarFactor = view.findViewById(R.id.factor);
            factorValue = view.findViewById(R.id.factor_value);

            // The factor seek bar starts from the stored progress, so the last chosen factor is
            // kept across dialogs.
            seekBarFactor.setProgress(restoreImageShapeFactorProgress((FrameworkAppsActivityAds) getActivity()));

        }

        progressBar = view.findViewById(R.id.progressBar);

        FrameLayout fragment_container = view.findViewById(R.id.fragment_container);
        // createView must run before initLoader, since onLoadFinished puts the adapter on
        // recyclerView, which createView sets.
        fragment_container.addView(createView(getLayoutInflater(), fragment_container, null));

        if (type == MediaStoreData.Type.backgrounds)
            if (folder == null)
                id = R.id.loader_id_backgrounds_folders;
            else
                id = R.id.loader_id_backgrounds;

        else if (type == MediaStoreData.Type.overlays)
            if (folder == null)
                id = R.id.loader_id_overlays_folders;
            else
                id = R.id.loader_id_overlays;

        if (type == MediaStoreData.Type.ai)
            if (folder == null)
                id = R.id.loader_id_ai_folders;
            else
                id = R.id.loader_id_ai;
        else if (folder == null)
            id = R.id.loader_id_frames_folders;
        else
            id = R.id.loader_id_frames;

        setTitleActionBar();

        // The loader id is chosen from type and folder; onCreateLoader ignores the id and builds
        // the loader from the fields.
        LoaderManager.getInstance(this).initLoader(id, null, this);

        // On Android N and later the first configured locale is taken; before that, the single
        // legacy locale is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }

        // If that language differs from the one named by the lang resource, normalization falls
        // back to en-US.
        if(!locale.getLanguage().toString().equals(getString( com.brisavel.frameworkapps.R.string.lang ))) locale = new Locale("en", "US");

    }

    /**
     * Passes the preview switch state to the adapter; returns false while no data has loaded and
     * no adapter exists yet.
     */
    public boolean isPreview(boolean preview) {
        if(adapter != null) {
            adapter.isPreview(preview);
            return true;
        }
        return false;
    }

    /**
     * Keeps the loader in a field, because the search code later reads its dictionaries, vip
     * folders and gallery JSON.
     */
    @NonNull
    @Override
    public Loader<List<MediaStoreData>> onCreateLoader(int id, @Nullable Bundle args) {

        loader = new MediaStoreDataLoader(getActivity(), type, folder, subfolder);

        return loader;
    }

    /**
     * Reads all the arguments before init, because init and loadBitmap depend on folder and type.
     * Without a type argument the dialog dismisses itself and returns the bare layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.main_activity, container, false);

        // Glide's memory cache is cleared on entry and cleared again in onDestroyView.
        Glide.get(getActivity()).setMemoryCategory(MemoryCategory.NORMAL);
        Glide.get(getActivity()).clearMemory();

        folder = getArguments().getString("folder");
        subfolder = getArguments().getString("subfolder");

        isBorder = getArguments().getBoolean("isBorder", false);
        isShadow = getArguments().getBoolean("isShadow", false);

        maskRect = new RectF(
                getArguments().getFloat("maskRectLeft", 0f),
                getArguments().getFloat("maskRectTop", 0f),
                getArguments().getFloat("maskRectRight", 0f),
                getArguments().getFloat("maskRectBottom", 0f));

        adjustBorder = getArguments().getInt("adjustBorder", 0);
        adjustShadow = getArguments().getInt("adjustShadow", 0);

        bitmapOriginalWidth = getArguments().getInt("bitmapOriginalWidth", 0);
        bitmapOriginalHeight = getArguments().getInt("bitmapOriginalHeight", 0);

        previewFilePath = getArguments().getString("image");

        if (getArguments().getString("type") == null) {
            dismiss();
            return view;
        } else {
            type = MediaStoreData.Type.valueOf(getArguments().getString("type"));
            // The preview is decoded after type is parsed, because loadBitmap picks its bounds
            // from type. The mask is read only when the preview decodes, since it is sized from
            // the preview.
            if (previewFilePath != null) {
                previewBitmap = loadBitmap(previewFilePath);
                // The mask is scaled to the preview's size; a preview that does not decode has none.
                if (previewBitmap != null)
                    maskPreviewBitmap = loadMaskBitmap(1, previewBitmap.getWidth(), previewBitmap.getHeight());
            }

            previewBackgroundFilePath = getArguments().getString("background");
            if (previewBackgroundFilePath != null)
                previewBackgroundBitmap = loadBitmap(previewBackgroundFilePath);

            previewBackgroundWithoutImageFilePath = getArguments().getString("background_without_image");
            if (previewBackgroundWithoutImageFilePath != null)
                previewBackgroundWithoutImageBitmap = loadBitmap(previewBackgroundWithoutImageFilePath);

            foregroundFilePath = getArguments().getString("foreground");
            if (foregroundFilePath != null)
                previewForegroundBitmap = loadBitmap(foregroundFilePath);

            previewFrameFilePath = getArguments().getString("frame");
            if (previewFrameFilePath != null)
                previewFrameBitmap = loadBitmap(previewFrameFilePath);

            // width defaults to Update.RESOLUTION; it goes to the adapter and is forwarded to
            // child dialogs.
            width = getArguments().getInt("width", Update.RESOLUTION);

            init(view, view.findViewById(R.id.adView));
        }


        toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_action_bar);
        Menu menu = toolbar.getMenu();
        // Both menu items start hidden; updateMenu shows at most one of them after loading.
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(false);

        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
        toolbar.getNavigationIcon().setTint(Color.BLACK);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The back arrow first leaves search mode; only outside search mode does the
                // dialog cancel with an empty intent.
                if (showingResult) clearSearch();
                else {
                    setResult(Activity.RESULT_CANCELED, new Intent());
                    dismiss();
                }
            }
        });

        // Repeats the title set in init, which ran while toolbar was still null.
        setTitleActionBar();

        linearLayoutSearch = view.findViewById(R.id.linearLayoutSearch);
        editTextSearch = view.findViewById(R.id.editTextSearch);
        // The search box is visible only at the top level, where folder is null.
        editTextSearch.setVisibility( folder != null ? View.GONE : View.VISIBLE );
        recyclerViewSearch = view.findViewById(R.id.recyclerViewSearch);
        clearButtonSearch = view.findViewById(R.id.clearButtonSearch);

        recyclerViewSearch.setLayoutManager(new LinearLayoutManager(getContext()));

        clearButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearch();
            }
        });

        editTextSearch.setMaxLines(1);
        editTextSearch.setLines(1);
        editTextSearch.setSingleLine();

        editTextSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done, or an Enter key-down, triggers a search from the current suggestions.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null &&
                                (event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    if (searchAdapter != null && searchAdapter.items.size() > 0) {

                        // An empty box while suggestions are still present ends the search.
                        if (v.getText().toString().equals("")) {
                            clearSearch();
                            return true;
                        }


                        // An exact match after normalizing wins; otherwise the first suggestion is
                        // searched. Typing "cafe" with the suggestion "Café" searches "Café".
                        String text = normalizeString(v.getText().toString());

                        for (String item : searchAdapter.items) {

                            if (normalizeString(item).equals(text)) {
                                search(item);
                                return true;
                            }
                        }
                        search(searchAdapter.items.get(0));
                        return true;
                    }

                    // With no suggestions, Enter leaves search mode.
                    clearSearch();

                    // Returning true means you handled the event
                    return true;
                }
                // Return false if the event was not handled
                return false;
            }
        });


        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // This method is called before the text is changed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int countChanged) {

                if(ignoreTextChange) return;

                // Each change cancels the running suggestion task, interrupting its thread, before
                // the new text is handled.
                showingResult = false;

                // This method is called when the text is changed
                if (futureTask != null && !futureTask.isDone()) {
                    // Cancel the existing task
                    futureTask.cancel(true);
                }

                String query = normalizeString(s.toString());

                // An empty query hides the suggestions and leaves showingResult false. One or two
                // characters set showingResult but show no suggestions. Three or more characters
                // start a new task.
                if (query.length() == 0) {
                    recyclerViewSearch.setVisibility(View.GONE);
                    return;
                } else {
                    showingResult = true;
                    if( query.length() < 3 ) {
                        recyclerViewSearch.setVisibility(View.GONE);
                        return;
                    }
                }

                futureTask = executorService.submit(() -> {

                    List<String> searchResult = new ArrayList<>();
                    List<Integer> counts = new ArrayList<>();
                    // Matches against the translation keys when the loader has any, otherwise
                    // against the dictionary's own keys.
                    Set<String> keySet = loader.dictionaryTranslation.keySet();
                    if(keySet.size() == 0) keySet = loader.dictionary.keySet();

                    for (String key : keySet) {

                        // The interrupt checks let a cancelled task stop early without posting
                        // results.
                        if(Thread.currentThread().isInterrupted()) return;

                        if (normalizeString(key).contains(query)) {

                            searchResult.add(key);

                            // Each matching key gets a file count. Without translations, the count
                            // is the sum of the file-number array lengths over the key's folder
                            // entries.
                            int count = 0;
                            HashMap<String, JSONArray> files = new HashMap<>();

                            JSONArray translations = loader.dictionaryTranslation.get(key);
                            if(translations == null)
                            {
                                for (String keyFolderSubfolder : loader.dictionary.get(key).keySet()) {
                                    count += loader.dictionary.get(key).get(keyFolderSubfolder).length();
                                }
                            }
                            else {
                                // With translations, each translated word's folder map is merged
                                // by folder key. A folder's first array counts in full and is
                                // remembered; later arrays count only numbers missing from that
                                // first array, so {x:[1,2]} then {x:[2,3]} gives 2 + 1 = 3. A word
                                // that fails to resolve is skipped by the empty catch.
                                for (int x = 0; x < translations.length(); x++) {
                                    String translation = "";
                                    try {
                                        translation = translations.getString(x);
                                        HashMap<String, JSONArray> map = loader.dictionary.get(translation);

                                        String[] folderKeys = new String[map.size()];
                                        map.keySet().toArray(folderKeys);

                                        JSONArray[] fileNumberLists = new JSONArray[map.size()];
                                        map.values().toArray(fileNumberLists);

                                        for (int i = 0; i < map.size(); i++) {
                                            JSONArray fileNumbers = fileNumberLists[i];
                                            if (files.containsKey(folderKeys[i])) {
                                                // Count only the files not already counted for this folder
                                                for (int j = 0; j < fileNumbers.length(); j++) {
                                                    int toSearch = fileNumbers.getInt(j);
                                                    boolean alreadyCounted = false;
                                                    for (int t = 0; t < files.get(folderKeys[i]).length(); t++) {
                                                        if (files.get(folderKeys[i]).getInt(t) == toSearch) {
                                                            alreadyCounted = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!alreadyCounted) {
                                                        count += 1;
                                                    }
                                                }
                                            } else {
                                                files.put(folderKeys[i], map.get(folderKeys[i]));
                                                count += fileNumbers.length();
                                            }

                                            if(Thread.currentThread().isInterrupted()) return;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            counts.add(count);

                        }
                    }

                    // A detached fragment has no activity, so the result is dropped.
                    Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(() -> {
                        // Results are dropped if futureTask has been cancelled by the time this
                        // runs on the UI thread.
                        if(futureTask.isCancelled()) return;
                        if (searchResult.isEmpty()) {
                            recyclerViewSearch.setVisibility(View.GONE);
                        } else {
                            recyclerViewSearch.setVisibility(View.VISIBLE);
                        }

                        // A fresh adapter replaces the old one each time; tapping a suggestion
                        // calls search with its key.
                        searchAdapter = new SearchAdapter(searchResult, counts, item -> {
                            search(item);
                        });

                        recyclerViewSearch.setAdapter(searchAdapter);
                    });

                });
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This method is called after the text is changed
            }
        });

        // The dialog's key listener gives the hardware back key the same behaviour as the back
        // arrow, acting on key-up and consuming the event.
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (showingResult) {
                                clearSearch();
                            } else {
                                setResult(Activity.RESULT_CANCELED, new Intent());
                                dismiss();
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        return view;

    }

    /**
     * Recycles every decoded preview bitmap the adapter was given, nulls each field, and stops the
     * suggestion executor.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Glide.get(getActivity()).clearMemory();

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

        // shutdown lets a running task finish but accepts no new submissions.
        if (executorService != null) executorService.shutdown();

        super.onDestroy();
    }

    /**
     * Stops the adapter's timers and clears FLAG_NOT_TOUCHABLE from the host activity's window so
     * that window takes touches again.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if(adapter != null) adapter.cancelAllTimers();

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void onLoadFinished(Loader<List<MediaStoreData>> loader, List<MediaStoreData> data) {

        // Both fields reference the loaded list: mediaStoreDataList is what the adapter shows, and
        // the original is what clearSearch restores.
        mediaStoreDataList = data;
        mediaStoreDataListOriginal = data;

        RequestManager requestManager = Glide.with(this);

        // The adapter gets the preview bitmaps and the layout values from the arguments. It also
        // gets the seek bars and value labels, which stay null unless init showed their controls.
        adapter = new RecyclerAdapterOverlay(
                this,
                data,
                requestManager,
                previewBitmap,
                maskPreviewBitmap,
                previewBackgroundBitmap,
                previewForegroundBitmap,
                previewBackgroundWithoutImageBitmap,
                previewFrameBitmap,
                folder,
                subfolder,
                isBorder,
                isShadow,
                maskRect,
                adjustBorder,
                adjustShadow,
                bitmapOriginalWidth,
                bitmapOriginalHeight,
                width,
                previewFilePath,
                seekBarOpacity,
                recyclerView,
                seekBarFactor,
                opacityValue,
                factorValue);

        // The adapter also serves as the model and size provider for Glide's
        // RecyclerViewPreloader, which loads up to 3 items ahead of the scroll position.
        int preloadingAmount = 3;

        RecyclerViewPreloader preloader =
                new RecyclerViewPreloader<>(requestManager, adapter, adapter, preloadingAmount);

        recyclerView.addOnScrollListener(preloader);
        recyclerView.setAdapter(adapter);

        // Loading is stopped after this delivery.
        loader.stopLoading();

        setTitleActionBar(loader);

        progressBar.setVisibility(View.GONE);

        mediaStoreDataListSearchResult = new ArrayList<>();

        // The search bar is shown only for top-level frames and backgrounds.
        linearLayoutSearch.setVisibility(
                (folder == null && (type == MediaStoreData.Type.frames ||
                        type == MediaStoreData.Type.backgrounds))?
                        View.VISIBLE :
                        View.GONE);

        showingResult = false;

        updateMenu();
    }

    @Override
    public void onLoaderReset(Loader<List<MediaStoreData>> loader) {
    }

    /**
     * The help dialog appears on each start inside a folder for types other than overlays and ai,
     * unless the user has opted out.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (folder != null && ((type != MediaStoreData.Type.overlays) && (type != MediaStoreData.Type.ai)))
            showHelpDialog();

    }

    /**
     * Does nothing without a network. Otherwise it stacks a new picker with this dialog's
     * arguments and the tapped item's type, folder and subfolder, so folders can nest several
     * levels.
     */
    public void openFolder(MediaStoreData mediaStoreData) {

        if (Network.isNetworkAvailable(getActivity())) {


            Bundle bundle = new Bundle();
            bundle.putString("image", previewFilePath);
            bundle.putString("background", previewBackgroundFilePath);
            bundle.putString("foreground", foregroundFilePath);
            bundle.putString("background_without_image", previewBackgroundWithoutImageFilePath);
            bundle.putString("type", mediaStoreData.type.toString());
            bundle.putString("folder", mediaStoreData.folder);
            bundle.putString("subfolder", mediaStoreData.subfolder);
            bundle.putBoolean("isBorder", isBorder);
            bundle.putBoolean("isShadow", isShadow);
            bundle.putFloat("maskRectLeft", maskRect.left);
            bundle.putFloat("maskRectTop", maskRect.top);
            bundle.putFloat("maskRectRight", maskRect.right);
            bundle.putFloat("maskRectBottom", maskRect.bottom);
            bundle.putInt("adjustBorder", adjustBorder);
            bundle.putInt("adjustShadow", adjustShadow);
            bundle.putInt("bitmapOriginalWidth", bitmapOriginalWidth);
            bundle.putInt("bitmapOriginalHeight", bitmapOriginalHeight);
            bundle.putInt("width", width);

            ImagePickerDialogFragment imagePickerDialogFragment = new ImagePickerDialogFragment();
            imagePickerDialogFragment.setArguments(bundle);

            // When the child returns OK, its item and showSubscriptionDialog flag, plus
            // FILTER_RESULT for overlays, are copied into this dialog's result, and this dialog
            // closes too. A pick made deep in the stack therefore travels back level by level; a
            // cancel in the child leaves this dialog open.
            imagePickerDialogFragment.setOnResultListener(new OnResultListener() {
                @Override
                public void onResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        Intent intent = new Intent();
                        if (type == MediaStoreData.Type.overlays)
                            intent.putExtra("FILTER_RESULT", data.getBooleanExtra("FILTER_RESULT", false));
                        MediaStoreData mediaStoreData = data.getExtras().getParcelable(MediaStoreData.class.getName());
                        intent.putExtra(MediaStoreData.class.getName(), mediaStoreData);
                        intent.putExtra("showSubscriptionDialog", data.getExtras().getBoolean("showSubscriptionDialog", false));
                        setResult(Activity.RESULT_OK, intent);
                        dismiss();
                    }
                }
            });

            imagePickerDialogFragment.show(getActivity().getSupportFragmentManager(), "imagePicker");
        }

    }

    /**
     * Shows the images for one key. It maps the key to dictionary words, turns each word's folders
     * and file numbers into URLs, and replaces the adapter's data with the result until
     * clearSearch runs.
     */
    void search(String text) {

        List<String> words = new ArrayList<>();
        String urlFolder = galleryUrl();

        // Puts the chosen key in the box without triggering the watcher.
        ignoreTextChange = true;
        editTextSearch.setText(text);
        ignoreTextChange = false;
        recyclerViewSearch.setVisibility(View.GONE);
        editTextSearch.setVisibility(View.INVISIBLE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(recyclerViewSearch.getWindowToken(), 0);
        editTextSearch.setVisibility(View.VISIBLE);


        mediaStoreDataListSearchResult = new ArrayList<>();

        // With translations, the key's translation array supplies the words, and a key without one
        // yields none; without translations, the key itself is the only word.
        if( loader.dictionaryTranslation.size() > 0)
        {
            JSONArray jsonArray = null;
            for (String key : loader.dictionaryTranslation.keySet()) {
                if( key.equals(text) ) {
                    jsonArray = loader.dictionaryTranslation.get(key);
                    break;
                }
            }

            if( jsonArray != null) {
                for(int k = 0; k < jsonArray.length(); k++) {
                    try {
                        words.add(jsonArray.getString(k));
                    }
                    catch(Exception e) {
                    }
                }
            }
        }
        else {
            words.add(text);
        }


        long id = 0L;
        for(int x = 0; x < words.size(); x++) {

            String word = words.get(x);

            // Each word logs an analytics search event for frames or backgrounds.
            if (type == MediaStoreData.Type.frames)
                ((AdActivity) getActivity()).analytics.setFirebaseAnalytics(Analytics.EVENT_BACKGROUND_FRAME_SEARCH, new AbstractMap.SimpleEntry<>(Analytics.EVENT_PARAM_BACKGROUND_FRAME_NAME_SEARCH, word));
            else if (type == MediaStoreData.Type.backgrounds)
                ((AdActivity) getActivity()).analytics.setFirebaseAnalytics(Analytics.EVENT_BACKGROUND_IMAGE_SEARCH, new AbstractMap.SimpleEntry<>(Analytics.EVENT_PARAM_BACKGROUND_IMAGE_NAME_SEARCH, word));

            // A word that is not a key of dictionary adds nothing.
            HashMap<String, JSONArray> map = loader.dictionary.get(word);
            if (map == null) continue;

            String[] folderKeys = new String[map.size()];
            map.keySet().toArray(folderKeys);

            JSONArray[] fileNumberLists = new JSONArray[map.size()];
            map.values().toArray(fileNumberLists);

            for (int i = 0; i < map.size(); i++) {

                // Folder keys hold the folder and subfolder separated by one backslash, which the
                // regex escapes. "a\b" gives folder a and subfolder b, and a key with no backslash
                // gives an empty subfolder.
                String[] arrayPath = folderKeys[i].split("\\\\", 2);

                String folder = arrayPath[0];
                String subfolder;
                if (arrayPath.length > 1) subfolder = arrayPath[1];
                else subfolder = "";

                JSONArray fileNumbers = fileNumberLists[i];

                for (int j = 0; j < fileNumbers.length(); j++) {
                    try {
                        // File numbers are zero-padded to three digits, so 7 becomes 007.webp.
                        // That file name ends a URL built from the gallery base, the type, the
                        // folder and the subfolder.
                        String filename = String.format("%03d", Integer.parseInt(fileNumbers.getString(j))) + ".webp";
                        String url = urlFolder + "/" + type + "/" + folder + "/" + subfolder + "/" + filename;
                        String vip = null;
                        try {
                            // The vip value stored for folder/subfolder is passed into the item.
                            vip = loader.vipFolders.get(folder + "/" + subfolder);
                        } catch (Exception e) {
                        }

                        // The default bounds 0, 0, 512, 512 are used unless a frames entry
                        // supplies its own.
                        JSONArray jsonArraySize = new JSONArray(new int[]{0, 0, 512, 512});

                        // For frames, the bounds come from the gallery JSON. The code finds the
                        // folder's entry in the array under the type name, then reads either a
                        // subfolder object whose files list is indexed by file number, or the
                        // folder's own files list. File 7 reads index 6.
                        if( type == MediaStoreData.Type.frames) {
                            JSONObject jsonWhatsCropObj = null;

                            try {
                                JSONArray jsonArrayData = loader.galleryJsonObj.getJSONArray(type.toString());

                                for (int jfolder = 0; jfolder < jsonArrayData.length(); jfolder++) {
                                    JSONObject jsonFolderObj = jsonArrayData.getJSONObject(jfolder);
                                    if ( folder.equals(jsonFolderObj.getString("folder"))) {
                                        jsonWhatsCropObj = jsonFolderObj;
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                            }

                            if (jsonWhatsCropObj != null) {

                                JSONArray files = null;

                                try {
                                    files = jsonWhatsCropObj.getJSONArray("files");
                                } catch (Exception e) {
                                }

                                try {
                                    // Throws when the folder has no subfolders and its files hold the sizes directly
                                    files.getJSONObject(0);

                                    for (int s = 0; s < files.length(); s++) {
                                        JSONObject jsonObjectSub = null;
                                        try {
                                            jsonObjectSub = files.getJSONObject(s);
                                        } catch (Exception e) {
                                        }

                                        if (jsonObjectSub != null && jsonObjectSub.has("folder")) {
                                            JSONArray subfolderItems = jsonObjectSub.getJSONArray("files");

                                            if (subfolder.equals(jsonObjectSub.getString("folder"))) {
                                                jsonArraySize = subfolderItems.getJSONArray(Integer.parseInt(fileNumbers.getString(j)) - 1);
                                                break;
                                            }
                                        }

                                    }
                                } catch (JSONException e) {
                                    try {
                                        jsonArraySize = files.getJSONArray(Integer.parseInt(fileNumbers.getString(j)) - 1);
                                        // An empty bounds array falls back to the default.
                                        if( jsonArraySize.length() == 0) jsonArraySize = new JSONArray(new int[]{0, 0, 512, 512});
                                    } catch (JSONException ee) {
                                    }
                                }
                            }
                        }

                        // A URL already in the result is skipped, so words that share files add
                        // them once; id advances only for items that are added.
                        boolean found = false;
                        for(int k = 0; k < mediaStoreDataListSearchResult.size(); k++) {
                            if( mediaStoreDataListSearchResult.get(k).url.equals(url)) {
                                found = true;
                                break;
                            }
                        }

                        if( found ) continue;

                        MediaStoreData mediaStoreData = new MediaStoreData(id, folder, subfolder, false, false, filename, url, type, "", "", jsonArraySize.getInt(0), jsonArraySize.getInt(1), jsonArraySize.getInt(2), jsonArraySize.getInt(3), null, vip);
                        mediaStoreDataListSearchResult.add(mediaStoreData);
                        id++;

                    } catch (Exception e) {
                    }
                }

            }
        }

        // The no_more entry always closes the result list, even when no other item was found.
        mediaStoreDataListSearchResult.add( new MediaStoreData( 0L, null, null, false, false, "", "", MediaStoreData.Type.no_more, getContext().getText( R.string.no_more).toString(), "",  0, 0, 0, 0, null, null));

        // Results always show in the image list. Clearing the recycled pool and detaching and
        // reattaching the adapter around isSearchResult make the list build its rows again for the
        // new data.
        recyclerView = recyclerViewImages;
        recyclerView.getRecycledViewPool().clear();


        mediaStoreDataList = mediaStoreDataListSearchResult;
        adapter.setData(mediaStoreDataList);
        recyclerViewImages.setVisibility(View.VISIBLE);
        recyclerViewFolders.setVisibility(View.GONE);
        recyclerView.setAdapter(null);

        // isSearchResult gets fixed search folder and subfolder names instead of this dialog's
        // own.
        adapter.isSearchResult(true, "_SEARCH_FOLDER_", "_SEARCH_SUBFOLDER_");
        recyclerView.setAdapter(adapter);

        showingResult = true;

        updateMenu();

    }

    /**
     * Returns early when the dont-show-again preference is set. Otherwise it shows a full-screen,
     * non-cancelable help dialog whose close button saves that preference when the box is ticked.
     */
    public void showHelpDialog() {

        SharedPreferences prefs = getActivity().getSharedPreferences(((FrameworkAppsActivityAds) getActivity()).getAppNamePrefs(), Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain_help_preview", false)) return;

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.help_preview);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        Button button = dialog.findViewById(R.id.btn_close);
        CheckBox dont_show_more = dialog.findViewById(R.id.dont_show_more);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dont_show_more.isChecked()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dontshowagain_help_preview", true);
                    editor.apply();
                }
                dialog.dismiss();
            }
        });

        // The dialog is not shown while the activity is finishing.
        if(!getActivity().isFinishing())
        {
            dialog.show();
            button.setAllCaps(false);
        }
    }

    /**
     * items and counts are parallel lists: the row at a position shows "key (count)", for example
     * "cat (12)", and a tap passes the key to the listener. The enclosing class reads and clears
     * items directly.
     */
    public static class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {
        private List<String> items;
        private List<Integer> counts;
        private OnItemClickListener listener;

        public SearchAdapter(List<String> items, List<Integer> counts, OnItemClickListener listener) {
            this.items = items;
            this.counts = counts;
            this.listener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows use the platform's one-line list item, whose text view has the id text1.
            View v = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            String item = items.get(position);
            Integer count = counts.get(position);

            holder.textView.setText( item + " (" + count.toString() + ")");

            // Handle a tap on the item
            holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            public ViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(android.R.id.text1);
            }
        }

        public interface OnItemClickListener {
            void onItemClick(String item);
        }
    }

    /**
     * Decides the menu from the second-to-last entry. When the list has fewer than two entries, or
     * that entry's subtitle is non-empty, the preview switch stays hidden and backgrounds show the
     * custom background button. Otherwise the preview switch is shown.
     */
    void updateMenu() {

        Menu menu = toolbar.getMenu();

        if (mediaStoreDataList.size() < 2 || !mediaStoreDataList.get(mediaStoreDataList.size() - 2).subtitle.equals("")) {

            if (type == MediaStoreData.Type.backgrounds) {
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(true);

                AppCompatButton customBackground = menu.getItem(1).getActionView().findViewById(R.id.custom_background);

                customBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // Returns an empty item of type custom_background with RESULT_OK and
                        // closes the dialog.
                        MediaStoreData mediaStoreData = new MediaStoreData(
                                0L,
                                "",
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
                                0,
                                null,
                                null);
                        intent.putExtra(MediaStoreData.class.getName(), mediaStoreData);
                        setResult(Activity.RESULT_OK, intent);
                        dismiss();
                    }
                });
            } else {
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(false);
            }

            return;
        }

        menu.getItem(0).setVisible(true);
        menu.getItem(1).setVisible(false);

        SwitchCompat switchCompat = menu.getItem(0).getActionView().findViewById(R.id.switch_preview);

        // Each click passes the switch's checked state to the adapter through isPreview.
        switchCompat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPreview(switchCompat.isChecked());
            }
        });

    }

}
