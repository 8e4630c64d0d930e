/*
 * Shows an editing screen for one image filter. It decodes a downsampled, rotated copy of the
 * image at the given path and picks a layout and title from the filter ordinal. Once the base
 * activity reports init success, it binds that layout's sliders and checkboxes to a filter
 * controller that renders the preview. While the preview is pressed, the controller is rerun with
 * isPreview false and an "original" label is shown. Accepting starts a background thread that
 * applies the controller's current settings to a buffer read from the same file, writes the result
 * back as JPEG and finishes with FILTER_RESULT. The controller reports preview work through
 * OnPreview, which shows a loader menu item and blocks menu actions until the work ends.
 */
package com.brisavel.instafilters;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.brisavel.frameworkapps.OnInitListener;
import com.brisavel.frameworkappsads.FrameworkAppsActivityAds;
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

public class FilterProfessionalActivity extends FrameworkAppsActivityAds implements ImageFilterController.OnPreviewListener, OnInitListener {

    private static final String TAG = "FilterActivity";
    /**
     * Created anew on each accept tap and dismissed by FilterThreadProfessional once the file has
     * been written or the write has failed.
     */
    protected ProgressDialog mProgressDialog = null;

    /**
     * Downsampled and rotated copy of the image, handed to the controller as the preview source;
     * the saved result is built from the file again, not from this bitmap.
     */
    private Bitmap inBMP;
    /**
     * Looked up by ordinal from filter, so the position of each FILTER constant is the contract
     * with the caller's FILTER extra.
     */
    private ImageFilterController.FILTER inFilter;

    private ImageView previewImageView;
    private ImageFilterController uiFilter = null;

    private String imagePath = null;
    private int orientation = 0;
    /**
     * Ordinal of ImageFilterController.FILTER; -1 means not yet known, which makes onCreate fall
     * back to the launching intent.
     */
    private int filter = -1;
    /**
     * Both dimensions are the pixel size of the file on disk, used only to choose the decode
     * sample size; -1 means not supplied.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    
    /**
     * Set by OnPreview while the controller is rendering; it drives the loader menu item and makes
     * onOptionsItemSelected ignore taps.
     */
    private boolean isInProcess = false;
    
    /**
     * Result used only for the cancel paths in onCreate and onInitSuccessful. The filter thread
     * builds its own intent, with FILTER_RESULT true only once the file was written.
     */
    Intent resultData;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        // Saved state wins over the intent, so a recreated activity reopens the same image and
        // filter even if the intent has changed.
        if(savedInstanceState!=null) {
        	imagePath = savedInstanceState.getString("IMAGE_PATH");
        	filter = savedInstanceState.getInt("FILTER", -1);
        	imageWidth = savedInstanceState.getInt("IMAGE_WIDTH", -1);
        	imageHeight = savedInstanceState.getInt("IMAGE_HEIGHT", -1);
        	orientation = savedInstanceState.getInt("ORIENTATION", 0);
        }

        // An intent without a FILTER extra yields ordinal 0, so only a missing path or a saved
        // negative filter leads to the cancel below.
        if(imagePath==null || filter<0) {

            Intent i=getIntent();
            filter = i.getIntExtra("FILTER", 0);
            imagePath = i.getStringExtra("IMAGE_PATH");
            imageWidth = i.getIntExtra("IMAGE_WIDTH", -1);
        	imageHeight = i.getIntExtra("IMAGE_HEIGHT", -1);
            orientation = i.getIntExtra("ORIENTATION", 0);
        }
        
        resultData = new Intent();
        
        // Only the width is checked here; a missing height stays -1, and -1 / 2 is 0 in Java, so
        // the sampling loop is then driven by the width alone.
        if(imagePath==null || filter<0 || imageWidth<0) {
        	resultData.putExtra("FILTER_RESULT", false);
        	setResult(RESULT_CANCELED, resultData);
        	finish();
        	return;
        }
        
