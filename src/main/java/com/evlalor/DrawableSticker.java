package com.evlalor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * Sticker that renders a Drawable through an offscreen bitmap at the drawable's intrinsic size.
 */
public class DrawableSticker extends Sticker {

    protected static final String TAG = "DrawableSticker";

    protected Drawable mDrawable;

    private Bitmap mBitmap;

    /** Create DrawableSticker.
     *
     * @param drawable drawable
     * @param matrix matrix
     */
    public DrawableSticker(Drawable drawable, Matrix matrix) {
        mDrawable = drawable;
        mMatrix = matrix;
    }

    /** Draw sticker.
     *
     * @param canvas canvas
     * @param paint paint
     */
    @Override
    public void draw(Canvas canvas, Paint paint) {
        // Frees the previous frame's bitmap before allocating a new one, so at most one bitmap is
        // held at a time.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        // Bitmap.createBitmap throws if either size is zero or negative. A drawable with no
        // intrinsic size reports -1, so the drawable needs a real intrinsic width and height.
        mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        Canvas bitmapCanvas = new Canvas(mBitmap);
        // The drawable paints only within its own bounds, so they are set to the whole bitmap.
        mDrawable.setBounds(0, 0, getWidth(), getHeight());
        mDrawable.draw(bitmapCanvas);

        // mMatrix places the bitmap on the target canvas. The drawable itself is drawn
        // untransformed.
        canvas.drawBitmap(mBitmap, mMatrix, paint);
    }

    /** Get drawable.
     *
     * @return drawable
     */
    public Drawable getDrawable() {
        return mDrawable;
    }

    /** Get drawable height.
     *
     * @return height
     */
    @Override
    public int getHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    /** Get drawable width.
     *
     * @return width
     */
    @Override
    public int getWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    /** Set drawable.
     *
     * @param drawable drawable
     */
    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    @Override
    public void load(Context context, String key, int id) {
        super.load(context, key, id);
    }

    @Override
    public void save(Context context, String key, int id) {
        super.save(context, key, id);
    }


    @Override
    public void release() {
        // After release, mDrawable is null, so this sticker must not be drawn or measured again.
        super.release();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mDrawable != null) {
            mDrawable = null;
        }
    }
}
