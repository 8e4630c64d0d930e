package com.brisavel.instafilters.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavel.instafilters.filter.ImageFilterLevels;
import com.brisavel.rsfilterslib.RSFilters;

/**
 * Controller for the levels filter. Five seek bars feed the ImageFilterLevels arguments, and each
 * bar has a label that shows its value.
 */
public class UIControllerLevels extends ImageFilterController
{
    private final TextView _inBlackValue, _outBlackValue, _inWhiteValue, _outWhiteValue, _saturationValue;
    private final SeekBar _inBlack, _outBlack, _inWhite, _outWhite, _saturation;

    public UIControllerLevels(ImageView imageView, Bitmap bitmap, SeekBar inBlackSeekBar, SeekBar outBlackSeekBar, SeekBar inWhiteSeekBar, SeekBar outWhiteSeekBar, SeekBar saturationSeekBar, TextView inBlackValue, TextView outBlackValue, TextView inWhiteValue, TextView outWhiteValue, TextView saturationValue)
    {
        mBitmapIn = bitmap;
        // Mutable ARGB_8888 copy, because applyFilter() writes into mBitmapOut in place while
        // mBitmapIn stays unchanged.
        mBitmapOut = mBitmapIn.copy(Bitmap.Config.ARGB_8888, true);
        mImageView = imageView;
        _inBlackValue = inBlackValue;
        _outBlackValue = outBlackValue;
        _inWhiteValue = inWhiteValue;
        _outWhiteValue = outWhiteValue;
        _saturationValue = saturationValue;

        // Every bar is assigned before the first setProgress starts a preview that reads them all.
        _inBlack = inBlackSeekBar;
        _outBlack = outBlackSeekBar;
        _inWhite = inWhiteSeekBar;
        _outWhite = outWhiteSeekBar;
        _saturation = saturationSeekBar;
        // The listener is set before setProgress so the change reaches onProgressChanged.
        inBlackSeekBar.setOnSeekBarChangeListener(this);
        inBlackSeekBar.setMax(255); //Max is 255
        inBlackSeekBar.setProgress(0); //Default is 0

        outBlackSeekBar.setOnSeekBarChangeListener(this);
        outBlackSeekBar.setMax(255); //Max is 255
        outBlackSeekBar.setProgress(0); //Default is 0

        inWhiteSeekBar.setOnSeekBarChangeListener(this);
        // setMax must come before setProgress. SeekBar clamps progress to the current max, so 255
        // set under the default max of 100 would become 100.
        inWhiteSeekBar.setMax(255); //Max is 255
        inWhiteSeekBar.setProgress(255); //Default is 255

        outWhiteSeekBar.setOnSeekBarChangeListener(this);
        outWhiteSeekBar.setMax(255); //Max is 255
        outWhiteSeekBar.setProgress(255); //Default is 255

        saturationSeekBar.setOnSeekBarChangeListener(this);
        saturationSeekBar.setMax(200); //Max is 2.0
        saturationSeekBar.setProgress(100); //Default is 1.0

        //Apply the filter with the initial values
        runFilter();
    }

    public static Bitmap applyFilterDefault(Bitmap bitmap)
    {
        // Fixed preset that ignores the seek bars. It differs from the slider defaults set in the
        // constructor.
        return (new ImageFilterLevels(50.0f, 0.0f, 200.0f, 255.0f, 1.5f)).apply(bitmap);
    }

    /**
     * All three applyFilter variants build the filter from the same expressions and must change
     * together. Saturation maps progress 0..200 to 0.0..2.0, e.g. 150 gives 1.5.
     */
    public Bitmap applyFilter(Bitmap bitmap)
    {
        //Return a new Bitmap with filter effect applied
        return (new ImageFilterLevels(_inBlack.getProgress(), _outBlack.getProgress(), _inWhite.getProgress(), _outWhite.getProgress(), _saturation.getProgress() / 100.0f)).apply(bitmap);
    }

    void applyFilter()
    {
        //Apply filter directly to mBitmapOut
        (new ImageFilterLevels(_inBlack.getProgress(), _outBlack.getProgress(), _inWhite.getProgress(), _outWhite.getProgress(), _saturation.getProgress() / 100.0f)).apply(mBitmapOut);
    }

    public void applyFilter(RSFilters rsFilters)
    {
        //Apply the filter to whatever bitmap is in RSFilters directly
        (new ImageFilterLevels(_inBlack.getProgress(), _outBlack.getProgress(), _inWhite.getProgress(), _outWhite.getProgress(), _saturation.getProgress() / 100.0f)).apply(rsFilters);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        super.onProgressChanged(seekBar, progress, fromUser);

        int p = progress;
        TextView label = null;

        if(seekBar == _inBlack)
        {
            label = _inBlackValue;
        }

        else if(seekBar == _outBlack)
        {
            label = _outBlackValue;
        }

        else if(seekBar == _inWhite)
        {
            label = _inWhiteValue;
        }

        else if(seekBar == _outWhite)
        {
            label = _outWhiteValue;
        }

        else if(seekBar == _saturation)
        {
            // Only the label is offset. The filter still reads raw progress, so 150 shows ": 50"
            // while the filter gets 1.5.
            label = _saturationValue;
            p -= 100; //Offset so the saturation label goes from -100 to +100
        }

        // A bar this class does not own leaves label null, and no text changes.
        if(label != null)
        {
            //Update the unique label based on progress
            label.setText(": " + p);
        }
    }
}
