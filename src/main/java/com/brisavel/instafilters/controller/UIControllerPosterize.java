package com.brisavel.instafilters.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavel.instafilters.filter.ImageFilterPosterize;
import com.brisavel.rsfilterslib.RSFilters;

/**
 * Controller for the posterize filter. One seek bar chooses the number of colors.
 */
public class UIControllerPosterize extends ImageFilterController
{
    private final TextView _levelValue;
    private final SeekBar _level;

    public UIControllerPosterize(ImageView imageView, Bitmap bitmap, SeekBar levelSeekBar, TextView levelValue)
    {
        mBitmapIn = bitmap;
        mBitmapOut = mBitmapIn.copy(Bitmap.Config.ARGB_8888, true);
        mImageView = imageView;
        _levelValue = levelValue;

        _level = levelSeekBar;
        levelSeekBar.setOnSeekBarChangeListener(this);
        // A range of 0..14 plus the offset of 2 in applyFilter gives 2..16 colors.
        levelSeekBar.setMax(14); //Max is 16 colors
        levelSeekBar.setProgress(0); //Min is 2 colors

        //Apply the filter with the initial values
        runFilter();
    }

    public static Bitmap applyFilterDefault(Bitmap bitmap)
    {
        // The preset of 4 colors matches slider progress 2.
        return (new ImageFilterPosterize(4)).apply(bitmap);
    }

    /**
     * The +2 offset keeps the count at 2 or more. It appears in all three variants and must change
     * along with setMax.
     */
    public Bitmap applyFilter(Bitmap bitmap)
    {
        //Return a new Bitmap with filter effect applied
        return (new ImageFilterPosterize(_level.getProgress() + 2)).apply(bitmap);
    }

    void applyFilter()
    {
        //Apply filter directly to mBitmapOut
        (new ImageFilterPosterize(_level.getProgress() + 2)).apply(mBitmapOut);
    }

    public void applyFilter(RSFilters rsFilters)
    {
        //Apply the filter to whatever bitmap is in RSFilters directly
        (new ImageFilterPosterize(_level.getProgress() + 2)).apply(rsFilters);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        super.onProgressChanged(seekBar, progress, fromUser);

        TextView label = null;

        if(seekBar == _level)
        {
            label = _levelValue;
        }

        // The label shows raw progress, so ": 0" stands for 2 colors.
        if(label != null)
        {
            //Update the unique label
            label.setText(": " + progress);
        }
    }
}
