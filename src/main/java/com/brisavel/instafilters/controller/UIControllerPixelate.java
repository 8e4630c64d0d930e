package com.brisavel.instafilters.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavel.instafilters.filter.ImageFilterPixelate;
import com.brisavel.rsfilterslib.RSFilters;

/**
 * Controller for the pixelate filter, with one seek bar read as a fraction from 0.0 to 1.0.
 */
public class UIControllerPixelate extends ImageFilterController
{
    private final TextView _levelValue;
    private final SeekBar _level;

    public UIControllerPixelate(ImageView imageView, Bitmap bitmap, SeekBar levelSeekBar, TextView levelValue)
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
        // Preset 0.5 equals slider progress 50, not the slider default of 0.
        return (new ImageFilterPixelate(0.5f).apply(bitmap));
    }

    /**
     * Progress is divided by 100, e.g. 25 gives 0.25. All three applyFilter variants use this
     * mapping and must change together.
     */
    public Bitmap applyFilter(Bitmap bitmap)
    {
        //Return a new Bitmap with filter effect applied
        return (new ImageFilterPixelate(_level.getProgress() / 100.0f)).apply(bitmap);
    }

    void applyFilter()
    {
        //Apply filter directly to mBitmapOut
        (new ImageFilterPixelate(_level.getProgress() / 100.0f)).apply(mBitmapOut);
    }

    public void applyFilter(RSFilters rsFilters)
    {
        //Apply the filter to whatever bitmap is in RSFilters directly
        (new ImageFilterPixelate(_level.getProgress() / 100.0f)).apply(rsFilters);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        super.onProgressChanged(seekBar, progress, fromUser);

        TextView label = null;

        if(seekBar == _level)
        {
            label = _levelValue;
        }

        // The label shows the raw percentage, not the fraction passed to the filter.
        if(label != null)
        {
            //Update the unique label
            label.setText(": " + progress);
        }
    }
}