		Display display = getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);

		// Worked example: a 4000x3000 file on a 1080x1920 screen gives min 1080 and starts at
		// 2000x1500; one pass gives 1000x750 and scale 2, which ends the loop, so the bitmap
		// decodes at about 2000x1500.
		int min = Math.min(displaySize.x, displaySize.y);
		int scale = 1;
		int swidth = imageWidth / 2;
		int sheight = imageHeight / 2;

		// sample size: one power of two below the first halving that fits the smaller screen side
		while (swidth >= min || sheight >= min) {
			swidth /= 2;
			sheight /= 2;
			scale *= 2;
		}

        BitmapFactory.Options options=new BitmapFactory.Options();

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // BitmapFactory uses power-of-two sample sizes, and the loop only doubles scale, so the
        // value is used as computed.
        options.inSampleSize = scale;
		inBMP = BitmapFactory.decodeFile(imagePath, options);

		Matrix matrix = new Matrix();
		// Orientation is taken as degrees; createBitmap with this matrix produces an upright copy,
		// and width and height swap for 90 or 270.
		matrix.postRotate(orientation);

		// decodeFile returns null on an unreadable or missing file, so rotation is skipped and the
		// null check below cancels the screen.
		if(inBMP!=null)
			inBMP = Bitmap.createBitmap(inBMP, 0, 0, inBMP.getWidth(),
					inBMP.getHeight(), matrix, true);
		
		if(inBMP==null) {
			resultData.putExtra("FILTER_RESULT", false);
        	setResult(RESULT_CANCELED, resultData);
        	finish();
        	return;
		}

        // The filter value must be a valid ordinal; any value at or past the number of constants
        // makes values()[filter] throw here.
        inFilter = ImageFilterController.FILTER.values()[filter];
    	
        // Stays 0 for a filter with no case below, so init then gets no layout resource.
        int res = 0;

        ActionBar bar = getSupportActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

        // Each case only sets the action bar title and the layout; views are looked up later in
        // onInitSuccessful, after init has set the content.
        switch (inFilter) {
            default:
            	break;

            case BLUR:
            	bar.setTitle(R.string.blur);
                res=R.layout.filter_blur;
                break;

            case COLOR_BALANCE:
            	bar.setTitle(R.string.color_balance);
                res=R.layout.filter_color_balance;
                break;

            case EDGE_DOG:
            	bar.setTitle(R.string.edge_dog);
                res=R.layout.filter_edge_dog;
                break;

            case EXPOSURE:
            	bar.setTitle(R.string.exposure);
                res=R.layout.filter_exposure;
                break;

            case GLOW:
            	bar.setTitle(R.string.glow);
                res=R.layout.filter_glow;
                break;

            case FLIP:
            	bar.setTitle(R.string.flip);
                res=R.layout.filter_flip;
                break;

            case PIXELATE:
            	bar.setTitle(R.string.pixelate);
                res=R.layout.filter_pixelate;
                break;

            case POSTERIZE:
            	bar.setTitle(R.string.posterize);
                res=R.layout.filter_posterize;
                break;

            case SEPIA:
            	bar.setTitle(R.string.sepia);
                res=R.layout.filter_sepia;
                break;

            case SHARPEN:
            	bar.setTitle(R.string.sharpen);
                res=R.layout.filter_sharpen;
                break;

            case THRESHOLD:
            	bar.setTitle(R.string.threshold);
                res=R.layout.filter_threshold;
                break;

            case VIGNETTE:
            	bar.setTitle(R.string.vignette);
                res= R.layout.filter_vignette;
                break;

            case LEVELS:
            	bar.setTitle(R.string.levels);
                res=R.layout.filter_levels;
                break;

            case HUE_SATURATION:
            	bar.setTitle(R.string.hue_saturation);
                res=R.layout.filter_hue_sat;
                break;
        }

        // onInitSuccessful is called through this listener once init has finished; controllers are
        // built there because they need the inflated views.
        setInitListener(this);

		init(null, false, savedInstanceState, res,
				R.id.adView,
				"ca-app-pub-0000000000000000~0000000000",
				null,
				getIntent().getStringExtra("app_name_prefs"),
				getApplicationInfo().loadLabel(getPackageManager()).toString(),
				0,
				1,
				false,
				-1,
				"",
				false);
    }

	@Override
	public void onInitSuccessful() {
		
		// The ad view is hidden for premium users and shown otherwise.
		findViewById(R.id.adView).setVisibility(frameworkAppsPurchase.isPremium() ? View.GONE : View.VISIBLE);
		
        // Each case pairs its layout's controls with one controller type; the view ids must match
        // the layout that onCreate chose for the same filter.
        switch (inFilter) {
		default:
			break;

		case SHARPEN:
            previewImageView =findViewById(R.id.preview);
            SeekBar sharpenSlider = findViewById(R.id.level);

            TextView sharpTextView = findViewById(R.id.level_value);
            UIControllerSharpen sharpFilter= new UIControllerSharpen(previewImageView, inBMP, sharpenSlider, sharpTextView);

            uiFilter =sharpFilter;

            break;

        case BLUR:
            previewImageView =findViewById(R.id.preview);
            SeekBar blurSlider =findViewById(R.id.level);
            TextView blurTextView =findViewById(R.id.level_value);
            UIControllerBlur blurFilter=new UIControllerBlur(previewImageView, inBMP, blurSlider, blurTextView);
            uiFilter =blurFilter;

            break;

        case POSTERIZE:
            previewImageView =findViewById(R.id.preview);
            SeekBar posSlider = findViewById(R.id.level);

            TextView posTextView = findViewById(R.id.level_value);

            UIControllerPosterize posFilter=new UIControllerPosterize(previewImageView, inBMP, posSlider, posTextView);

            uiFilter =posFilter;

            break;


        case THRESHOLD:
            previewImageView =findViewById(R.id.preview);
            SeekBar thresholdSlider =findViewById(R.id.level);

            TextView thresholdTextView =findViewById(R.id.level_value);

            UIControllerThreshold thresholdFilter=new UIControllerThreshold(previewImageView, inBMP, thresholdSlider, thresholdTextView);

            uiFilter =thresholdFilter;

            break;

        case FLIP:
            previewImageView =findViewById(R.id.preview);
            CheckBox hb =findViewById(R.id.horizontal);
            CheckBox vb = findViewById(R.id.vertical);

            UIControllerFlip flipFilter=new UIControllerFlip(previewImageView, inBMP, hb, vb);

            uiFilter =flipFilter;

            break;

        case COLOR_BALANCE:
            previewImageView =findViewById(R.id.preview);
            SeekBar rslider =findViewById(R.id.red);
            SeekBar gslider =findViewById(R.id.green);
            SeekBar bslider =findViewById(R.id.blue);

            TextView rtext =findViewById(R.id.red_value);
            TextView gtext =findViewById(R.id.green_value);
            TextView btext =findViewById(R.id.blue_value);

            UIControllerColorBalance colorBalanceFilter=new UIControllerColorBalance(previewImageView, inBMP, rslider, gslider, bslider, rtext, gtext, btext);

            uiFilter =colorBalanceFilter;

            break;

        case EDGE_DOG:
            previewImageView =findViewById(R.id.preview);
            SeekBar r1slider =findViewById(R.id.radius1);
            SeekBar r2slider =findViewById(R.id.radius2);

            CheckBox in = findViewById(R.id.invert);
            CheckBox no = findViewById(R.id.normalize);

            TextView r1text =findViewById(R.id.radius1_value);
            TextView r2text =findViewById(R.id.radius2_value);

            UIControllerEdgeDoG edgeFilter=new UIControllerEdgeDoG(previewImageView, inBMP, r1slider, r2slider, in, no, r1text, r2text);

            uiFilter =edgeFilter;
            break;

        case VIGNETTE:
            previewImageView =findViewById(R.id.preview);
            SeekBar scaleSlider =findViewById(R.id.scale);
            SeekBar shadeSlider =findViewById(R.id.shade);
            SeekBar slopeSlider =findViewById(R.id.slope);

            TextView scaleText =findViewById(R.id.scale_value);

            TextView shadeText =findViewById(R.id.shade_value);

            TextView slopeText =findViewById(R.id.slope_value);

            UIControllerVignette vignetteFilter=new UIControllerVignette(previewImageView, inBMP, scaleSlider, shadeSlider, slopeSlider, scaleText, shadeText, slopeText);

            uiFilter =vignetteFilter;

            break;

        case SEPIA:
            previewImageView =findViewById(R.id.preview);
            SeekBar depthSlider =findViewById(R.id.depth);
            SeekBar sepiaLevelSlider =findViewById(R.id.level);

            TextView depthText =findViewById(R.id.depth_value);

            TextView levelText =findViewById(R.id.level_value);

            UIControllerSepia sepiaFilter=new UIControllerSepia(previewImageView, inBMP, depthSlider, sepiaLevelSlider, depthText, levelText);

            uiFilter =sepiaFilter;

            break;

        case PIXELATE:
            previewImageView =findViewById(R.id.preview);
            SeekBar pixSlider = findViewById(R.id.level);

            TextView pixTextView = findViewById(R.id.level_value);

            UIControllerPixelate pixelateFilter=new UIControllerPixelate(previewImageView, inBMP, pixSlider, pixTextView);

            uiFilter =pixelateFilter;

            break;
            
        case EXPOSURE:
            previewImageView =findViewById(R.id.preview);
            SeekBar exposureSlider = findViewById(R.id.level);

            TextView exposureTextView = findViewById(R.id.exposure_level_value);

            UIControllerExposure exposureFilter=new UIControllerExposure(previewImageView, inBMP, exposureSlider, exposureTextView);

            uiFilter =exposureFilter;

            break;
    	
        case GLOW:
            previewImageView =findViewById(R.id.preview);
            SeekBar radiusSlider = findViewById(R.id.radius);
            SeekBar levelSlider = findViewById(R.id.level);

            TextView radiusTextView = findViewById(R.id.radius_value);
            TextView levTextView = findViewById(R.id.level_value);

            UIControllerGlow glowFilter=new UIControllerGlow(previewImageView, inBMP, radiusSlider, levelSlider, radiusTextView, levTextView);

            uiFilter =glowFilter;

            break;
    
        case HUE_SATURATION:
            previewImageView =findViewById(R.id.preview);
            SeekBar hueSlider = findViewById(R.id.hue);
            SeekBar satSlider = findViewById(R.id.saturation);
            SeekBar briSlider = findViewById(R.id.brightness);
            SeekBar conSlider = findViewById(R.id.contrast);

            TextView hueTextView = findViewById(R.id.hue_value);
            TextView satTextView = findViewById(R.id.saturation_value);
            TextView briTextView = findViewById(R.id.brightness_value);
            TextView conTextView = findViewById(R.id.contrast_value);

            UIControllerHueSaturation hueFilter=new UIControllerHueSaturation(previewImageView, inBMP, hueSlider, 
            		satSlider, briSlider, conSlider, hueTextView, satTextView, briTextView, conTextView);

            uiFilter =hueFilter;

            break;
            
        case LEVELS:
            previewImageView =findViewById(R.id.preview);
            SeekBar inblackSlider = findViewById(R.id.inblack);
            SeekBar outblackSlider = findViewById(R.id.outblack);
            SeekBar inwhiteSlider = findViewById(R.id.inwhite);
            SeekBar outwhiteSlider = findViewById(R.id.outwhite);
            // Gamma uses the saturation slider and value ids, so the levels layout must define
            // those ids.
            SeekBar gammaSlider = findViewById(R.id.saturation);

            TextView inblackTextView = findViewById(R.id.inblack_value);
            TextView outblackTextView = findViewById(R.id.outblack_value);
            TextView inwhiteTextView = findViewById(R.id.inwhite_value);
            TextView outwhiteTextView = findViewById(R.id.outwhite_value);
            TextView gammaTextView = findViewById(R.id.saturation_value);

            UIControllerLevels levelsFilter=new UIControllerLevels(previewImageView, inBMP, inblackSlider, 
            		outblackSlider, inwhiteSlider, outwhiteSlider, gammaSlider, inblackTextView, outblackTextView, 
            		inwhiteTextView, outwhiteTextView, gammaTextView);

            uiFilter =levelsFilter;

            break;
		}


        // Label shown while the unfiltered image is displayed during a press on the preview.
        final TextView original =findViewById(R.id.original);
        
        previewImageView.setClickable(true);
        // Returning false lets the view's own touch handling run; because the view is clickable it
        // claims ACTION_DOWN, so the later UP or CANCEL still reaches this listener and restores
        // the filtered preview.
        previewImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
	        public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) 
				{
					// With isPreview false the controller is rerun for the press, and the original
					// label is shown until release.
					uiFilter.isPreview = false;
					uiFilter.runFilter();
					original.setVisibility(View.VISIBLE);
				}

				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) 
				{
					uiFilter.isPreview = true;
					uiFilter.runFilter();
					original.setVisibility(View.GONE);
				}

				return false;
			}
        });

        findViewById(R.id.filter_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel shares the back-button path rather than setting a result itself.
				onBackPressed();
			}
		});

		findViewById(R.id.filter_accept).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mProgressDialog = new ProgressDialog(FilterProfessionalActivity.this);

				mProgressDialog.setMessage(getResources().getString(R.string.applying_filter));
				// Not cancelable, so the user cannot leave while the file is being rewritten.
				mProgressDialog.setCancelable(false);
				mProgressDialog.dismiss();

				// the filter thread starts once the dialog is shown
		        mProgressDialog.show(new DialogInterface.OnShowListener() {
		        
		        	@Override
		        	public void onShow(DialogInterface dialog) {
		        		// Starting the thread in onShow makes sure the dialog is on screen before
		        		// work begins. A daemon thread does not keep the process alive.
		        		Thread thread = new FilterThreadProfessional(FilterProfessionalActivity.this);
		        		thread.setDaemon(true);
		        		thread.start();

		        	}
	        	});
			}
		});

		// Reached when the filter has no case above; the screen is closed with FILTER_RESULT
		// false.
		if (uiFilter == null) {
			resultData.putExtra("FILTER_RESULT", false);
			setResult(RESULT_CANCELED, resultData);
			finish();
		}

		uiFilter.setOnPreviewListener(this);

	}
    
    /**
     * Static, so it holds no implicit link to the activity; the one explicit reference is dropped
     * at the end of run.
     */
    private static class FilterThreadProfessional extends Thread {
        private FilterProfessionalActivity act=null;

        FilterThreadProfessional(FilterProfessionalActivity act) {
            this.act = act;
        }

        @Override
        public void run() {

            ImageByteBuffer pixBuffer=null;
            boolean saved = false;
            try {

                // The buffer is read from the file path, not from inBMP, so the result has the
                // file's own size rather than the downsampled preview size.
                pixBuffer=new ImageByteBuffer(act.imagePath);

                act.uiFilter.applyFilter(pixBuffer);
                // Overwrites the source file with JPEG quality 100, so the caller reads the result
                // from the same path it passed in.
                pixBuffer.saveJpg(act.imagePath, 100);
                // Set only after both apply and save return, so an IOException from either leaves
                // saved false.
                saved = true;
            }
            catch(IOException e) {
                Log.e(TAG, e.toString());
            }
            // Freed on both outcomes; it stays null only if the constructor itself threw.
            if(pixBuffer!=null)
                pixBuffer.free();

            act.mProgressDialog.dismiss();
        	
        	Intent resultData = new Intent();
        	resultData.putExtra("FILTER_RESULT", saved);
            // RESULT_OK and FILTER_RESULT true come together, and only after a completed write;
            // any failure reports RESULT_CANCELED with false.
            act.setResult(saved ? RESULT_OK : RESULT_CANCELED, resultData);
            act.finish();
            act = null;
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.filter_actions, menu);
		// Inflation time and onPrepareOptionsMenu use the same rule, so the loader item matches
		// isInProcess whether the menu is new or refreshed.
		if(isInProcess)
			menu.findItem(R.id.menu_loader).setVisible(true);
		else
			menu.findItem(R.id.menu_loader).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each supportInvalidateOptionsMenu from OnPreview, which keeps the loader icon
        // in step with the controller.
        if(isInProcess)
			menu.findItem(R.id.menu_loader).setVisible(true);
		else
			menu.findItem(R.id.menu_loader).setVisible(false);
        return true;
    }
	
    @Override
	public void onDestroy() {
        // The preview drawable is taken to be a BitmapDrawable; its bitmap is recycled and the
        // view cleared before the controller is destroyed.
        ImageView iv = findViewById(R.id.preview);
        if(iv!=null)
        {
	        if(iv.getDrawable()!=null)
	        {
	        	Bitmap bmp = ((BitmapDrawable)iv.getDrawable()).getBitmap();
	        	if(bmp!=null && !bmp.isRecycled())
	        		bmp.recycle();
	        }
        	iv.setImageDrawable(null);
        }
        if(uiFilter!=null)
        	uiFilter.destroy();
        super.onDestroy();
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

        // While a preview render is running, every menu item, including Up, is ignored.
        if(isInProcess)
        	return false;

        Intent i = new Intent();
        // Up behaves as a cancel and reports FILTER_RESULT false.
        if (item.getItemId() == android.R.id.home) {
            i.putExtra("FILTER_RESULT", false);
            setResult(RESULT_CANCELED, i);
            finish();
            return true;
        }
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // These keys are the ones onCreate reads back, so renaming one here means renaming it
        // there too.
        outState.putString("IMAGE_PATH", imagePath);
        outState.putInt("ORIENTATION", orientation);
        outState.putInt("FILTER", filter);
        outState.putInt("IMAGE_WIDTH", imageWidth);
        outState.putInt("IMAGE_HEIGHT", imageHeight);
        
        super.onSaveInstanceState(outState);
    }

	@Override
	public void OnPreview(boolean isInProcess) {
		this.isInProcess = isInProcess;
		Log.i("FILTER", ""+this.isInProcess);
		supportInvalidateOptionsMenu();
	}
}
