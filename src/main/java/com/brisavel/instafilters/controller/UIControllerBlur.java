/*
 * Live blur preview: a slider from 0 to 25, starting at 2, sets a stack-blur radius. Each change
 * reruns the inherited background preview, which copies the source into mBitmapOut and calls the
 * in-place applyFilter. The Bitmap and RSFilters overloads rescale the radius by the target width
 * over the source width.
 */
package com.brisavel.instafilters.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavel.instafilters.filter.ImageFilterStackBlur;
import com.brisavel.rsfilterslib.RSFilters;

public class UIControllerBlur extends ImageFilterController {

	private final TextView _levelValue;
	private final SeekBar _level;

	public static Bitmap applyFilterDefault(Bitmap bitmap){
		float scale = getScaleDefaultFactor(bitmap);
		// Radius 20 is sized for a 640-px width, so a 1920-px bitmap gives scale 3.0 and blur 60.
		int blur = (int)(20f * scale);
		return new ImageFilterStackBlur(blur).apply(bitmap);
	}

	@Override
	public Bitmap applyFilter(Bitmap image) {
		float scale = getScaleFactor(image);
		// The int cast truncates: level 3 at scale 1.5 gives 4.5, which is passed as 4.
		int blur = (int)(_level.getProgress() * scale);
		return new ImageFilterStackBlur(blur).apply(image);
	}

	@Override
	void applyFilter() {
		// No scaling here because mBitmapOut is copied from mBitmapIn, so the width ratio would be
		// 1.
		new ImageFilterStackBlur(_level.getProgress()).apply(mBitmapOut);
	}

	@Override
    public void applyFilter(RSFilters image) {
		float scale = getScaleFactor(image);
		int blur = (int)(_level.getProgress() * scale);
		new ImageFilterStackBlur(blur).apply(image);
	}

	public UIControllerBlur (ImageView imageView, final Bitmap imageToFilter,
							 SeekBar level, TextView levelValue) {
		mBitmapIn = imageToFilter;
		mBitmapOut = imageToFilter.copy(Bitmap.Config.ARGB_8888, true);
		this.mImageView = imageView;
		this._level = level;
		this._levelValue = levelValue;

		level.setOnSeekBarChangeListener(this);
		level.setMax(25);
		level.setProgress(2);

		runFilter();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		super.onProgressChanged(seekBar, progress, fromUser);

		TextView _textview = null;
		int _progress = 0;
		if (seekBar == _level) {
			_progress = progress;
			_textview = _levelValue;
		}

		if (_textview != null) {
			_textview.setText(": " + _progress);
		}
	}
}
