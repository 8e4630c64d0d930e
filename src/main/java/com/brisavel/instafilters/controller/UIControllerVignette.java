/*
 * Drives a live vignette preview from three seek bars. The constructor copies the input into a
 * mutable ARGB_8888 output bitmap, wires the bars, sets their ranges and defaults, then runs the
 * filter once. Each applyFilter variant builds a fresh vignette centered at (0.5, 0.5) from the
 * bars' current progress. Scale and shade are divided by 100, and slope is passed unchanged.
 */
package com.brisavel.instafilters.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavel.instafilters.filter.ImageFilterVignette;
import com.brisavel.rsfilterslib.RSFilters;

public class UIControllerVignette extends ImageFilterController
{
    private final SeekBar _scale, _shade, _slope;
    private final TextView _scaleValue, _shadeValue, _slopeValue;

    public UIControllerVignette(ImageView imageView, Bitmap bitmap, SeekBar scaleSeekBar, SeekBar shadeSeekBar, SeekBar slopeSeekBar, TextView scaleValue, TextView shadeValue, TextView slopeValue)
    {
        mBitmapIn = bitmap;
        mBitmapOut = mBitmapIn.copy(Bitmap.Config.ARGB_8888, true);
        mImageView = imageView;

        // The bars are assigned before any setProgress call, because the callbacks compare against
        // these fields.
        _scale = scaleSeekBar;
        _shade = shadeSeekBar;
        _slope = slopeSeekBar;

        _scaleValue = scaleValue;
        _shadeValue = shadeValue;
        _slopeValue = slopeValue;

        // Listeners are attached before the defaults are set, so those progress changes reach
        // onProgressChanged.
        scaleSeekBar.setOnSeekBarChangeListener(this);
        shadeSeekBar.setOnSeekBarChangeListener(this);
        slopeSeekBar.setOnSeekBarChangeListener(this);

        scaleSeekBar.setMax(200); //Max is 2.0
        shadeSeekBar.setMax(100); //Max is 1.0
        slopeSeekBar.setMax(100); //Max is 100

        scaleSeekBar.setProgress(100); //Default is 1.0
        shadeSeekBar.setProgress(50); //Default is 0.5
        slopeSeekBar.setProgress(20); //Default is 20

        //Apply the filter with the initial values
        runFilter();
    }

    public static Bitmap applyFilterDefault(Bitmap bitmap)
    {
        // These arguments match the bar defaults: 100/100 gives scale 1.0, 50/100 gives shade 0.5,
        // and slope is 20.
        return (new ImageFilterVignette(0.5f, 0.5f, 1.0f, 0.5f, 20.0f)).apply(bitmap);
    }

    /**
     * For example, scale 150 gives 1.5, shade 30 gives 0.3, and slope 20 gives 20.0.
     */
    public Bitmap applyFilter(Bitmap bitmap)
    {
        //Return a new Bitmap with filter effect applied
        return (new ImageFilterVignette(0.5f, 0.5f, _scale.getProgress() / 100.0f, _shade.getProgress() / 100.0f, _slope.getProgress())).apply(bitmap);
    }

    void applyFilter()
    {
        //Apply filter directly to mBitmapOut
        (new ImageFilterVignette(0.5f, 0.5f, _scale.getProgress() / 100.0f, _shade.getProgress() / 100.0f, _slope.getProgress())).apply(mBitmapOut);
    }

    public void applyFilter(RSFilters rsFilters)
    {
        //Apply the filter to whatever bitmap is in RSFilters directly
        (new ImageFilterVignette(0.5f, 0.5f, _scale.getProgress() / 100.0f, _shade.getProgress() / 100.0f, _slope.getProgress())).apply(rsFilters);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        super.onProgressChanged(seekBar, progress, fromUser);

        int p = progress;
        TextView label = null;

        if(seekBar == _scale)
        {
            label = _scaleValue;
            // Only the label is offset. Progress 100, which is scale 1.0, shows 0, and progress 0
            // shows -100. The filter still receives progress divided by 100.
            p -= 100; //Offset so the scale label goes from -100 to +100
        }

        else if(seekBar == _shade)
        {
            label = _shadeValue;
        }

        else if(seekBar == _slope)
        {
            label = _slopeValue;
        }

        if(label != null)
        {
            //Update the unique label based on progress
            label.setText(": " + p);
        }
    }
}
