/*
 * Colour-balance controls: three sliders hold the red, green and blue offsets as progress from 0
 * to 200. Every overload subtracts 100 before passing them to the filter, so each channel ranges
 * from -100 to 100, and none of them scales by image size. A slider change reruns the inherited
 * preview and rewrites that channel's label with the same offset value.
 */
package com.brisavel.instafilters.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavel.instafilters.filter.ImageFilterColorBalance;
import com.brisavel.rsfilterslib.RSFilters;

public class UIControllerColorBalance extends ImageFilterController {

	private final TextView _redValue;
	private final TextView _greenValue;
	private final TextView _blueValue;
	private final SeekBar _red;
	private final SeekBar _green;
	private final SeekBar _blue;

	/**
	 * Defaults are in slider units; subtracting 100 gives offsets of red +80, green 0 and blue 0.
	 */
	private static final int defaultRed = 180;
	private static final int defaultGreen = 100;
	private static final int defaultBlue = 100;

	public static Bitmap applyFilterDefault(Bitmap bitmap){
		return new ImageFilterColorBalance(defaultRed - 100, defaultGreen - 100, defaultBlue - 100).apply(bitmap);
	}

	@Override
    public Bitmap applyFilter(Bitmap image){
		return new ImageFilterColorBalance(_red.getProgress() - 100, _green.getProgress() - 100, _blue.getProgress() - 100).apply(image);
    }

	@Override
	void applyFilter() {
		new ImageFilterColorBalance(_red.getProgress() - 100, _green.getProgress() - 100, _blue.getProgress() - 100).apply(mBitmapOut);
	}

	@Override
    public void applyFilter(RSFilters image){
		new ImageFilterColorBalance(_red.getProgress() - 100, _green.getProgress() - 100, _blue.getProgress() - 100).apply(image);
    }

	public UIControllerColorBalance (ImageView imageView, final Bitmap imageToFilter,
									 SeekBar red, SeekBar green, SeekBar blue,
									 TextView redValue, TextView greenValue, TextView blueValue){
		mBitmapIn = imageToFilter;
		mBitmapOut = imageToFilter.copy(Bitmap.Config.ARGB_8888, true);
		this.mImageView = imageView;
		this._red = red;
		this._green = green;
		this._blue = blue;
		this._redValue = redValue;
		this._greenValue = greenValue;
		this._blueValue = blueValue;

		// Listeners are attached before setMax and setProgress, so the default positions can reach
		// onProgressChanged, which updates the labels and starts previews.
		red.setOnSeekBarChangeListener(this);
		green.setOnSeekBarChangeListener(this);
		blue.setOnSeekBarChangeListener(this);

		red.setMax(200);
		green.setMax(200);
		blue.setMax(200);

		red.setProgress(defaultRed);
		green.setProgress(defaultGreen);
		blue.setProgress(defaultBlue);
		
		// This explicit run starts a preview even when no setProgress call changed a value and so
		// fired no callback.
		runFilter();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		super.onProgressChanged(seekBar, progress, fromUser);

		TextView _textview = null;
		int _progress = 0;
		if (seekBar == _red) {
			_textview = _redValue;
			_progress = progress;
		} else if (seekBar == _green) {
			_textview = _greenValue;
			_progress = progress;
		} else if (seekBar == _blue) {
			_textview = _blueValue;
			_progress = progress;
		}

		if (_textview != null) {
			// The label shows the offset the filter receives, so progress 180 displays ": 80".
			String progressValue = "" + (_progress - 100);
			_textview.setText(": " + progressValue);
		}
	}
}
