/*
 * Subclasses supply detectInImage to start a detection and receive its outcome through onSuccess
 * or onFailure; processBitmap only wraps the bitmap, starts the task and filters late results.
 */
package com.brisavel.removebackground;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;

/**
 * Runs an ML Kit detector on still bitmaps and hands each result, on the main thread, to the
 * subclass's onSuccess or onFailure. Results that arrive after stop() are dropped.
 */
public abstract class VisionProcessorBase<T> {

    protected final Context context;
    /**
     * Set only by stop() and never cleared, so a stopped processor stays silent for good.
     */
    private boolean isShutdown;

    protected VisionProcessorBase(Context context) {
        this.context = context;
    }

    public void processBitmap(Bitmap bitmap) {
        // Rotation 0 tells the detector the bitmap is already upright; each call starts its own
        // task and delivers its own result.
        detectInImage(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(TaskExecutors.MAIN_THREAD, result -> {
                    // Checked when the result arrives, not when the call was made, so a detection
                    // started before stop() is still dropped.
                    if (!isShutdown) {
                        onSuccess(result);
                    }
                })
                .addOnFailureListener(TaskExecutors.MAIN_THREAD, e -> {
                    if (!isShutdown) {
                        onFailure(e);
                    }
                });
    }

    public void stop() {
        isShutdown = true;
    }

    protected abstract Task<T> detectInImage(InputImage image);

    protected abstract void onSuccess(T results);

    protected abstract void onFailure(Exception e);
}
