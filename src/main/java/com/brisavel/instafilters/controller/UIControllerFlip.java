/*
 * Mirror controls: two checkboxes pick horizontal and vertical flips, and each toggle reruns the
 * inherited preview through onCheckedChanged. flipHorizontal and flipVertical report the current
 * choice.
 */
package com.brisavel.instafilters.controller;

import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.brisavel.instafilters.filter.ImageFilterFlip;
import com.brisavel.rsfilterslib.RSFilters;

public class UIControllerFlip extends ImageFilterController {

	private final CheckBox _h;
	private final CheckBox _v;

	public static Bitmap applyFilterDefault(Bitmap bitmap){
		return new ImageFilterFlip(ImageFilterFlip.Direction.HORIZONTAL).apply(bitmap);
	}

	@Override
    public Bitmap applyFilter(Bitmap image){
		// The flips chain: the horizontal result feeds the vertical pass, and with neither box
		// checked the input bitmap itself is returned.
		Bitmap img = image;
		if (_h.isChecked())
			img = new ImageFilterFlip(ImageFilterFlip.Direction.HORIZONTAL).apply(image);
		if (_v.isChecked())
			img = new ImageFilterFlip(ImageFilterFlip.Direction.VERTICAL).apply(img);
		return img;
    }

	@Override
	void applyFilter() {
		// Each checked flip is applied to mBitmapOut in turn, horizontal first.
		if (_h.isChecked())
			new ImageFilterFlip(ImageFilterFlip.Direction.HORIZONTAL).apply(mBitmapOut);
		if (_v.isChecked())
			new ImageFilterFlip(ImageFilterFlip.Direction.VERTICAL).apply(mBitmapOut);

	}

	@Override
    public void applyFilter(RSFilters image){
		if (_h.isChecked())
			new ImageFilterFlip(ImageFilterFlip.Direction.HORIZONTAL).apply(image);
		if (_v.isChecked())
			new ImageFilterFlip(ImageFilterFlip.Direction.VERTICAL).apply(image);

    }

	public UIControllerFlip (ImageView imageView, final Bitmap imageToFilter,
							 CheckBox horizontal, CheckBox vertical) {
		mBitmapIn = imageToFilter;
		mBitmapOut = imageToFilter.copy(Bitmap.Config.ARGB_8888, true);
		this.mImageView = imageView;

		_h = horizontal;
		_v = vertical;

		// Both boxes are unchecked before the listener is attached, so this reset does not reach
		// this controller; the explicit runFilter then draws the copy with no flip applied.
		horizontal.setChecked(false);
		horizontal.setOnCheckedChangeListener(this);

		vertical.setChecked(false);
		vertical.setOnCheckedChangeListener(this);

		runFilter();
	}

	public boolean flipHorizontal(){
		return _h.isChecked();
	}

	public boolean flipVertical(){
		return _v.isChecked();
	}

}
