/*
 * Loads an image in passes: one reads only its size, the next decodes it with a power-of-two
 * sample size, and a final scale brings it within the bounds. open supplies a fresh stream for
 * each pass, reading file Uris and bare paths directly and anything else through the
 * ContentResolver.
 */
package com.brisavel.frameworkappsutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image from a content or file Uri, or from a plain path parsed as a Uri.
 */
public class DecodeUtils {

    private static InputStream open(Context context, Uri uri) throws IOException {
        // A Uri without a scheme, such as a bare path, is read as a file.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Returns the image scaled down to fit maxWidth x maxHeight, keeping its aspect ratio, or
     * whole when a bound is not positive (-1, -1 means no bound); null when it cannot be read.
     */
    public static Bitmap decode(Context context, Uri uri, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = open(context, uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            boolean bounded = maxWidth > 0 && maxHeight > 0;
            int sample = 1;
            // Doubles the sample while the halved size still covers both bounds, so the decode
            // never drops below the target. A 4000 x 3000 image into 1000 x 1000 gets sample 2
            // (2000 x 1500), since 4000/4 = 1000 passes but 3000/4 = 750 does not.
            while (bounded && options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
                sample *= 2;
            }
            // A fresh Options object drops inJustDecodeBounds, so this pass returns pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = open(context, uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null || !bounded || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
                return bitmap;
            }
            // The smaller ratio keeps the whole image inside both bounds: 2000 x 1500 into 1000 x
            // 1000 scales by 0.5 to 1000 x 750.
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        } catch (IOException | RuntimeException e) {
            Log.e("DecodeUtils", "Cannot decode " + uri + ": " + e);
            return null;
        }
    }
}
