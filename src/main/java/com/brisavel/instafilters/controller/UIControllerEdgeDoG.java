/*
 * Difference-of-Gaussians edge controls: two sliders give the radii and two checkboxes give the
 * invert and normalize flags, and any change reruns the inherited background preview. The Bitmap
 * and RSFilters overloads scale both radii by the target width over the source width. The in-place
 * variant uses raw slider values on the source-sized copy. applyFilterDefault scales fixed radii
 * of 30 and 20 from a 640-pixel reference, with both flags on.
 */
package com.brisavel.instafilters.controller;

import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavel.instafilters.filter.ImageFilterEdgeDoG;
import com.brisavel.rsfilterslib.RSFilters;

public class UIControllerEdgeDoG extends ImageFilterController { 

	private final TextView _radius1Value;
	private final TextView _radius2Value;
	private final SeekBar _radius1;
	private final SeekBar _radius2;
	private final CheckBox _invert;
	private final CheckBox _normalize;

	public static Bitmap applyFilterDefault(Bitmap bitmap){
		float scale = getScaleDefaultFactor(bitmap);
		long radius1 = (long)(30f * scale);
		long radius2 = (long)(20f * scale);
		return new ImageFilterEdgeDoG(radius1, radius2, true, true).apply(bitmap);
	}

	@Override
    public Bitmap applyFilter(Bitmap image){
		float scale = getScaleFactor(image);
		// The cast to long truncates: radius 5 at scale 1.5 gives 7.5, which is passed as 7.
		long radius1 = (long)(_radius1.getProgress() * scale);
		long radius2 = (long)(_radius2.getProgress() * scale);
		return new ImageFilterEdgeDoG(radius1, radius2, _invert.isChecked(), _normalize.isChecked()).apply(image);
    }

	@Override
	void applyFilter() {
		new ImageFilterEdgeDoG(_radius1.getProgress(), _radius2.getProgress(), _invert.isChecked(), _normalize.isChecked()).apply(mBitmapOut);
	}

	@Override
    public void applyFilter(RSFilters image){
		float scale = getScaleFactor(image);
		long radius1 = (long)(_radius1.getProgress() * scale);
		long radius2 = (long)(_radius2.getProgress() * scale);
		new ImageFilterEdgeDoG(radius1, radius2, _invert.isChecked(), _normalize.isChecked()).apply(image);
    }

	public UIControllerEdgeDoG(ImageView imageView, final Bitmap imageToFilter,
							   SeekBar radius1, SeekBar radius2, CheckBox invert, CheckBox normalize,
							   TextView radius1Value, TextView radius2Value) {
		mBitmapIn = imageToFilter;
		mBitmapOut = imageToFilter.copy(Bitmap.Config.ARGB_8888, true);
		this.mImageView = imageView;

		this._radius1 = radius1;
		this._radius2 = radius2;
		this._radius1Value = radius1Value;
		this._radius2Value = radius2Value;
		// Assigned before the first setProgress starts a preview that reads them.
		this._invert = invert;
		this._normalize = normalize;

		radius1.setOnSeekBarChangeListener(this);
		radius1.setMax(30);
		// The first radius ranges from 0 to 30 and the second from 0 to 15, and both start at 5.
		radius1.setProgress(5);

		radius2.setOnSeekBarChangeListener(this);
		radius2.setMax(15);
		radius2.setProgress(5);

		// The boxes are checked before their listeners are attached, so setting these defaults
		// reaches no listener of this controller; the final runFilter renders them.
		invert.setChecked(true);
		invert.setOnCheckedChangeListener(this);

		normalize.setChecked(true);
		normalize.setOnCheckedChangeListener(this);
		
		runFilter();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		super.onProgressChanged(seekBar, progress, fromUser);

		TextView _textview = null;
		int _progress = 0;
		// Only the radius sliders have labels; checkbox changes go to the inherited
		// onCheckedChanged, which only reruns the filter.
		if (seekBar == _radius1) {
			_progress = progress;
			_textview = _radius1Value;
		} else if (seekBar == _radius2) {
			_progress = progress;
			_textview = _radius2Value;
		}

		if (_textview != null) {
			_textview.setText(": " + _progress);
		}
	}
}
