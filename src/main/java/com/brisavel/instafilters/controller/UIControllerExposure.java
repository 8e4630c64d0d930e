/*
 * Exposure control: one slider from 0 to 255 gives the level, which every overload passes
 * unscaled. Each change reruns the inherited preview and updates the slider's label.
 */
package com.brisavel.instafilters.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavel.instafilters.filter.ImageFilterExposure;
import com.brisavel.rsfilterslib.RSFilters;

public class UIControllerExposure extends ImageFilterController {

	private final TextView _levelValue;
	private final SeekBar _level;

	public static Bitmap applyFilterDefault(Bitmap bitmap){
		// The default uses level 128, the middle of the slider range, while the interactive slider
		// starts at 0.
		return new ImageFilterExposure(128f).apply(bitmap);
	}

	@Override
    public Bitmap applyFilter(Bitmap image){
		int level = _level.getProgress();
		return new ImageFilterExposure(level).apply(image);
    }

	@Override
	void applyFilter() {
		new ImageFilterExposure(_level.getProgress()).apply(mBitmapOut);
	}

	@Override
    public void applyFilter(RSFilters image){
		int level = _level.getProgress();
		new ImageFilterExposure(level).apply(image);
    }

	public UIControllerExposure (ImageView imageView, final Bitmap imageToFilter,
								 SeekBar level, TextView levelValue) {
		mBitmapIn = imageToFilter;
		mBitmapOut = imageToFilter.copy(Bitmap.Config.ARGB_8888, true);
		this.mImageView = imageView;

		_level = level;

		_levelValue = levelValue;

		_level.setOnSeekBarChangeListener(this);
		_level.setMax(255);
		// Progress 0 may already equal the slider's current value, in which case no change
		// callback fires; the explicit runFilter below still starts the first preview.
		_level.setProgress(0);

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
