/*
 * Shows one image file as a vertical strip of basic brightness, contrast and saturation presets,
 * each previewed from one downscaled thumbnail, and on a tap rewrites that same file with the
 * chosen preset and reports the outcome to the caller. The path comes from saved state, an
 * IMAGE_PATH extra, or an image shared with ACTION_SEND. The list is built only in
 * onInitSuccessful, once the base activity finishes init. A tap stores the preset index in
 * _currentPreset and shows a progress dialog; after the adapter's completion callback reports
 * success, a daemon thread filters the full image, saves it and finishes the activity with the
 * result.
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
import com.brisavel.instafilters.MainListBasicDialogFragment.BasicFilterValue;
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

public class MainListBasicActivity extends FrameworkAppsActivityAds implements View.OnClickListener, OnInitListener{

	private Analytics analytics;

	protected ProgressDialog mProgressDialog;
	protected String imagePath = null;
	
	/**
	 * Set from the decoded file bounds in onInitSuccessful; both stay -1 until then.
	 */
	private int imageWidth = -1;
	private int imageHeight = -1;

	private boolean isApplyFilter = false;
	
	/**
	 * Index into items of the tapped preset, which is also the tapped row's view id; -1 means
	 * none, and applyPreset then does nothing. Kept across recreation through CURRENT_PRESET.
	 */
	private int _currentPreset = -1;
	
	private int orientation = 0;

	static final int FILTER_REQUEST = 1;
	
	
	BasicArrayAdapter adapter = null;
	/**
	 * After onInitSuccessful this holds 15 presets followed by one null entry, and row view ids
	 * equal these indexes.
	 */
	List<BasicFilterValue> items = new ArrayList<>();
	Bitmap thumb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Obtain the FirebaseAnalytics instance.
			this.analytics = new Analytics(this);
		}
		catch (Exception er){}
		
		// Lock the orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Restored state wins: intent extras are read only when no path was restored, and
		// CURRENT_PRESET comes only from saved state.
		if (savedInstanceState != null) {
			imagePath = savedInstanceState.getString("IMAGE_PATH");
			isApplyFilter = savedInstanceState.getBoolean("IS_APPLY_FILTER");
			orientation = savedInstanceState.getInt("ORIENTATION", 0);
			_currentPreset = savedInstanceState.getInt("CURRENT_PRESET", -1);
		}

		Intent intent = getIntent();
		if (imagePath == null) {
			imagePath = intent.getStringExtra("IMAGE_PATH");
			isApplyFilter = intent.getBooleanExtra("IS_APPLY_FILTER",false);
			orientation = intent.getIntExtra("ORIENTATION", 0);
		}
		
		// With no IMAGE_PATH extra, the only accepted entry is an ACTION_SEND of an image whose
		// path is found. Anything else closes the activity.
		if(imagePath == null) {
			String action = intent.getAction();
			String type = intent.getType();
			if (Intent.ACTION_SEND.equals(action) && type != null) {
				if (type.startsWith("image/")) {
					// Get resources from Send
					Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
					imagePath = FileUtils.getPathFromUri(this, imageUri);
				}
			}
			if (imagePath == null) {
				// Handle other intents, such as being started from the home screen
				finish();
				return;
			}
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setTitle(getString(R.string.basic));

		// Registers this activity so the base class calls onInitSuccessful, where the rows are
		// built; init receives the layout and ad view ids.
		setInitListener(this);

		// Initialize Ads
		init(null, false, savedInstanceState, R.layout.list_basic_filter_layout, R.id.adView, "ca-app-pub-0000000000000000~0000000000", null, getIntent().getStringExtra("app_name_prefs"), getApplicationInfo().loadLabel(getPackageManager()).toString(), 0, 1, false, -1, "", false);
	}

	@Override
	public void onInitSuccessful() {

		// Premium users get the ad view hidden, everyone else sees it.
		findViewById(R.id.adView).setVisibility(frameworkAppsPurchase.isPremium() ? View.GONE : View.VISIBLE);

		File file = new File(imagePath);
		if (file.exists() && file.isFile()) {

			// Bounds-only decode reads the size without allocating pixels; if the file is not a
			// decodable image, outWidth stays -1 and the check below closes the activity.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream fileInput = null;
			// Decode bounds without loading bitmap in memory
			try {
				fileInput = new FileInputStream(file);
				BitmapFactory.decodeStream(fileInput, null, options);
				fileInput.close();
			} catch (Exception e) {
				if (fileInput != null) {
					try {
						fileInput.close();
					} catch (IOException e1) {
					}
				}
				finish();
				return;
			}

			if (options.outWidth == -1) {
				finish();
				return;
			}

			imageWidth = options.outWidth;
			imageHeight = options.outHeight;

			// Thumbnail sized to the window's decor view; the adapter shares it for every preview
			// and onDestroy recycles it.
			thumb = DecodeUtils.decode(this, Uri.parse(imagePath), getWindow().getDecorView().getWidth(), getWindow().getDecorView().getHeight());

			// Each preset is brightness, contrast and saturation; for example index 1 is
			// brightness 20, contrast 20, saturation 20, and index 14 only lowers saturation by
			// 20.
			BasicFilterValue item = new BasicFilterValue();
			item.brightness = 0.0f;
			item.contrast = 20;
			item.saturation = 20.0f;

			items.add(item);

			item = new BasicFilterValue();
			item.brightness = 20.0f;
			item.contrast = 20;
			item.saturation = 20.0f;

			items.add(item);

			item = new BasicFilterValue();
			item.brightness = -20.0f;
			item.contrast = 20;
			item.saturation = 20.0f;

			items.add(item);

			item = new BasicFilterValue();
			item.brightness = 0.0f;
			item.contrast = 0;
			item.saturation = 20.0f;

			items.add(item);

			item = new BasicFilterValue();
			item.brightness = 20.0f;
			item.contrast = 0;
			item.saturation = 20.0f;

			items.add(item);

			item = new BasicFilterValue();
			item.brightness = -20.0f;
			item.contrast = 0;
			item.saturation = 20.0f;

			items.add(item);

			item = new BasicFilterValue();
			item.brightness = 0.0f;
			item.contrast = 20;
			item.saturation = 0.0f;

			items.add(item);

			item = new BasicFilterValue();
			item.brightness = 20.0f;
			item.contrast = 20;
			item.saturation = 0.0f;

			items.add(item);

			item = new BasicFilterValue();
			item.brightness = -20.0f;
			item.contrast = 20;
			item.saturation = 0.0f;

			items.add(item);

			item = new BasicFilterValue();
			item.brightness = 10.0f;
			item.contrast = 0;
			item.saturation = 0.0f;

			items.add(item);

			item = new BasicFilterValue();
			item.brightness = -10.0f;
			item.contrast = 0;
			item.saturation = 0.0f;

			items.add(item);

			item = new BasicFilterValue();
			item.brightness = 20.0f;
			item.contrast = 0;
			item.saturation = 0.0f;

			items.add(item);

			item = new BasicFilterValue();
			item.brightness = -20.0f;
			item.contrast = 0;
			item.saturation = 0.0f;

			items.add(item);

			item = new BasicFilterValue();
			item.brightness = 0.0f;
			item.contrast = -20;
			item.saturation = 0.0f;

			items.add(item);

			item = new BasicFilterValue();
			item.brightness = 0.0f;
			item.contrast = 0;
			item.saturation = -20.0f;

			items.add(item);

			ActionBar actionBar = getSupportActionBar();
			// items.size() is read before the trailing null is appended, so the title counts 15
			// filters, not 16.
			actionBar.setTitle(getString(R.string.basic) + " (" + items.size() + " " + getString(R.string.filters) + ")");

			// The trailing null is a non-filter row: createList gives it no click listener, so
			// applyPreset never looks it up.
			items.add(null);

			adapter = new BasicArrayAdapter(MainListBasicActivity.this, items, thumb);

			createList();

		} else {
			finish();
			return;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home-as-up button enabled in onCreate leaves without setting a result.
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The dialog cannot be cancelled. Once it shows, a 10 ms delayed post waits for the adapter's
	 * completion callback; on success the worker thread dismisses the dialog and finishes, on
	 * failure only the dialog is dismissed and the activity stays open.
	 */
	private void applyFilter() {

		Log.i("FILTER_MENU_ITEM", "APPLY");

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.applying_filter));
		mProgressDialog.setCancelable(false);
		mProgressDialog.dismiss();
		mProgressDialog.show(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						adapter.whenCompleted(new BasicArrayAdapter.Completed() {
							@Override
							public void completed(boolean success) {
								if (success) {
									FilterThreadBasic _task = new FilterThreadBasic(MainListBasicActivity.this);
									_task.setDaemon(true);
									_task.start();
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
		// Writes the same four keys that onCreate reads back.
		savedInstanceState.putString("IMAGE_PATH", imagePath);
		savedInstanceState.putBoolean("IS_APPLY_FILTER", isApplyFilter);
		savedInstanceState.putInt("ORIENTATION", orientation);
		savedInstanceState.putInt("CURRENT_PRESET", _currentPreset);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		
		// A repeated tap on the preset already chosen does nothing, because view ids match item
		// indexes.
		if(_currentPreset == view.getId()) {
			return;
		}
		
		_currentPreset = view.getId();

		applyFilter();
	}
	
	/**
	 * Called on the worker thread; passes the chosen preset to ImagePresetsBasic.applyFilter in
	 * the order contrast, saturation, brightness, so swapping arguments here changes the result
	 * silently.
	 */
	private void applyPreset(RSFilters _rsFilters) {

		if (_currentPreset < 0) {
			return;
		}

		BasicFilterValue item = items.get(_currentPreset);

		ImagePresetsBasic.applyFilter(_rsFilters, item.contrast, item.saturation, item.brightness);
	}

	/**
	 * Frees the preview bitmaps, the adapter cache and the shared thumbnail.
	 */
	@Override
	public void onDestroy()
	{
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

	/**
	 * Walks ids 0 to items.size()-1, the ids createList assigned, recycling each preview bitmap
	 * before clearing its drawable and removing the row; returns early if the layout has no list.
	 */
	private void destroyList() {

		LinearLayout listFilter = findViewById(R.id.list_filter);
		if (listFilter == null) {
			return;
		}

		for (int i=0; i < items.size(); i++) {
			View view = listFilter.findViewById(i);
			ImageView image = view.findViewById(R.id.preview);
			if (image != null) {
				if (image.getDrawable() != null) {
					BitmapDrawable bitmapDrawable = ((BitmapDrawable) image.getDrawable());
					Bitmap bitmap = bitmapDrawable.getBitmap();
					if (bitmap != null) {
						if (!bitmap.isRecycled()) {
							bitmap.recycle();
						}
					}
				}
				image.setImageDrawable(null);
			}
			listFilter.removeView(view);
		}
	}

	/**
	 * Every row is built up front through the adapter and added to a LinearLayout, with its index
	 * as view id so onClick and destroyList can map rows back to items.
	 */
	private void createList() {
		LinearLayout listFilter = findViewById(R.id.list_filter);
		for(int i=0;i < items.size();i++) {
			View view = adapter.getView(i, null, listFilter);
			view.setId(i);
			if (i < items.size() -1) {
				// The last item is not a filter and gets no click listener
				view.setOnClickListener(this);
			}
			listFilter.addView(view);
		}
		listFilter.requestLayout();
	}

	/**
	 * Static thread holding an explicit activity reference, which run clears at the end.
	 */
	private static class FilterThreadBasic extends Thread {

		private MainListBasicActivity act;

		FilterThreadBasic(MainListBasicActivity m) {
			act = m;
		}

		@Override
		public void run() {

			ImageByteBuffer _rsFilters = null;
			boolean saved = false;
			try {
				// Loads the full-size image, applies the preset and overwrites the same file as
				// JPEG at quality 100; an IOException leaves saved false, and free runs whenever
				// the buffer was created.
				_rsFilters = new ImageByteBuffer(act.imagePath);
				act.applyPreset(_rsFilters);
				_rsFilters.saveJpg(act.imagePath, 100);
				saved = true;
			} catch (IOException e) {
				Log.d("Error", e.toString());
			}
			if (_rsFilters != null) {
				_rsFilters.free();
			}

			//Analytics
			BasicFilterValue item = act.items.get(act._currentPreset);
			// Logs the preset values, for example "B:20.0 C:20 S:20.0" for index 1.
			act.analytics.setFirebaseAnalytics(Analytics.EVENT_FILTER_BASIC, new AbstractMap.SimpleEntry<>(Analytics.EVENT_PARAM_FILTER_NAME, "B:" + item.brightness + " C:" + item.contrast + " S:" + item.saturation));

			// Finish
			act.mProgressDialog.dismiss();

			Intent intent = new Intent();
			// FILTER_RESULT mirrors saved, and RESULT_OK is sent only when the JPEG was written.
			intent.putExtra("FILTER_RESULT", saved);

			// Set result
			act.setResult(saved ? RESULT_OK : RESULT_CANCELED, intent);

			act.finish();

			act = null;
		}
	}
}
