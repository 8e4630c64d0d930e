// Stand-in for ML Kit selfie segmentation (not served by any registry; a model would outgrow all
// its callers). It measures each pixel's colour distance from the mean colour of the image's
// border: pixels far from it count as the person (foreground confidence near 1), pixels close to
// it as background. It works for a figure on a plain background, not for real photos.
package com.google.mlkit.vision.segmentation;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Segmenter {
    /** Colour distance (0..441) at which a pixel counts wholly as foreground. */
    private static final float FULL_DISTANCE = 96f;

    public Task<SegmentationMask> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        // Non-bitmap input fails here; ML Kit also accepts media images and byte buffers.
        if (bitmap == null) {
            return Tasks.forException(new IllegalArgumentException("Only bitmap input images are supported"));
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                    int c = pixels[y * w + x];
                    r += Color.red(c);
                    g += Color.green(c);
                    b += Color.blue(c);
                    n++;
                }
            }
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        for (int c : pixels) {
            double dr = Color.red(c) - (double) r / n;
            double dg = Color.green(c) - (double) g / n;
            double db = Color.blue(c) - (double) b / n;
            buffer.putFloat((float) Math.min(1.0, Math.sqrt(dr * dr + dg * dg + db * db) / FULL_DISTANCE));
        }
        buffer.rewind();
        return Tasks.forResult(new SegmentationMask(buffer, w, h));
    }
}
