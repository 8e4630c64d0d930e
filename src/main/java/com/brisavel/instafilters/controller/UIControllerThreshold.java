package com.brisavel.instafilters.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavel.instafilters.filter.ImageFilterThreshold;
import com.brisavel.rsfilterslib.RSFilters;

/**
 * Controller for the threshold filter. One seek bar gives a level between 0.0 and 1.0.
 */
public class UIControllerThreshold extends ImageFilterController
{
    private final TextView _levelValue;
    private final SeekBar _level;

    public UIControllerThreshold(ImageView imageView, Bitmap bitmap, SeekBar levelSeekBar, TextView levelValue)
    {
        mBitmapIn = bitmap;
        mBitmapOut = mBitmapIn.copy(Bitmap.Config.ARGB_8888, true);
        mImageView = imageView;
        _levelValue = levelValue;

        _level = levelSeekBar;
        levelSeekBar.setOnSeekBarChangeListener(this);
        levelSeekBar.setMax(100); //100%
        // Set after setMax so the value is not clamped against an older max.
        levelSeekBar.setProgress(50); //Default is 50%

        //Apply the filter with the initial values
        runFilter();
    }

    public static Bitmap applyFilterDefault(Bitmap bitmap)
    {
        // Preset 0.5 matches the slider default of 50.
        return (new ImageFilterThreshold(0.5f)).apply(bitmap);
    }

    /**
     * Progress is divided by 100 as a float, e.g. 73 gives 0.73. Keep the three variants in step.
     */
    public Bitmap applyFilter(Bitmap bitmap)
    {
        //Return a new Bitmap with filter effect applied
        return (new ImageFilterThreshold(_level.getProgress() / 100.0f)).apply(bitmap);
    }

    void applyFilter()
    {
        //Apply filter directly to mBitmapOut
        (new ImageFilterThreshold(_level.getProgress() / 100.0f)).apply(mBitmapOut);
    }

    public void applyFilter(RSFilters rsFilters)
    {
        //Apply the filter to whatever bitmap is in RSFilters directly
        (new ImageFilterThreshold(_level.getProgress() / 100.0f)).apply(rsFilters);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        super.onProgressChanged(seekBar, progress, fromUser);

        TextView label = null;

        if(seekBar == _level)
        {
            label = _levelValue;
        }

        // The label shows the percentage, not the fraction.
        if(label != null)
        {
            //Update the unique label based on progress
            label.setText(": " + progress);
        }
    }
}
