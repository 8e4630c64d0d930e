package com.brisavel.frameworkappsutils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
	/**
	 * The whole image behind a content or file Uri; null when its data is not an image. An image
	 * that cannot be opened throws.
	 */
	public static Bitmap getBitmapFromContentUri(ContentResolver contentResolver, Uri imageUri) throws IOException {
		try (InputStream in = contentResolver.openInputStream(imageUri)) {
			return BitmapFactory.decodeStream(in);
		}
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight)
			throws OutOfMemoryError {
		return resizeBitmap(bitmap, maxWidth, maxHeight, 0);
	}

	/**
	 * Shrinks the bitmap to fit maxWidth x maxHeight keeping the aspect ratio, then rotates it by
	 * rotation degrees. Example: 4000x3000 with a 1000x1000 limit gives 1000x750 (ratio 0.25).
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight, int rotation)
			throws OutOfMemoryError {
		int originalWidth = bitmap.getWidth();
		int originalHeight = bitmap.getHeight();
		int newWidth = originalWidth;
		int newHeight = originalHeight;

		// The limits apply to the rotated result, and a quarter turn makes the source width the
		// output height.
		if (rotation == 90 || rotation == 270) {
			int temp = maxWidth;
			maxWidth = maxHeight;
			maxHeight = temp;
		}

		boolean resize = false;

		// Already fits inside the maximum size: keep the original dimensions
		if (!(originalWidth <= maxWidth && originalHeight <= maxHeight)) {
			// Wider in proportion than the limits: fit to the maximum width
			if ((long) originalWidth * maxHeight > (long) originalHeight * maxWidth) {
				newWidth = maxWidth;
				float ratio = (float) newWidth / originalWidth;
				newHeight = (int) (originalHeight * ratio);
			} else {
				// Otherwise fit to the maximum height, which keeps the width inside its limit
				newHeight = maxHeight;
				float ratio = (float) newHeight / originalHeight;
				newWidth = (int) (originalWidth * ratio);
			}
			resize = true;
		}

		// The input instance itself is returned here, not a copy, so recycling it also invalidates
		// the result.
		if (!resize && rotation == 0) {
			return bitmap;
		} else {
			Bitmap scaledBitmap = null;

			if (rotation == 0) {
				scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth,
						newHeight, true);
			} else {
				Matrix matrix = new Matrix();

				// Scaling and rotation share one matrix, and createBitmap sizes the output to the
				// rotated bounds.
				float scaleWidth = ((float) newWidth) / originalWidth;
				float scaleHeight = ((float) newHeight) / originalHeight;

				matrix.postScale(scaleWidth, scaleHeight);
				matrix.postRotate(rotation);

				scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, originalWidth,
						originalHeight, matrix, true);
			}

			return scaledBitmap;
		}
	}
}
