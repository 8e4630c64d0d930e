/*
 * Shows a single image filter as an editing dialog, and on accept overwrites the image file with
 * the filtered result. onCreateView reads the image path, filter index, size and orientation,
 * first from saved state and then from arguments. It decodes a downscaled, rotated preview bitmap,
 * inflates the layout for that filter and calls init. init binds the matching controller to the
 * preview and the layout's sliders. The accept button shows a progress dialog and starts
 * FilterThreadProfessional, which filters the full file, saves it as JPEG, sets the result and
 * dismisses. inFilter and inBMP must be set before init runs, because init switches on inFilter
 * and hands inBMP to the controller.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.brisavel.frameworkappsads.FrameworkAppCompatDialogFragment;
import com.brisavel.frameworkappsutils.ProgressDialog;
import com.brisavel.instafilters.controller.ImageFilterController;
import com.brisavel.instafilters.controller.UIControllerBlur;
import com.brisavel.instafilters.controller.UIControllerColorBalance;
import com.brisavel.instafilters.controller.UIControllerEdgeDoG;
import com.brisavel.instafilters.controller.UIControllerExposure;
import com.brisavel.instafilters.controller.UIControllerFlip;
import com.brisavel.instafilters.controller.UIControllerGlow;
import com.brisavel.instafilters.controller.UIControllerHueSaturation;
import com.brisavel.instafilters.controller.UIControllerLevels;
import com.brisavel.instafilters.controller.UIControllerPixelate;
import com.brisavel.instafilters.controller.UIControllerPosterize;
import com.brisavel.instafilters.controller.UIControllerSepia;
import com.brisavel.instafilters.controller.UIControllerSharpen;
import com.brisavel.instafilters.controller.UIControllerThreshold;
import com.brisavel.instafilters.controller.UIControllerVignette;
import com.brisavel.rsfilterslib.ImageByteBuffer;

import java.io.IOException;

/**
 * Registered with the controller as its preview listener, so the controller reports through
 * OnPreview whether a filter run is in progress.
 */
public class FilterProfessionalDialogFragment extends FrameworkAppCompatDialogFragment implements ImageFilterController.OnPreviewListener {

	/**
	 * Log tag used by the worker thread when reading or saving the image fails.
	 */
	private static final String		TAG					= "FilterActivity";
	/**
	 * Absolute path of the image; the worker thread reads it back and writes the filtered JPEG to
	 * this same path.
	 */
	private      String             imagePath=null;
	private      int                orientation=0;
	/**
	 * Ordinal into ImageFilterController.FILTER; -1 means not yet known and makes onCreateView
	 * fall back to the arguments.
	 */
	private      int                filter=-1;
	/**
	 * Full image width and height, used only to choose the decode sample size; a negative width
	 * makes onCreateView cancel.
	 */
	private      int                imageWidth=-1;
	private      int                imageHeight=-1;
	/**
	 * Downscaled, rotated copy of the image that the controller filters for the on-screen preview.
	 */
	private Bitmap inBMP;
	private ImageFilterController.FILTER	inFilter;
	private ImageView previewImageView;
    /**
     * Last value the controller reported through OnPreview.
     */
    private boolean isInProcess=false;


    /**
     * Callback from the controller; stores and logs its processing flag.
     */
    @Override
    public void OnPreview(boolean isInProcess) {
        this.isInProcess = isInProcess;
        Log.i("FILTER",""+isInProcess);
    }

	/**
	 * Created each time accept is pressed and dismissed by the worker thread once saving ends.
	 */
	protected ProgressDialog mProgressDialog;
	View mainView;
	Toolbar toolbar;
	/**
	 * Result intent for the cancel paths; the worker thread builds its own intent for the accepted
	 * result.
	 */
	Intent resultData;

	private ImageFilterController uiFilter = null;

