/*
 * Hue, saturation, brightness and contrast controls: four sliders hold centred values, and each is
 * shifted before it reaches the filter. Hue is shifted by 180 (range -180 to 180) and the others
 * by 100 (range -100 to 100). Every slider starts at its midpoint, so the first preview passes all
 * zeros, the same values applyFilterDefault uses. Each change reruns the inherited background
 * preview and relabels the moved slider. No overload scales its values by image size.
 */
package com.brisavel.instafilters.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavel.instafilters.filter.ImageFilterHueSaturation;
import com.brisavel.rsfilterslib.RSFilters;

public class UIControllerHueSaturation extends ImageFilterController {

	private final TextView _hueValue;
	private final TextView _saturationValue;
	private final TextView _brightnessValue;
	private final TextView _contrastValue;
	private final SeekBar _hue;
	private final SeekBar _saturation;
	private final SeekBar _brightness;
	private final SeekBar _contrast;

	public static Bitmap applyFilterDefault(Bitmap bitmap){
		return new ImageFilterHueSaturation(0.0f, 0.0f, 0.0f, 0.0f).apply(bitmap);
	}

	@Override
	public Bitmap applyFilter(Bitmap image){
		getScaleFactor(image);
		// For example, hue progress 270 and saturation progress 150 reach the filter as 90 and 50.
		return new ImageFilterHueSaturation(_hue.getProgress() - 180, _saturation.getProgress() - 100,
				_brightness.getProgress() - 100, _contrast.getProgress() - 100).apply(image);
	}

	@Override
	void applyFilter() {
		new ImageFilterHueSaturation(_hue.getProgress() - 180, _saturation.getProgress() - 100,
				_brightness.getProgress() - 100, _contrast.getProgress() - 100).apply(mBitmapOut);
	}

	@Override
	public void applyFilter(RSFilters image) {
		getScaleFactor(image);
		new ImageFilterHueSaturation(_hue.getProgress() - 180, _saturation.getProgress() - 100,
				_brightness.getProgress() - 100, _contrast.getProgress() - 100).apply(image);
	}

	public UIControllerHueSaturation(ImageView imageView, final Bitmap imageToFilter,
									 SeekBar hue, SeekBar saturation, SeekBar brightness, SeekBar contrast,
									 TextView hueValue, TextView saturationValue, TextView brightnessValue, TextView contrastValue){
		mBitmapIn = imageToFilter;
		mBitmapOut = imageToFilter.copy(Bitmap.Config.ARGB_8888, true);
		this.mImageView = imageView;

		this._hue = hue;
		this._saturation = saturation;
		this._brightness = brightness;
		this._contrast = contrast;

		_hueValue = hueValue;
		_saturationValue = saturationValue;
		_brightnessValue = brightnessValue;
		_contrastValue = contrastValue;

		// Listeners are attached before setMax and setProgress, so the midpoint defaults can reach
		// onProgressChanged and set the labels.
		hue.setOnSeekBarChangeListener(this);
		saturation.setOnSeekBarChangeListener(this);
		brightness.setOnSeekBarChangeListener(this);
		contrast.setOnSeekBarChangeListener(this);

		hue.setMax(360);
		saturation.setMax(200);
		brightness.setMax(200);
		contrast.setMax(200);

		hue.setProgress(180);
		saturation.setProgress(100);
		brightness.setProgress(100);
		contrast.setProgress(100);

		// This explicit run covers sliders that were already at the midpoint, where setProgress
		// reports no change.
		runFilter();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		super.onProgressChanged(seekBar, progress, fromUser);

		TextView _textview = null;
		int _progress = 0;
		// Hue is labelled with its raw progress, so the midpoint reads 180, whereas the other
		// three labels subtract 100 and show the offset the filter receives.
		if (seekBar == _hue) {
			_progress = progress;
			_textview = _hueValue;
		} else if (seekBar == _saturation) {
			_progress = progress - 100;
			_textview = _saturationValue;
		} else if (seekBar == _brightness) {
			_progress = progress - 100;
			_textview = _brightnessValue;
		} else if (seekBar == _contrast) {
			_progress = progress - 100;
			_textview = _contrastValue;
		}

		if (_textview != null) {
			_textview.setText(": " + _progress);
		}
	}
}
