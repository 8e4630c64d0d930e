package com.brisavel.instafilters.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavel.instafilters.filter.ImageFilterSharpen;
import com.brisavel.rsfilterslib.RSFilters;

/**
 * Controller for the sharpen filter, with one seek bar.
 */
public class UIControllerSharpen extends ImageFilterController
{
    private final TextView _levelValue;
    private final SeekBar _level;

    public UIControllerSharpen(ImageView imageView, Bitmap bitmap, SeekBar levelSeekBar, TextView levelValue)
    {
        mBitmapIn = bitmap;
        // Mutable copy, since applyFilter() draws into mBitmapOut in place.
        mBitmapOut = mBitmapIn.copy(Bitmap.Config.ARGB_8888, true);
        mImageView = imageView;
        _levelValue = levelValue;

        _level = levelSeekBar;
        levelSeekBar.setOnSeekBarChangeListener(this);
        levelSeekBar.setMax(100); //Max is 100%
        levelSeekBar.setProgress(0); //Min is 0%

        //Apply the filter with the initial values
        runFilter();
    }

    public static Bitmap applyFilterDefault(Bitmap bitmap)
    {
        // Preset 100 equals the slider maximum, while the slider starts at 0.
        return (new ImageFilterSharpen(100.0f)).apply(bitmap);
    }

    /**
     * Progress 0..100 passes to the filter unscaled. All three variants must keep the same
     * argument.
     */
    public Bitmap applyFilter(Bitmap bitmap)
    {
        //Return a new Bitmap with filter effect applied
        return (new ImageFilterSharpen(_level.getProgress())).apply(bitmap);
    }

    void applyFilter()
    {
        //Apply filter directly to mBitmapOut
        (new ImageFilterSharpen(_level.getProgress())).apply(mBitmapOut);
    }

    public void applyFilter(RSFilters rsFilters)
    {
        //Apply the filter to whatever bitmap is in RSFilters directly
        (new ImageFilterSharpen(_level.getProgress())).apply(rsFilters);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        super.onProgressChanged(seekBar, progress, fromUser);

        TextView label = null;

        if(seekBar == _level)
        {
            label = _levelValue;
        }

        // The label shows the same value the filter receives.
        if(label != null)
        {
            //Update the unique label based on progress
            label.setText(": " + progress);
        }
    }
}
