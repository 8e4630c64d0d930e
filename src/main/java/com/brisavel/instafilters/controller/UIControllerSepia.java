package com.brisavel.instafilters.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavel.instafilters.filter.ImageFilterSepia;
import com.brisavel.rsfilterslib.RSFilters;

/**
 * Controller for the sepia filter, with depth and level seek bars both read as percentages.
 */
public class UIControllerSepia extends ImageFilterController
{
    private final TextView _levelValue, _depthValue;
    private final SeekBar _level, _depth;

    /**
     * Depth comes before level, both in this parameter list and in the ImageFilterSepia
     * constructor.
     */
    public UIControllerSepia(ImageView imageView, Bitmap bitmap, SeekBar depthSeekBar, SeekBar levelSeekBar, TextView depthValue, TextView levelValue)
    {
        mBitmapIn = bitmap;
        mBitmapOut = mBitmapIn.copy(Bitmap.Config.ARGB_8888, true);
        mImageView = imageView;
        _depthValue = depthValue;
        _levelValue = levelValue;

        _depth = depthSeekBar;
        _level = levelSeekBar;
        depthSeekBar.setOnSeekBarChangeListener(this);
        depthSeekBar.setMax(10); //Max is 10%
        // Progress 0..10 becomes depth 0.00..0.10 in applyFilter.
        depthSeekBar.setProgress(1); //Default is 1% = 0.01

        levelSeekBar.setOnSeekBarChangeListener(this);
        levelSeekBar.setMax(50); //Max is 50%
        // Progress 0..50 becomes level 0.00..0.50, e.g. 25 gives 0.25.
        levelSeekBar.setProgress(25); //Default is 25% = 0.25

        //Apply the filter with the initial values
        runFilter();
    }

    public static Bitmap applyFilterDefault(Bitmap bitmap)
    {
        // Same values as the slider defaults, depth 1 and level 25.
        return (new ImageFilterSepia(0.01f, 0.25f)).apply(bitmap);
    }

    /**
     * Progress is divided by the float 100.0f, so 7 gives 0.07 rather than integer 0. All three
     * variants must keep the same mapping.
     */
    public Bitmap applyFilter(Bitmap bitmap)
    {
        //Return a new Bitmap with filter effect applied
        return (new ImageFilterSepia(_depth.getProgress() / 100.0f, _level.getProgress() / 100.0f)).apply(bitmap);
    }

    void applyFilter()
    {
        //Apply filter directly to mBitmapOut
        (new ImageFilterSepia(_depth.getProgress() / 100.0f, _level.getProgress() / 100.0f)).apply(mBitmapOut);
    }

    public void applyFilter(RSFilters rsFilters)
    {
        //Apply the filter to whatever bitmap is in RSFilters directly
        (new ImageFilterSepia(_depth.getProgress() / 100.0f, _level.getProgress() / 100.0f)).apply(rsFilters);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        super.onProgressChanged(seekBar, progress, fromUser);

        TextView label = null;

        if(seekBar == _level)
        {
            label = _levelValue;
        }

        else if(seekBar == _depth)
        {
            label = _depthValue;
        }

        // Labels show whole percentages, not the fractions passed to the filter.
        if(label != null)
        {
            //Update the unique label based on progress
            label.setText(": " + progress);
        }
    }
}
