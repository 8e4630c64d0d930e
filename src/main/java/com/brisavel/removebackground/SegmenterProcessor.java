package com.brisavel.removebackground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.Segmenter;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * ML Kit vision processor that runs selfie segmentation on an image and turns the resulting
 * mask into a bitmap, reported through a {@link ResultListener}.
 */
public class SegmenterProcessor extends VisionProcessorBase<SegmentationMask> {
    private static final String TAG = "SegmenterProcessor";
    private final Segmenter segmenter;

    //Variables to hold the segmentation information
    private int maskWidth;
    private int maskHeight;
    private Bitmap bitmap;
    private ResultListener resultListener;

    /**
     * Provide a result listener to know when we have fully processed an image
     */
    public interface ResultListener {
        void onSuccess(SegmenterProcessor processor);
        void onFailure(Exception e);
    }

    public SegmenterProcessor(Context context){
        // Defaults to stream mode.
        this(context, true);
    }

    public SegmenterProcessor(
            Context context,
            boolean isStreamMode) {
        super(context);

        SelfieSegmenterOptions.Builder builder = new SelfieSegmenterOptions.Builder();
        builder.setDetectorMode(isStreamMode ? SelfieSegmenterOptions.STREAM_MODE : SelfieSegmenterOptions.SINGLE_IMAGE_MODE);
        SelfieSegmenterOptions options = builder.build();
        segmenter = Segmentation.getClient(options);
        Log.d(TAG, "SegmenterProcessor created with option: " + options);
    }

    /**
     * Reads maskWidth * maskHeight floats of foreground confidence from the buffer's current
     * position. Each read advances it by 4 bytes, so a buffer can be read only once. A pixel
     * becomes opaque white when its background confidence is above 0.2. For example, foreground
     * 0.9 gives 0.1 and stays transparent.
     */
    private int[] maskColorsFromByteBuffer(ByteBuffer byteBuffer) {
        int[] colors = new int[maskWidth * maskHeight];

        boolean hasForeground = false;
        for (int i = 0; i < maskWidth * maskHeight; i++) {
            float backgroundConfidence = 1.0f - byteBuffer.getFloat();
            if (backgroundConfidence > 0.2) {
                colors[i] = Color.WHITE;
            } else {
                hasForeground = true;
            }
        }

        //If no pixel fell at or below the threshold, make the whole bitmap transparent.
        if(!hasForeground){
            Arrays.fill(colors, Color.TRANSPARENT);
        }

        return colors;
    }

    @Override
    protected Task<SegmentationMask> detectInImage(InputImage image) {
        return segmenter.process(image);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onFailure(Exception e) {
        Log.e(TAG, "Segmentation failed: " + e);
        // The listener is optional. Without one, the failure is only logged.
        if(resultListener != null){
            resultListener.onFailure(e);
        }
    }

    @Override
    public void onSuccess(SegmentationMask mask) {
        ByteBuffer maskBuffer = mask.getBuffer();
        // Both dimensions must be set before maskColorsFromByteBuffer, which sizes and walks the
        // pixel array from them.
        maskWidth = mask.getWidth();
        maskHeight = mask.getHeight();

        //Get the colors and call on the result
        int[] colors = maskColorsFromByteBuffer(maskBuffer);
        // The bitmap is replaced on each success. getBitmap() returns null until the first mask
        // arrives.
        bitmap = Bitmap.createBitmap(colors, maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
        if(resultListener != null){
            resultListener.onSuccess(this);
        }
    }

    public void setListener(ResultListener listener) {
        resultListener = listener;
    }
}
