/*
 * Shows one image file as a row of preset previews, applies the chosen preset to the full-size
 * file on a background thread, saves the result as JPEG over the same path and hands back the
 * outcome. onCreate finds the image path in saved state, intent extras or a shared ACTION_SEND
 * stream, then starts the framework init, with this activity as its listener. onInitSuccessful
 * checks the file, decodes a preview, builds one list entry per PRESETS value and adds their views
 * to the layout. A click stores the view id in _currentPreset, and applyFilter shows a progress
 * dialog and waits on the adapter before starting FilterThreadArtistic. That thread reads
 * imagePath, _currentPreset and mProgressDialog, which it shares with the activity, and ends the
 * activity itself.
 */
package com.brisavel.instafilters;

import android.app.Activity;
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
import com.brisavel.instafilters.MainListArtisticDialogFragment.PresetValue;
import com.brisavel.instafilters.adapter.ArtisticArrayAdapter;
import com.brisavel.instafilters.adapter.BasicArrayAdapter;
import com.brisavel.instafilters.presets.ImagePresetsBlueWash;
import com.brisavel.instafilters.presets.ImagePresetsBlur;
import com.brisavel.instafilters.presets.ImagePresetsController;
import com.brisavel.instafilters.presets.ImagePresetsDownlight;
import com.brisavel.instafilters.presets.ImagePresetsEmboss;
import com.brisavel.instafilters.presets.ImagePresetsFadedColors;
import com.brisavel.instafilters.presets.ImagePresetsGreyScale;
import com.brisavel.instafilters.presets.ImagePresetsInvert;
import com.brisavel.instafilters.presets.ImagePresetsMagicPen;
import com.brisavel.instafilters.presets.ImagePresetsNostalgia;
import com.brisavel.instafilters.presets.ImagePresetsOldPhoto;
import com.brisavel.instafilters.presets.ImagePresetsPosterize;
import com.brisavel.instafilters.presets.ImagePresetsRetro;
import com.brisavel.instafilters.presets.ImagePresetsSepia;
import com.brisavel.instafilters.presets.ImagePresetsSharpen;
import com.brisavel.instafilters.presets.ImagePresetsSketch;
import com.brisavel.instafilters.presets.ImagePresetsSoftGlow;
import com.brisavel.instafilters.presets.ImagePresetsSunshine;
import com.brisavel.instafilters.presets.ImagePresetsVintage;
import com.brisavel.instafilters.presets.ImagePresetsYellowGlow;
import com.brisavel.rsfilterslib.ImageByteBuffer;
import com.brisavel.rsfilterslib.RSFilters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class MainListArtisticActivity extends FrameworkAppsActivityAds implements View.OnClickListener, OnInitListener
{
	/**
	 * Source and destination of the filter: the thread overwrites this file. Taken from saved
	 * state first, then intent extras, then a shared stream.
	 */
	protected String imagePath = null;
	/**
	 * Both dimensions stay -1 until onInitSuccessful reads the image bounds.
	 */
	private int imageWidth = -1;
	private int imageHeight = -1;

	private boolean isApplyFilter = false;
	/**
	 * Ordinal into PRESETS and also the id of the clicked list view; -1 means none chosen. It is
	 * saved and restored, and the filter thread reads it.
	 */
	private int _currentPreset = -1;
	private int orientation = 0;
	private Analytics analytics;

	static final int FILTER_REQUEST = 1;
	ArtisticArrayAdapter adapter = null;
	protected ProgressDialog mProgressDialog;
	/**
	 * One entry per PRESETS value, then a trailing null. With N presets the list holds N+1
	 * entries, and only views 0..N-1 get a click listener.
	 */
	private final List<PresetValue> items = new ArrayList<>();
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		try {
			analytics = new Analytics(this);
		}catch (final Exception ignored) {}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Restored values take priority: intent extras are read only when no path was saved.
		// _currentPreset comes only from saved state, never from the intent.
		if (savedInstanceState != null) {
			imagePath = savedInstanceState.getString("IMAGE_PATH");
			isApplyFilter = savedInstanceState.getBoolean("IS_APPLY_FILTER");
			orientation = savedInstanceState.getInt("ORIENTATION", 0);
			_currentPreset = savedInstanceState.getInt("CURRENT_PRESET", -1);
		}
		
		Intent intent = getIntent();
		if (imagePath == null) {
			imagePath = intent.getStringExtra("IMAGE_PATH");
			isApplyFilter = intent.getBooleanExtra("IS_APPLY_FILTER", false);
			orientation = intent.getIntExtra("ORIENTATION", 0);
		}
		if (imagePath == null) {
			String action = intent.getAction();
			String type = intent.getType();

			// A shared image is accepted only through ACTION_SEND with an image/ MIME type and a
			// path that is found. Anything else without a path closes the activity.
			if (Intent.ACTION_SEND.equals(action) && type != null) {
				if (type.startsWith("image/")) {
					Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
					imagePath = FileUtils.getPathFromUri(this, uri);
				}
			}
			if (imagePath == null) {
				finish();
				return;
			}
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setTitle(R.string.artistic);

		this.setInitListener(this);
		// onInitSuccessful, which builds the list, is the listener registered just above.
		this.init(null, false, savedInstanceState, R.layout.list_basic_filter_layout, R.id.adView, "ca-app-pub-0000000000000000~0000000000", null, getIntent().getStringExtra("app_name_prefs"), getApplicationInfo().loadLabel(getPackageManager()).toString(), 0, 1, false, -1, "", false);
	}

	@Override
	public void onInitSuccessful()
	{
		View adViewLayout = findViewById(R.id.adView);
		// Premium users get no ad view; it is removed from layout with GONE rather than just
		// hidden.
		adViewLayout.setVisibility(frameworkAppsPurchase.isPremium() ? View.GONE : View.VISIBLE);

		File f = new File(imagePath);
		if (f.exists() && f.isFile()) {
			FileInputStream in = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the dimensions are decoded here, so no pixel memory is used just to check the
			// file.
			options.inJustDecodeBounds = true;
			try {
				in = new FileInputStream(f);
				BitmapFactory.decodeStream(in, null, options);
				in.close();
				in = null;
			} catch (Exception e) {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {} // Ignore
				}
				finish();
				return;
			}

			// BitmapFactory leaves outWidth at -1 when the stream is not a decodable image, so
			// such a file closes the activity.
			if (options.outWidth == -1) {
				finish();
				return;
			}

			imageWidth = options.outWidth;
			imageHeight = options.outHeight;

			// The preview is scaled to the window size and given to the adapter for the list
			// thumbnails; the full-size file is read again only by the filter thread.
			Bitmap bmp = DecodeUtils.decode(this, Uri.parse(imagePath), getWindow().getDecorView().getWidth(), getWindow().getDecorView().getHeight());

			ImagePresetsController.PRESETS[] filters = ImagePresetsController.PRESETS.values();
			for (int i = 0; i < filters.length; i++) {
				PresetValue value = new PresetValue();
				value.name = filters[i];
				items.add(value);
			}

			getSupportActionBar().setTitle(getString(R.string.artistic) + " (" + filters.length + " " + getString(R.string.filters) + ")");

			// The trailing null entry is the one createList leaves without a click listener.
			items.add(null);

			adapter = new ArtisticArrayAdapter(this, items, bmp);

			createList();

			applyPreset();
		}else {
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	private void applyFilter()
	{
		Log.i("FILTER_MENU_ITEM", "APPLY");
		
		// A new dialog is made on each apply. The filter thread dismisses it through this field,
		// so it must be set before that thread starts.
		mProgressDialog = new ProgressDialog(this);
		
		mProgressDialog.setMessage(getResources().getString(R.string.applying_filter));
		mProgressDialog.setCancelable(false);
		mProgressDialog.dismiss();
		
		DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				
				// The Handler is made inside onShow, on the UI thread. The 10 ms delay lets the
				// dialog appear before the adapter wait begins.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() { 
		             public void run() { 
		            	 // The filter thread starts only when the adapter reports completed as
		            	 // true. On false the dialog is closed and nothing is applied.
		            	 adapter.whenCompleted(new BasicArrayAdapter.Completed() {
							
							@Override
							public void completed(boolean completed)
							{
								if (completed) {
									FilterThreadArtistic filterThread = new FilterThreadArtistic(MainListArtisticActivity.this);
									// As a daemon, the thread does not keep the process alive if
									// the app exits during filtering.
									filterThread.setDaemon(true);
									filterThread.start();	
								}else {
									mProgressDialog.dismiss();
								}
							}
						});
		             } 
		        }, 10); 
			}
		};
		
		mProgressDialog.show(onShowListener);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
		savedInstanceState.putString("IMAGE_PATH", imagePath);
		savedInstanceState.putBoolean("IS_APPLY_FILTER", isApplyFilter);
		savedInstanceState.putInt("ORIENTATION", orientation);
		savedInstanceState.putInt("CURRENT_PRESET", _currentPreset);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Tapping the preset already chosen does nothing. The view id equals the list index set in
		// createList, which is also the PRESETS ordinal.
		if (_currentPreset == v.getId()) return;
		_currentPreset = v.getId();
		applyFilter();
	}

	private void applyPreset() {
		applyPreset(null);
	}
	private void applyPreset(RSFilters filter) {
		// A value of -1 means no preset has been chosen yet. This is the case on first launch,
		// before any restored CURRENT_PRESET. With no image buffer, as from applyPreset(), there
		// is nothing to filter.
		if (_currentPreset < 0 || filter == null) return;
		ImagePresetsController.PRESETS filters[] = ImagePresetsController.PRESETS.values();
		// The index is valid only for 0..N-1. Clicks come only from views with those ids, and the
		// -1 case returned above.
		ImagePresetsController.PRESETS current = filters[_currentPreset];
		switch (current) {
			case VINTAGE:
				ImagePresetsVintage.applyFilter(filter);
				break;

			case OLD_PHOTO:
				ImagePresetsOldPhoto.applyFilter(filter);
				break;

			case GREY_SCALE:
				ImagePresetsGreyScale.applyFilter(filter);
				break;

			case SEPIA:
				ImagePresetsSepia.applyFilter(filter);
				break;

			case RETRO:
				ImagePresetsRetro.applyFilter(filter);
				break;

			case SUNSHINE:
				ImagePresetsSunshine.applyFilter(filter);
				break;

			case DOWNLIGHT:
				ImagePresetsDownlight.applyFilter(filter);
				break;

			case BLUE_WASH:
				ImagePresetsBlueWash.applyFilter(filter);
				break;

			case NOSTALGIA:
				ImagePresetsNostalgia.applyFilter(filter);
				break;

			case YELLOW_GLOW:
				ImagePresetsYellowGlow.applyFilter(filter);
				break;

			case FADED_COLORS:
				ImagePresetsFadedColors.applyFilter(filter);
				break;

			case INVERT:
				ImagePresetsInvert.applyFilter(filter);
				break;

			case SHARPEN:
				ImagePresetsSharpen.applyFilter(filter);
				break;

			case SOFT_GLOW:
				ImagePresetsSoftGlow.applyFilter(filter);
				break;

			case MAGIC_PEN:
				ImagePresetsMagicPen.applyFilter(filter);
				break;

			case POSTERIZE:
				ImagePresetsPosterize.applyFilter(filter);
				break;

			case SKETCH:
				ImagePresetsSketch.applyFilter(filter);
				break;

			case BLUR:
				ImagePresetsBlur.applyFilter(filter);
				break;

			case EMBOSS:
				ImagePresetsEmboss.applyFilter(filter);
				break;
		}
	}

	@Override public void onDestroy() {
		super.onDestroy();

		// The list thumbnails are recycled first, then the adapter cache, then the large preview
		// image.
		destroyList();

		if (adapter != null) {
			adapter.destroyCache(true);
		}

		ImageView thumb = findViewById(R.id.image_preview);
		if (thumb != null) {
			if (thumb.getDrawable() != null) {
				// The cast assumes the preview holds a BitmapDrawable.
				Bitmap bmp = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
					bmp = null;
				}
			}
			thumb.setImageDrawable(null);
		}
	}

	private void destroyList() {
		LinearLayout ll = findViewById(R.id.list_filter);
		if (ll == null) return;

		ImagePresetsController.PRESETS filters[] = ImagePresetsController.PRESETS.values();
		for (int i = 0; i < filters.length; i++) {
			// Views are found by the ids 0..N-1 that createList assigned, which map one to one
			// onto PRESETS ordinals.
			View view = ll.findViewById(i);
			// The list is never built when onInitSuccessful finished early
			if (view == null) continue;
			ImageView thumb = view.findViewById(R.id.preview);
			if (thumb != null) {
				if (thumb.getDrawable() != null) {
					Bitmap bmp = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
						bmp = null;
					}
				}
				thumb.setImageDrawable(null);
			}
			ll.removeView(view);
		}
	}

	private void createList() {
		LinearLayout ll = findViewById(R.id.list_filter);

		for(int idx = 0; idx < items.size(); idx++) {
			// The adapter builds each row. Setting its id to the index is what lets onClick and
			// destroyList map a view back to a preset.
			View view = adapter.getView(idx, null, ll);
			view.setId(idx);
			// items.size() - 1 is the trailing null entry. For example, with 19 presets views
			// 0..18 are clickable and view 19 is not.
			if (idx < items.size() - 1) {
				view.setOnClickListener(this);
			}
			ll.addView(view);
		}

		ll.requestLayout();
	}

	private static class FilterThreadArtistic extends Thread
	{	
		/**
		 * Held until run ends and cleared afterwards, so the thread keeps no reference to the
		 * activity once it is done.
		 */
		private MainListArtisticActivity act;
		
		FilterThreadArtistic(MainListArtisticActivity context) 
		{
			act = context;
		}
		
		public void run() 
		{
			ImageByteBuffer imageFilters = null;
			boolean saved = false;
			try {
				// The filter works on the full-size file at imagePath, not on the scaled preview.
				imageFilters = new ImageByteBuffer(act.imagePath);

				act.applyPreset(imageFilters);

				// The source file is overwritten at quality 100. saved becomes true only when
				// load, filter and save all finish without an IOException.
				imageFilters.saveJpg(act.imagePath, 100);
				saved = true;
			}catch (IOException ex) {
				Log.d("Error", ex.toString());
			}
			// The buffer is freed whether or not saving succeeded.
			if (imageFilters != null) {
				imageFilters.free();
				imageFilters = null;
			}

			ImagePresetsController.PRESETS filters[] = ImagePresetsController.PRESETS.values();
			// Analytics are recorded with the preset name even when saving failed.
			ImagePresetsController.PRESETS current = filters[act._currentPreset];
			act.analytics.setFirebaseAnalytics(Analytics.EVENT_FILTER_ARTISTIC, new AbstractMap.SimpleEntry<String, String>(Analytics.EVENT_PARAM_FILTER_NAME, current.name()));
	        act.mProgressDialog.dismiss();

			Intent data = new Intent();
			// FILTER_RESULT repeats the saved flag. The result code is RESULT_OK on success and
			// RESULT_CANCELED otherwise, and finish() then returns it to the caller.
			data.putExtra("FILTER_RESULT", saved);
			act.setResult(saved ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
		
			act.finish();
			
			act = null;
		}    
	}
}
