/*
 * Saves and restores the image editor's state in the app's preferences through
 * `ConfigurationManager`. Each call builds its own manager from the host activity and its app-name
 * preference file, so no handle is kept open between calls. The stored state is the picked image
 * path, its transform matrix, background, frame image and frame bounds, mask shape, blur, border
 * and shadow flags, and a "take" path. `restoreImageData` fills the in-memory fields and returns
 * the instance. `saveImageData` writes the current `StickerView` state and then shows or hides a
 * background view.
 */
package com.evlalor;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import com.brisavel.frameworkappsads.FrameworkAppsActivityAds;
import com.brisavel.frameworkappsutils.ConfigurationManager;
import com.brisavel.imageviewmask.ImageViewMask;
import com.bumptech.glide.samples.gallery.ImagePickerDialogFragment;

public class ImageData {

	/**
	 * The matrix is stored under "image0" to "image8", one key per value, while the path uses the
	 * bare "image" key, so the two never overwrite each other.
	 */
	public static final String IMAGE_MATRIX_PREFERENCE_KEY = "image";
	private static final String IMAGE_PATH_PREFERENCE_KEY = "image";
	private static final String BACKGROUND_PREFERENCE_KEY = "background";
	private static final String TAKE_PATH_PREFERENCE_KEY = "take";
	private static final String MASK_PREFERENCE_KEY = "shape";
	private static final String BLUR_PREFERENCE_KEY = "blur";
	private static final String BORDER_PREFERENCE_KEY = "border";
	private static final String SHADOW_PREFERENCE_KEY = "shadow";
    private static final String FRAME_PREFERENCE_KEY = "frame";
    private static final String FRAMEX1_PREFERENCE_KEY = "frameX1";
    private static final String FRAMEX2_PREFERENCE_KEY = "frameX2";
    private static final String FRAMEY1_PREFERENCE_KEY = "frameY1";
    private static final String FRAMEY2_PREFERENCE_KEY = "frameY2";

	private FrameworkAppsActivityAds frameworkAppsActivityAds;
	private String path;
	private String background;
    private String frame;
	private Matrix matrix = new Matrix();
    /**
     * The frame bounds default to the 0,0,512,512 rectangle, and `withFrame` treats exactly this
     * rectangle as meaning no frame is set.
     */
    private int frameX1 = 0;
    private int frameY1 = 0;
    private int frameX2 = 512;
    private int frameY2 = 512;
	private StickerView imageView;

	/**
	 * The context must be a `FrameworkAppsActivityAds` or the cast throws `ClassCastException`.
	 * That activity supplies both the `Context` and the preference file name for every read and
	 * write below.
	 */
	public ImageData(Context context, StickerView imageView) {
		frameworkAppsActivityAds = ((FrameworkAppsActivityAds) context);
		this.imageView = imageView;
	}

