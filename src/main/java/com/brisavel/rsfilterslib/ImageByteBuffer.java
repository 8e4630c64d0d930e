/*
 * Decodes an image from a stream or a file into the inherited native RGBA buffer, then turns it to
 * match the image's EXIF orientation. Each constructor calls a load method, which reads only the
 * bounds, sets width, height and size, and allocates four bytes per pixel. It then decodes
 * horizontal strips with a region decoder and appends each strip's pixels to the buffer, shrinking
 * the strip when memory runs out. If any exception escapes, it decodes the whole image at once
 * instead. Finally, orientate may swap the buffer and the dimensions.
 */
package com.brisavel.rsfilterslib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;

import com.brisavel.frameworkappsutils.ExifUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ImageByteBuffer extends RSFilters {

    // the maximum value width/height indicate that they do not impose any limit
    private static final int MAX = -1;

    public ImageByteBuffer (InputStream inputStream) throws IOException {
        load(inputStream);
    }

    /**
     * Passing MAX for both limits skips the downsampling loop, so the image is loaded at full
     * size.
     */
    public ImageByteBuffer (String path) throws IOException {
        load(path, MAX, MAX);
    }

    /**
     * If only one limit is MAX, that side compares against -1 and always passes, so the other
     * limit alone decides the sample size.
     */
    public ImageByteBuffer (String path, int maxWidth, int maxHeight) throws IOException {
        load(path, maxWidth, maxHeight);
    }

    /**
     * Load InputStream of an image into ByteBuffer of a bitmap
     * @param is image stream
     */
    private void load (InputStream is) throws IOException {

        // Each decode and the EXIF read start again at the beginning of the stream.
        if (!is.markSupported()) is = new BufferedInputStream(is);
        // The mark lets the bounds pass, every strip pass, the fallback and the EXIF read each
        // reset to the start; a BufferedInputStream grows its buffer to keep all bytes read since
        // the mark.
        is.mark(Integer.MAX_VALUE);

        // dimensions of the image without decoding it
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are decoded; only outWidth and outHeight are
        // filled in.
        BitmapFactory.decodeStream(is, null, options);
        width = options.outWidth;
        height = options.outHeight;
        // The long arithmetic avoids int overflow; 30000 x 20000 x 4 is 2.4e9 bytes, which is
        // above Integer.MAX_VALUE.
        size = (long) options.outWidth * options.outHeight * 4L;

        allocByteBuffer(size);

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Rect rect = new Rect(0, 0, width, height);

        try {
            do {
                // A new decoder is built from the stream on each outer pass, so the stream must be
                // back at the marked start.
                is.reset();
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
                Bitmap bitmapRegion = null;
                do {
                    try {
                        BitmapFactory.Options op = new BitmapFactory.Options();
                        op.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // This method never sets the sample size, so the default of 0 is copied,
                        // and Android treats 0 as 1 (no downsampling).
                        op.inSampleSize = options.inSampleSize;
                        bitmapRegion = decoder.decodeRegion(rect, op);

                        // copyPixelsToBuffer advances the buffer position, so each strip lands
                        // directly after the rows of the previous one.
                        bitmapRegion.copyPixelsToBuffer(byteBuffer);

                        if (bitmapRegion != null && !bitmapRegion.isRecycled()) bitmapRegion.recycle();

                        // The next strip runs from the end of the last one to the image bottom;
                        // when top reaches outHeight the outer loop ends.
                        rect.top = rect.bottom;
                        rect.bottom = options.outHeight;

                    } catch (OutOfMemoryError e) {
                        // Halves the strip that failed, e.g. rows 0 to 1000 become rows 0 to 500;
                        // bitmapRegion stays null, so the inner loop retries the smaller strip.
                        rect.bottom = rect.top + (rect.bottom - rect.top) / 2;
                    }
                } while (bitmapRegion == null);

                if (decoder != null && !decoder.isRecycled()) decoder.recycle();

            } while (rect.top < rect.bottom);
        } catch (Exception e) {
            // Fallback: decode the whole image in one bitmap and copy it from the current buffer
            // position.
            options.inJustDecodeBounds = false;
            is.reset();
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            if (bitmap == null) throw new IOException("Cannot decode the image stream");
            bitmap.copyPixelsToBuffer(byteBuffer);

            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();

        }

        // after loading, rotate the image if needed, according to its EXIF tag
        is.reset();
        // The EXIF orientation is read from the stream start; width and height must already hold
        // the decoded size.
        orientate(is);

    }

    /**
     * Load a file image into ByteBuffer of a bitmap, downsampling it so that it
     * does not go higher than maxWidth and maxHeight
     * @param path image file path
     */
    private void load (String path, int maxWidth, int maxHeight) throws IOException {

        // dimensions of the image without decoding it
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        width = options.outWidth;
        height = options.outHeight;

        android.util.Log.d("ImageByteBuffer", "outWidth:" + options.outWidth);
        android.util.Log.d("ImageByteBuffer", "outHeight:" + options.outHeight);

        options.inSampleSize = 1;

        // Example: 4000x3000 with a 1000x1000 limit goes to 2000x1500 at sample 2, then to
        // 1000x750 at sample 4, where width is no longer above 1000.
        if (maxWidth != MAX || maxHeight != MAX) {
            // adjust the sample size
            while (width > maxWidth && height > maxHeight) {
                options.inSampleSize *= 2;
                width = width / 2;
                height = height / 2;
            }
        }

        android.util.Log.d("ImageByteBuffer", "width:" + width);
        android.util.Log.d("ImageByteBuffer", "height:" + height);

        // in case of rounding, adjust the size
        if (options.inSampleSize > 1) {
            // When the division by the sample size leaves a fraction, one column or row is added.
            // For example, 4001 / 4 = 1000.25, so width goes from 1000 to 1001 and the buffer gets
            // room for it.
            if ((float) options.outWidth / options.inSampleSize % 1 != 0) width++;
            if ((float) options.outHeight / options.inSampleSize % 1 != 0) height++;
        }

        android.util.Log.d("ImageByteBuffer", "width:" + width);
        android.util.Log.d("ImageByteBuffer", "height:" + height);

        // size
        size = (long) width * height * 4L;

        // allocate the size for the ByteBuffer
        allocByteBuffer(size);

        // format
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // rectangle
        Rect rect = new Rect(0, 0, options.outWidth, options.outHeight);
        // The rectangle is in source pixels, not sampled ones, because decodeRegion takes source
        // coordinates and applies inSampleSize to the result.
        android.util.Log.d("ImageByteBuffer", "rect:" + rect);


        // decode the bitmap of the file and copy bitmap to ByteBuffer
        try {
            do {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
                Bitmap bitmapRegion = null;
                do {
                    try {
                        BitmapFactory.Options op = new BitmapFactory.Options();
                        op.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        op.inSampleSize = options.inSampleSize;
                        bitmapRegion = decoder.decodeRegion(rect, op);
                        // The width is taken from the bitmap actually decoded, replacing the
                        // estimate used to size the buffer.
                        width = bitmapRegion.getWidth();
                        android.util.Log.d("ImageByteBuffer", "width:" + width);

                        bitmapRegion.copyPixelsToBuffer(byteBuffer);

                        if (bitmapRegion != null && !bitmapRegion.isRecycled()) bitmapRegion.recycle();

                        rect.top = rect.bottom;
                        rect.bottom = options.outHeight;

                        android.util.Log.d("ImageByteBuffer1", "rect:" + rect);

                    } catch (OutOfMemoryError e) {
                        android.util.Log.d("ImageByteBuffer", e.getMessage());
                        // Halves the source-row span of the strip and retries it, as in the stream
                        // version.
                        rect.bottom = rect.top + (rect.bottom - rect.top) / 2;
                        android.util.Log.d("ImageByteBuffer2", "rect:" + rect);
                    }
                } while (bitmapRegion == null);

                if (decoder != null && !decoder.isRecycled()) decoder.recycle();

            } while (rect.top < rect.bottom);
        } catch (Exception e) {
            android.util.Log.d("ImageByteBuffer", e.getMessage());
            options.inJustDecodeBounds = false;
            // The fallback keeps the computed inSampleSize, so the full decode is downsampled like
            // the strips.
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) throw new IOException("Cannot decode " + path);

            android.util.Log.d("ImageByteBuffer", "bitmapDecodeFileWidth:" + bitmap.getWidth());
            android.util.Log.d("ImageByteBuffer", "bitmapDecodeFileHeight:" + bitmap.getHeight());


            bitmap.copyPixelsToBuffer(byteBuffer);

            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();

        }

        // after loading, rotate the image if needed, according to its EXIF tag
        orientate(path);

    }


    // orientate the image ByteBuffer according to the Exif tag
    private void orientate (InputStream is) {
        int rotation = ExifUtils.getExifOrientation(is);
        // For quarter turns the native call returns a new buffer: the old one is freed, the new
        // one replaces it, and width and height swap. For 180 the return value is not kept, and
        // the dimensions stay the same.
        if (rotation == 90 || rotation == 270) {
            Object temp = rotateNativeBuffer(byteBuffer, width, height, rotation);
            freeNativeBuffer(byteBuffer);
            byteBuffer = ((ByteBuffer) temp);
            int wt = width;
            width = height;
            height = wt;
        }
        else if (rotation == 180) rotateNativeBuffer(byteBuffer, width, height, rotation);
    }

    // orientate the image ByteBuffer according to the Exif tag
    private void orientate (String fileName) {
        int rotation = ExifUtils.getExifOrientation(fileName);
        // Same as the stream version, but the orientation is read from the file path.
        if (rotation == 90 || rotation == 270) {
            Object temp = rotateNativeBuffer(byteBuffer, width, height, rotation);
            freeNativeBuffer(byteBuffer);
            byteBuffer = ((ByteBuffer) temp);
            int wt = width;
            width = height;
            height = wt;
        }
        else if (rotation == 180) rotateNativeBuffer(byteBuffer, width, height, rotation);
    }

}
