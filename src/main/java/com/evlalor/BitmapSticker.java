/*
 * Draws a caller's bitmap through the matrix it was built with, so the sticker's size is the
 * bitmap's pixel size and moving the matrix moves it.
 */
package com.evlalor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Sticker that draws a bitmap at its own size through the sticker's matrix.
 */
public class BitmapSticker extends Sticker {

    private Bitmap mBitmap;

    public BitmapSticker(Bitmap bitmap, Matrix matrix) {
        mBitmap = bitmap;
        // The matrix is kept by reference, so the caller's object and getMatrix() are the same.
        mMatrix = matrix;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        canvas.drawBitmap(mBitmap, mMatrix, paint);
    }

    @Override
    public int getWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return mBitmap.getHeight();
    }

    /**
     * The bitmap belongs to the caller, so it is only let go, not recycled.
     */
    @Override
    public void release() {
        super.release();
        mBitmap = null;
    }
}