    /**
     * Builds the controller for inFilter from the widgets of the already inflated layout, then
     * wires the touch-to-compare, cancel and accept actions. Each layout must hold the ids looked
     * up in its case, or findViewById returns null.
     */
    @Override
    public void init(final View v, FrameLayout adLayout){
        super.init(v, adLayout);

        // Each case sets previewImageView from R.id.preview and hands the controller inBMP
        // together with that filter's seek bars, value labels or check boxes.
        switch (inFilter) {
            case COLOR_BALANCE:

                previewImageView = v.findViewById(R.id.preview);
                final SeekBar redBar_color_balance = v.findViewById(R.id.red);
                final SeekBar greenBar_color_balance = v.findViewById(R.id.green);
                final SeekBar blueBar_color_balance = v.findViewById(R.id.blue);
                final TextView redValue_color_balance = v.findViewById(R.id.red_value);
                final TextView greenValue_color_balance = v.findViewById(R.id.green_value);
                final TextView blueValue_color_balance = v.findViewById(R.id.blue_value);
                uiFilter = new UIControllerColorBalance(previewImageView, inBMP, redBar_color_balance, greenBar_color_balance, blueBar_color_balance, redValue_color_balance, greenValue_color_balance, blueValue_color_balance);
                break;
            case EDGE_DOG:
                previewImageView = v.findViewById(R.id.preview);
                final SeekBar radius1Bar_edge_dog = v.findViewById(R.id.radius1);
                final SeekBar radius2Bar_edge_dog = v.findViewById(R.id.radius2);
                final TextView radius1Value_edge_dog = v.findViewById(R.id.radius1_value);
                final TextView radius2Value_edge_dog = v.findViewById(R.id.radius2_value);
                final CheckBox invert_edge_dog = v.findViewById(R.id.invert);
                final CheckBox normalize_edge_dog = v.findViewById(R.id.normalize);
                uiFilter = new UIControllerEdgeDoG(previewImageView, inBMP, radius1Bar_edge_dog, radius2Bar_edge_dog, invert_edge_dog, normalize_edge_dog, radius1Value_edge_dog, radius2Value_edge_dog);
                break;
            case EXPOSURE:

                previewImageView = v.findViewById(R.id.preview);
                SeekBar levelBar_exposure = v.findViewById(R.id.level);
                final TextView levelValue_exposure = v.findViewById(R.id.exposure_level_value);
                uiFilter = new UIControllerExposure(previewImageView, inBMP, levelBar_exposure, levelValue_exposure);
                break;
            case FLIP:
                previewImageView = v.findViewById(R.id.preview);
                CheckBox horizontalFlip = v.findViewById(R.id.horizontal);
                CheckBox verticalFlip = v.findViewById(R.id.vertical);
                uiFilter = new UIControllerFlip(previewImageView, inBMP, horizontalFlip, verticalFlip);
                break;
            case GLOW:
                previewImageView = v.findViewById(R.id.preview);
                final SeekBar radiusBar_glow = v.findViewById(R.id.radius);
                final SeekBar levelBar_glow = v.findViewById(R.id.level);
                final TextView radiusValue_glow = v.findViewById(R.id.radius_value);
                final TextView levelValue_glow = v.findViewById(R.id.level_value);
                uiFilter = new UIControllerGlow(previewImageView, inBMP, radiusBar_glow, levelBar_glow, radiusValue_glow, levelValue_glow);
                break;
            case HUE_SATURATION:
                previewImageView = v.findViewById(R.id.preview);
                final SeekBar hueBar_hue_sat = v.findViewById(R.id.hue);
                final SeekBar saturationBar_hue_sat = v.findViewById(R.id.saturation);
                final SeekBar brightnessBar_hue_sat = v.findViewById(R.id.brightness);
                final SeekBar contrastBar_hue_sat = v.findViewById(R.id.contrast);
                final TextView hueValue_hue_sat = v.findViewById(R.id.hue_value);
                final TextView saturationValue_hue_sat = v.findViewById(R.id.saturation_value);
                final TextView brightnessValue_hue_sat = v.findViewById(R.id.brightness_value);
                final TextView contrastValue_hue_sat = v.findViewById(R.id.contrast_value);
                uiFilter = new UIControllerHueSaturation(previewImageView, inBMP, hueBar_hue_sat, saturationBar_hue_sat, brightnessBar_hue_sat, contrastBar_hue_sat, hueValue_hue_sat, saturationValue_hue_sat, brightnessValue_hue_sat, contrastValue_hue_sat);
                break;
            case LEVELS:
                previewImageView = v.findViewById(R.id.preview);
                final SeekBar inBlackBar_levels = v.findViewById(R.id.inblack);
                final SeekBar outBlackBar_levels = v.findViewById(R.id.outblack);
                final SeekBar inWhiteBar_levels = v.findViewById(R.id.inwhite);
                final SeekBar outWhiteBar_levels = v.findViewById(R.id.outwhite);
                final SeekBar saturationBar_levels = v.findViewById(R.id.saturation);
                TextView inBlackValue_levels = v.findViewById(R.id.inblack_value);
                TextView outBlackValue_levels = v.findViewById(R.id.outblack_value);
                TextView inWhiteValue_levels = v.findViewById(R.id.inwhite_value);
                TextView outWhiteValue_levels = v.findViewById(R.id.outwhite_value);
                TextView saturationValue_levels = v.findViewById(R.id.saturation_value);
                uiFilter = new UIControllerLevels(previewImageView, inBMP, inBlackBar_levels, outBlackBar_levels, inWhiteBar_levels, outWhiteBar_levels, saturationBar_levels, inBlackValue_levels, outBlackValue_levels, inWhiteValue_levels, outWhiteValue_levels, saturationValue_levels);
                break;
            case PIXELATE:
                previewImageView = v.findViewById(R.id.preview);
                final SeekBar levelBar_pixelate = v.findViewById(R.id.level);
                final TextView levelValue_pixelate = v.findViewById(R.id.level_value);
                uiFilter = new UIControllerPixelate(previewImageView, inBMP, levelBar_pixelate, levelValue_pixelate);
                break;
            case SEPIA:
                previewImageView = v.findViewById(R.id.preview);

                final SeekBar depthBar_sepia = v.findViewById(R.id.depth);
                final SeekBar levelBar_sepia = v.findViewById(R.id.level);
                final TextView depthValue_sepia = v.findViewById(R.id.depth_value);
                final TextView levelValue_sepia = v.findViewById(R.id.level_value);
                uiFilter = new UIControllerSepia(previewImageView, inBMP, depthBar_sepia, levelBar_sepia, depthValue_sepia, levelValue_sepia);
                break;
            case SHARPEN:
                previewImageView = v.findViewById(R.id.preview);
                final SeekBar levelBar_sharpen = v.findViewById(R.id.level);
                final TextView levelValue_sharpen = v.findViewById(R.id.level_value);
                uiFilter = new UIControllerSharpen(previewImageView, inBMP, levelBar_sharpen, levelValue_sharpen);
                break;
            case BLUR:
                previewImageView = v.findViewById(R.id.preview);
                final SeekBar levelBar_blur = v.findViewById(R.id.level);
                final TextView levelValue_blur = v.findViewById(R.id.level_value);
                uiFilter = new UIControllerBlur(previewImageView, inBMP, levelBar_blur, levelValue_blur);
                break;
            case THRESHOLD:
                previewImageView = v.findViewById(R.id.preview);
                final SeekBar levelBar_threshold = v.findViewById(R.id.level);
                final TextView levelValue_threshold = v.findViewById(R.id.level_value);
                uiFilter = new UIControllerThreshold(previewImageView, inBMP, levelBar_threshold, levelValue_threshold);
                break;
            case VIGNETTE:
                previewImageView = v.findViewById(R.id.preview);
                final SeekBar scaleBar_vignette = v.findViewById(R.id.scale);
                final SeekBar shadeBar_vignette = v.findViewById(R.id.shade);
                final SeekBar slopeBar_vignette = v.findViewById(R.id.slope);
                final TextView scaleValue_vignette = v.findViewById(R.id.scale_value);
                final TextView shadeValue_vignette = v.findViewById(R.id.shade_value);
                final TextView slopeValue_vignette = v.findViewById(R.id.slope_value);
                uiFilter = new UIControllerVignette(previewImageView, inBMP, scaleBar_vignette, shadeBar_vignette, slopeBar_vignette, scaleValue_vignette, shadeValue_vignette, slopeValue_vignette);
                break;
            case POSTERIZE:
                previewImageView = v.findViewById(R.id.preview);
                final SeekBar levelBar_posterize = v.findViewById(R.id.level);
                final TextView levelValue_posterize = v.findViewById(R.id.level_value);
                uiFilter = new UIControllerPosterize(previewImageView, inBMP, levelBar_posterize, levelValue_posterize);
                break;
        }

		// Label shown only while the preview is pressed, marking the unfiltered view.
		final TextView original = v.findViewById(R.id.original);
		previewImageView.setClickable(true);
		// While a finger is down the controller runs with isPreview false and the label is
		// visible; on release or cancel it runs again with isPreview true and the label hides.
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		previewImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					uiFilter.isPreview = false;
					uiFilter.runFilter();
					original.setVisibility(View.VISIBLE);
				}
				if(event.getAction() == MotionEvent.ACTION_UP ||
						event.getAction() == MotionEvent.ACTION_CANCEL) {
					uiFilter.isPreview = true;
					uiFilter.runFilter();
					original.setVisibility(View.GONE);
				}
				return false;
			}
		});

		// Cancel dismisses without setting any result in this class.
		Button cancel = v.findViewById(R.id.filter_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		Button accept = v.findViewById(R.id.filter_accept);
		accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The dialog cannot be cancelled by the user; only the worker thread closes it.
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getResources().getString(R.string.applying_filter));
                mProgressDialog.setCancelable(false);
                mProgressDialog.dismiss();
                // The thread starts from the show callback, so the progress dialog is already
                // visible when the work begins.
                mProgressDialog.show(new DialogInterface.OnShowListener() {
					@Override
					public void onShow( DialogInterface dialog ) {
						// Passes the fragment explicitly, because the static nested class holds no
						// implicit outer reference.
						FilterThreadProfessional thread = new FilterThreadProfessional(FilterProfessionalDialogFragment.this);
						thread.setDaemon(true);
						thread.start();
					}
				});

			}
		});

        // When no controller exists, reports a cancelled result with FILTER_RESULT false and
        // dismisses.
        if(null == uiFilter){
            resultData.putExtra("FILTER_RESULT", false);
            setResult(Activity.RESULT_CANCELED, resultData);
            dismiss();
        }

        // From here on the controller reports its processing state through OnPreview.
        uiFilter.setOnPreviewListener(this);

	}


	/**
	 * Worker that applies the chosen filter to the full-resolution file away from the UI thread;
	 * the reference is cleared when run ends.
	 */
	private static class FilterThreadProfessional extends Thread {

		/**
		 * The fragment being served; its imagePath, uiFilter and mProgressDialog are read from
		 * this thread.
		 */
		private FilterProfessionalDialogFragment act;

		FilterThreadProfessional(FilterProfessionalDialogFragment act) {
			this.act = act;
		}

		@Override
		public void run() {
			// Reads the file at imagePath into a buffer, applies the controller's current settings
			// and saves at JPEG quality 100 over the same path. saved becomes true only when all
			// three steps finish without an IOException.
			ImageByteBuffer buffer = null;
			boolean saved = false;
			try {
				buffer = new ImageByteBuffer(act.imagePath);
				act.uiFilter.applyFilter(buffer);
				buffer.saveJpg(act.imagePath, 100);
				saved = true;
			} catch (IOException e) {
				// The failure is only logged; saved stays false and the dialog still closes with
				// that flag.
				Log.e(TAG, e.toString());
			}
			// Frees the buffer's memory, whether or not the file was saved.
			if (buffer != null)
				buffer.free();

			// A fragment detached meanwhile (the device turned) has no activity or dialog left.
			if (act.getActivity() == null) {
				act = null;
				return;
			}

			// Closes the progress dialog opened by the accept button.
			act.mProgressDialog.dismiss();

			Intent data = new Intent();
			// The caller learns from FILTER_RESULT whether the file was actually rewritten.
			data.putExtra("FILTER_RESULT", saved);
			// For the flip filter, also returns which directions were selected, as two boolean
			// extras.
			if (act.uiFilter instanceof UIControllerFlip) {
				UIControllerFlip uiFlip = (UIControllerFlip) act.uiFilter;
				data.putExtra("FLIP_HORIZONTAL", uiFlip.flipHorizontal());
				data.putExtra("FLIP_VERTICAL", uiFlip.flipVertical());
			}

			// The result is RESULT_OK even when saving failed, so callers have to check
			// FILTER_RESULT rather than the result code.
			act.setResult(Activity.RESULT_OK, data);
			act.dismiss();
			act = null;
		}
	}

    /**
     * Restores the parameters, decodes the preview bitmap and inflates the filter's layout. It
     * returns null after setting a cancelled result if the parameters are missing or the decode
     * fails.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Saved state comes first, so a recreated dialog keeps the values it had before.
		if (savedInstanceState != null) {
			imagePath = savedInstanceState.getString("IMAGE_PATH");
			filter = savedInstanceState.getInt("FILTER", -1);
			imageWidth = savedInstanceState.getInt("IMAGE_WIDTH",-1);
			imageHeight = savedInstanceState.getInt("IMAGE_HEIGHT",-1);
			orientation = savedInstanceState.getInt("ORIENTATION",0);
		}

		Bundle arguments = getArguments();
			// Arguments are used when saved state is absent or lacks the path or filter; the
			// filter defaults to 0 there instead of -1.
			if (null == imagePath || filter < 0) {
				filter = arguments.getInt("FILTER", 0);
				imagePath = arguments.getString("IMAGE_PATH");
				imageWidth = arguments.getInt("IMAGE_WIDTH", -1);
				imageHeight = arguments.getInt("IMAGE_HEIGHT", -1);
				orientation = arguments.getInt("ORIENTATION",0);
			}

		resultData = new Intent();

		// Missing path, negative filter or negative width cancels the dialog; the height is not
		// checked here.
		if (null == imagePath ||  filter < 0 || imageWidth<0)  {
			resultData.putExtra("FILTER_RESULT", false);
			setResult(Activity.RESULT_CANCELED, resultData);
			dismiss();
			return null;
		}

        // Pick a power-of-two sample size so the decoded image fits the display
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int minSize = Math.min(size.x, size.y);
        int w = imageWidth;
        int h = imageHeight;
        int sampleSize = 1;
        // Halves both sizes until half of each is below the shorter screen side, doubling the
        // sample size each time. Example: a 4000x3000 image on a 1080x1920 screen gives minSize
        // 1080. The first test sees 2000 and 1500, so the sample becomes 2 and the sizes
        // 2000x1500. The next test sees 1000 and 750, both below 1080, so it stops at 2. An
        // 800x600 image stays at 1.
        while (!(w / 2 < minSize && h / 2 < minSize)) {
            sampleSize *= 2;
            w = w / 2;
            h = h / 2;
        }
        BitmapFactory.Options inOpts = new BitmapFactory.Options();
        // ARGB_8888 gives four bytes per pixel for the bitmap the filters work on.
        inOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        inOpts.inSampleSize = sampleSize;
        inBMP = BitmapFactory.decodeFile(imagePath, inOpts);

        // Rotates by the orientation in degrees; a 90 or 270 value swaps the preview's width and
        // height. The last argument enables bilinear filtering while rotating.
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        if (inBMP != null)
            inBMP = Bitmap.createBitmap(inBMP, 0, 0, inBMP.getWidth(), inBMP.getHeight(), matrix, true);

		
		// A file BitmapFactory cannot decode leaves inBMP null and cancels the dialog.
		if (null ==  inBMP) {
			resultData.putExtra("FILTER_RESULT", false);
			setResult(Activity.RESULT_CANCELED, resultData);
			dismiss();
			return null;
		}
		
		// The stored index must be a valid ordinal of FILTER, or values() throws
		// ArrayIndexOutOfBoundsException.
		inFilter = ImageFilterController.FILTER.values()[filter];
		int filterResourceID=0;
		// Each filter has its own layout carrying the preview, toolbar, buttons and that filter's
		// controls.
		switch(inFilter){
			case COLOR_BALANCE:
                filterResourceID = R.layout.filter_color_balance;
                break;
            case HUE_SATURATION:
                filterResourceID = R.layout.filter_hue_sat;
                break;
            case THRESHOLD:
                filterResourceID = R.layout.filter_threshold;
                break;
            case FLIP:
                filterResourceID = R.layout.filter_flip;
                break;
            case GLOW:
                filterResourceID = R.layout.filter_glow;
                break;
            case VIGNETTE:
                filterResourceID = R.layout.filter_vignette;
                break;
            case LEVELS:
                filterResourceID = R.layout.filter_levels;
                break;
            case EXPOSURE:
                filterResourceID = R.layout.filter_exposure;
                break;
            case PIXELATE:
                filterResourceID = R.layout.filter_pixelate;
                break;
            case SEPIA:
                filterResourceID = R.layout.filter_sepia;
                break;
            case SHARPEN:
                filterResourceID = R.layout.filter_sharpen;
                break;
            case EDGE_DOG:
                filterResourceID = R.layout.filter_edge_dog;
                break;
            case BLUR:
                filterResourceID = R.layout.filter_blur;
                break;
            case POSTERIZE:
                filterResourceID = R.layout.filter_posterize;
                break;
        }

		// Inflate the layout for this fragment
		View view = inflater.inflate(filterResourceID, container, false);
		mainView = view;

		// The back arrow comes from the Glide gallery sample resources, is tinted black and
		// dismisses like cancel.
		toolbar = view.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(com.bumptech.glide.samples.gallery.R.drawable.baseline_arrow_back_24);
		toolbar.getNavigationIcon().setTint(Color.BLACK);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});


		// Sets the toolbar title to the name of the selected filter.
		switch (inFilter) {
			case COLOR_BALANCE:
                toolbar.setTitle(R.string.color_balance);
				break;
            case HUE_SATURATION:
                toolbar.setTitle(R.string.hue_saturation);
				break;
            case THRESHOLD:
                toolbar.setTitle(R.string.threshold);
                break;
            case FLIP:
                toolbar.setTitle(R.string.flip);
                break;
            case GLOW:
                toolbar.setTitle(R.string.glow);
                break;
            case VIGNETTE:
                toolbar.setTitle(R.string.vignette);
                break;
            case LEVELS:
                toolbar.setTitle(R.string.levels);
                break;
            case EXPOSURE:
                toolbar.setTitle(R.string.exposure);
                break;
            case PIXELATE:
                toolbar.setTitle(R.string.pixelate);
                break;
            case SEPIA:
                toolbar.setTitle(R.string.sepia);
                break;
            case SHARPEN:
                toolbar.setTitle(R.string.sharpen);
                break;
            case EDGE_DOG:
                toolbar.setTitle(R.string.edge_dog);
                break;
            case BLUR:
                toolbar.setTitle(R.string.blur);
                break;
            case POSTERIZE:
                toolbar.setTitle(R.string.posterize);
                break;
		}

		// Runs only after the layout exists and inFilter and inBMP are set, since init reads all
		// three.
		init(view, view.findViewById(R.id.adView));

		return view;
	}
	
    /**
     * Recycles the bitmap currently shown in the preview and clears the view before the controller
     * releases its own resources. The cast assumes the preview's drawable is a BitmapDrawable.
     */
    @Override
    public void onDestroy() {
    	ImageView iv = mainView != null ? mainView.findViewById(R.id.preview) : null;

		if(iv!=null) {
			if (iv.getDrawable() != null) {
				Bitmap bmp = ((BitmapDrawable) iv.getDrawable()).getBitmap();
				if (null != bmp)
					if (!bmp.isRecycled())
						bmp.recycle();
			}
		// Removes the recycled bitmap from the view so it is not drawn again.
		iv.setImageDrawable(null);
		}

		// uiFilter is null when onCreateView returned early, so destroy runs only for a built
		// controller.
		if(uiFilter!=null)
    		uiFilter.destroy();

        super.onDestroy();
    }


	/**
	 * Stores the five parameters under the keys that onCreateView reads back, so recreation can
	 * rebuild the same filter on the same file.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	
		outState.putString("IMAGE_PATH", imagePath);
		outState.putInt("ORIENTATION", orientation);
		outState.putInt("FILTER", filter);
		outState.putInt("IMAGE_WIDTH", imageWidth);
		outState.putInt("IMAGE_HEIGHT", imageHeight);
		super.onSaveInstanceState(outState);
	}


}
