/*
 * Glow controls: a radius slider (0 to 50, starting at 10) and a strength slider (0 to 100,
 * starting at 50) drive the filter. Each change reruns the inherited preview and updates that
 * slider's label. Strength reaches the filter as progress divided by 100, and only the radius is
 * scaled to the target size.
 */
package com.brisavel.instafilters.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavel.instafilters.filter.ImageFilterGlow;
import com.brisavel.rsfilterslib.RSFilters;

public class UIControllerGlow extends ImageFilterController {

	private final TextView _radiusValue;
	private final TextView _levelValue;
	private final SeekBar _radius;
	private final SeekBar _level;

	public static Bitmap applyFilterDefault(Bitmap bitmap){
		float scale = getScaleDefaultFactor(bitmap);
		// A fixed radius of 30 is sized for a 640-px width, with strength 0.2, so a 1280-px bitmap
		// gets radius 60.
		long radius = (long)(30f * scale);
		float level = 0.2f;
		return new ImageFilterGlow(radius, level).apply(bitmap);
	}

	@Override
    public Bitmap applyFilter(Bitmap image){
		float scale = getScaleFactor(image);
		// Radius 10 on a 640-px source becomes 20 on a 1280-px target; strength is not scaled, so
		// 50 stays 0.5.
		long radius = (long)(_radius.getProgress() * scale);
		float level = _level.getProgress() / 100f;
		return new ImageFilterGlow(radius, level).apply(image);
    }

	@Override
	void applyFilter() {
		new ImageFilterGlow(_radius.getProgress(), _level.getProgress() / 100f).apply(mBitmapOut);
	}

	@Override
    public void applyFilter(RSFilters image){
		float scale = getScaleFactor(image);
		long radius = (long)(_radius.getProgress() * scale);
		float level = _level.getProgress() / 100f;
		new ImageFilterGlow(radius, level).apply(image);
    }

	public UIControllerGlow (ImageView imageView, final Bitmap imageToFilter,
							 SeekBar radius, SeekBar level, TextView radiusValue, TextView levelValue) {
		mBitmapIn = imageToFilter;
		mBitmapOut = imageToFilter.copy(Bitmap.Config.ARGB_8888, true);
		this.mImageView = imageView;

		this._radius = radius;
		this._level = level;

		this._radiusValue = radiusValue;
		this._levelValue = levelValue;

		radius.setOnSeekBarChangeListener(this);
		level.setOnSeekBarChangeListener(this);

		radius.setMax(50);
		level.setMax(100);

		radius.setProgress(10);
		level.setProgress(50);

		runFilter();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		super.onProgressChanged(seekBar, progress, fromUser);

		TextView _textview = null;
		int _progress = 0;
		if (seekBar == _radius) {
			_progress = progress;
			_textview = _radiusValue;
		} else if (seekBar == _level) {
			_progress = progress;
			_textview = _levelValue;
		}

		if (_textview != null) {
			// The label shows raw progress, so strength 50 reads ": 50" while the filter gets 0.5.
			_textview.setText(": " + _progress);
		}
	}
}