	/**
	 * `Matrix.getValues` yields nine floats, each written under its index suffix. A null matrix is
	 * first replaced by a fresh identity `Matrix`, so saving never throws on a null field.
	 */
	private void saveImageMatrix() {
		ConfigurationManager preference = new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs());
		float[] values = new float[9];
		if (matrix == null) matrix = new Matrix();
		matrix.getValues(values);
		for (int i = 0; i < 9; i++) {
			preference.putFloat(IMAGE_MATRIX_PREFERENCE_KEY + i, values[i]);
		}
	}

	private void saveImagePath() {
		new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs()).putString(IMAGE_PATH_PREFERENCE_KEY, path);
	}

	public String getBackground() {
		return background;
	}

	public String getFrame() {
		return frame;
	}

    public Rect getFrameRect() {
        return new Rect(frameX1, frameY1, frameX2, frameY2);
    }

	public Matrix getMatrix() {
		return matrix;
	}

	public String getPath() {
		return path;
	}

	public Boolean restoreBackgroundBlurred() {
		return new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs()).getBoolean(BLUR_PREFERENCE_KEY, false);
	}

	public Boolean restoreImageBorder() {
		return new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs()).getBoolean(BORDER_PREFERENCE_KEY, false);
	}

	/**
	 * Overwrites the fields from preferences, using defaults when a key is absent: null path and
	 * frame, white background "#ffffffff", frame bounds 0,0,512,512. Matrix entries that were
	 * never saved read as 0, so a first run yields an all-zero matrix rather than identity.
	 * Returns `this` so the call can be chained.
	 */
	public ImageData restoreImageData() {
		ConfigurationManager preference = new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs());
		path = preference.getString(IMAGE_PATH_PREFERENCE_KEY, null);
		float[] values = new float[9];
		for (int i = 0; i < 9; i++) {
			values[i] = preference.getFloat(IMAGE_MATRIX_PREFERENCE_KEY + i, 0);
		}
		matrix = new Matrix();
		matrix.setValues(values);
		background = preference.getString(BACKGROUND_PREFERENCE_KEY, "#ffffffff");
        frame = preference.getString(FRAME_PREFERENCE_KEY, null);
        frameX1 = preference.getInt(FRAMEX1_PREFERENCE_KEY, 0);
        frameY1 = preference.getInt(FRAMEY1_PREFERENCE_KEY, 0);
        frameX2 = preference.getInt(FRAMEX2_PREFERENCE_KEY, 512);
        frameY2 = preference.getInt(FRAMEY2_PREFERENCE_KEY, 512);
		return this;
	}

	/**
	 * Returns null when no shape name or an empty one is stored. A name that is not an enum
	 * constant falls back to `CircleComplete` and resets the saved shape factor progress to 100.
	 */
	public ImageViewMask.Shape restoreImageMask() {
		ConfigurationManager preference = new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs());
		String shapeString = preference.getString(MASK_PREFERENCE_KEY, null);
		if (shapeString != null && !shapeString.equals("")) {
			ImageViewMask.Shape shape = ImageViewMask.Shape.CircleComplete;
			try {
				shape = ImageViewMask.Shape.valueOf(shapeString);
			} catch (Exception e) {
				// unknown shape name: reset the shape factor to default
				ImagePickerDialogFragment.saveImageShapeFactorProgress(frameworkAppsActivityAds, 100);
			}
			return shape;
		}
		return null;
	}

	public Boolean restoreImageShadow() {
		return new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs()).getBoolean(SHADOW_PREFERENCE_KEY, false);
	}

	public String restoreImageTakePath() {
		return new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs()).getString(TAKE_PATH_PREFERENCE_KEY, null);
	}

	public void saveBackgroundBlurred(Boolean blurred) {
		new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs()).putBoolean(BLUR_PREFERENCE_KEY, blurred);
	}

	public void saveBackgroundImage(String background) {
		new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs()).putString(BACKGROUND_PREFERENCE_KEY, background);
	}

    public void saveFrameImage(String frame) {
        new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs()).putString(FRAME_PREFERENCE_KEY, frame);
    }

    /**
     * A null rectangle is stored as 0,0,512,512, which makes `withFrame` return false. The bounds
     * go both to preferences and to the frame fields of the `ImageData` referenced by the
     * `StickerView`. `withFrame` and `getFrameRect` on that instance therefore see them without a
     * restore.
     */
    public void saveFrameRect(Rect frame) {
        if (frame == null) {
            frame = new Rect(0, 0, 512, 512);
        }
        ConfigurationManager preference = new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs());
        preference.putInt(FRAMEX1_PREFERENCE_KEY, frame.left);
        preference.putInt(FRAMEY1_PREFERENCE_KEY, frame.top);
        preference.putInt(FRAMEX2_PREFERENCE_KEY, frame.right);
        preference.putInt(FRAMEY2_PREFERENCE_KEY, frame.bottom);
        imageView.imageData.frameX1 = frame.left;
        imageView.imageData.frameY1 = frame.top;
        imageView.imageData.frameX2 = frame.right;
        imageView.imageData.frameY2 = frame.bottom;
    }

    /**
     * Writes the bounds first and then the frame image name.
     */
    public void saveFrameRectImage(Rect frameRect, String frame) {
        saveFrameRect(frameRect);
        saveFrameImage(frame);
    }

	public void saveImageBorder(Boolean border) {
		new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs()).putBoolean(BORDER_PREFERENCE_KEY, border);
	}

	/**
	 * Path and matrix update both the fields and preferences. Mask, shadow and border are copied
	 * from the `StickerView`'s current state, while the blur flag comes from the argument.
	 */
	public void saveImageData(String path, Matrix matrix, boolean isBlur, ImageView backgroundImageView) {
		this.path = path;
		saveImagePath();
		this.matrix = matrix;
		saveImageMatrix();
		saveImageMask(imageView.shape);
		saveBackgroundBlurred(isBlur);
		saveImageShadow(imageView.isShadow);
		saveImageBorder(imageView.isBorder);

        // show background image view only when there is no image
		if (backgroundImageView != null) {
			// Because the check uses `||`, any non-null matrix hides the background view even when
			// the path is null.
			if (path != null || matrix != null) {
				backgroundImageView.setVisibility(View.GONE);
			} else {
				backgroundImageView.setVisibility(View.VISIBLE);
			}
		}
	}

	public void saveImageMask(ImageViewMask.Shape shape) {
		new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs()).putString(MASK_PREFERENCE_KEY, shape != null ? shape.name() : null);
	}

	public void saveImageMatrix(Matrix matrix) {
		this.matrix = matrix;
		saveImageMatrix();
	}

	public void saveImageShadow(Boolean shadow) {
		new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs()).putBoolean(SHADOW_PREFERENCE_KEY, shadow);
	}

	public void saveImageTakePath(String path) {
		new ConfigurationManager(frameworkAppsActivityAds, frameworkAppsActivityAds.getAppNamePrefs()).putString(TAKE_PATH_PREFERENCE_KEY, path);
	}

    /**
     * True when any edge differs from the default. For example, 0,0,512,400 gives true, while
     * 0,0,512,512 gives false.
     */
    public boolean withFrame() {
        return ((imageView.imageData.frameX1 != 0) || (imageView.imageData.frameY1 != 0) || (imageView.imageData.frameX2 != 512) || (imageView.imageData.frameY2 != 512));
    }

}
