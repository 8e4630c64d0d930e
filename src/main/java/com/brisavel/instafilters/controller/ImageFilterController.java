package com.brisavel.instafilters.controller;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.brisavel.rsfilterslib.RSFilters;

/**
 * Base for per-filter controllers. It listens to seek bars and check boxes and reruns the filter
 * on every change, drawing the result into mImageView.
 */
public abstract class ImageFilterController implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	
	protected Bitmap mBitmapIn;
	protected Bitmap mBitmapOut;
	protected Bitmap mBitmapOutFinal;
	protected ImageView mImageView;
	
	private RenderScriptTask mCurrentTask;

	private final boolean isRunning = false;
	private final boolean lastRunning = false;
	public boolean isPreview = true;

	/** Reference width used to compute the default scale factor. */
	private static final float DEFAULT_DECODE_WIDTH = 640f;

	public interface OnPreviewListener {
		public void OnPreview(boolean isPreview);
	}

	private OnPreviewListener _onPreviewListener = null;

	public ImageFilterController() {
	}
		
	/**
	 * Recycles all three bitmaps and clears the fields. The null and isRecycled checks make a
	 * repeated call harmless. Subclasses store the caller's bitmap in mBitmapIn, so that bitmap is
	 * recycled here too.
	 */
	public void destroy() {
		if (mBitmapIn != null && !mBitmapIn.isRecycled())
			mBitmapIn.recycle();
		mBitmapIn = null;
		if (mBitmapOut != null && !mBitmapOut.isRecycled())
			mBitmapOut.recycle();
		mBitmapOut = null;
		if (mBitmapOutFinal != null && !mBitmapOutFinal.isRecycled())
			mBitmapOutFinal.recycle();
		mBitmapOutFinal = null;
	}

	/**
	 * Run the current filter with RenderScript to render the result image to screen.
	 */
	public void runFilter() {
		// Cancels any pending task before starting a new one, so fast slider moves queue only the
		// latest render. cancel(false) lets a doInBackground that has already started run to the
		// end.
		if (isPreview) {
			if (mCurrentTask != null) {
				mCurrentTask.cancel(false);
			}
			mCurrentTask = new RenderScriptTask();
			mCurrentTask.execute();
		}
		else {
			if (mBitmapOutFinal != null && !mBitmapOutFinal.isRecycled()) {
				mBitmapOutFinal = mBitmapIn.copy(Bitmap.Config.ARGB_8888, true);
				mImageView.setImageBitmap(mBitmapOutFinal);
			}
		}
	}

	/**
	 * Apply the current filter to the provided image and return the filtered image.
	 * 
	 * @param image - image to apply filter to
	 * @return filtered image
	 */
	public abstract Bitmap applyFilter(Bitmap image);

	/**
	 * Apply the current filter to the provided RSFilters object.
	 *
	 * @param filters - RSFilters object to apply filter to
	 */
	public abstract void applyFilter(RSFilters filters);

	// Applies the current filter to mBitmapOut in place
	abstract void applyFilter();

	public void setOnPreviewListener(OnPreviewListener onPreviewListener) {
		_onPreviewListener = onPreviewListener;
	}

	/**
	 * AsyncTask to run RenderScript calculations and render result image to screen.
	 */
	private class RenderScriptTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Set once the cancellation check has passed, so a task cancelled mid-render still shows
         * its finished result.
         */
        Boolean issued = false;

        @Override
		protected Integer doInBackground(Void... params) {
			if (isCancelled() == false) {
                issued = true;
				// Each run starts from a fresh copy of mBitmapIn, so filters never stack on
				// earlier output.
				mBitmapOut = mBitmapIn.copy(Bitmap.Config.ARGB_8888, true);
                applyFilter();
				mBitmapOutFinal = mBitmapOut.copy(Bitmap.Config.ARGB_8888, true);
                return 1;
			}
			return 0;
		}

        @Override
        protected void onCancelled(Integer result) {
            if (issued)
                updateView(result);
        }

		@Override
		protected void onPostExecute(Integer result) {
            updateView(result);
        }

        void updateView(Integer result) {
            // 0 means the task was cancelled before doing any work, so nothing is drawn.
            if (result == 1) {
                if (mBitmapOutFinal != null && !mBitmapOutFinal.isRecycled()) {
                    mImageView.setImageBitmap(mBitmapOutFinal);
                    mImageView.invalidate();
                }
            }
        }
	}

	/**
	 * Ratio of the given image's width to mBitmapIn's width, used to scale pixel-sized settings.
	 * For example, a 2000-wide image against a 500-wide input gives 4.0.
	 */
	protected float getScaleFactor(Bitmap image) {
		return (float)image.getWidth() / mBitmapIn.getWidth();
	}

	protected float getScaleFactor(RSFilters image) {
		return (float)image.getWidth() / mBitmapIn.getWidth();
	}

	/**
	 * Scale against the 640-pixel reference width. For example, a 1280-wide bitmap gives 2.0.
	 */
	public static float getScaleDefaultFactor(Bitmap bitmap){
		return bitmap.getWidth() / DEFAULT_DECODE_WIDTH;
	}

	/* -- On Change Listener Methods -- */

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		runFilter();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		runFilter();
	}

	public enum FILTER {
		HUE_SATURATION,
		COLOR_BALANCE,
		EDGE_DOG,
		EXPOSURE,
		FLIP,
		GLOW,
		LEVELS,
		PIXELATE,
		SEPIA,
		SHARPEN,
		BLUR,
		THRESHOLD,
		VIGNETTE,
		POSTERIZE
	}
}
