/*
 * A sticker that shows any Drawable. On each draw it renders the drawable into an offscreen
 * ARGB_8888 bitmap of the drawable's intrinsic size, then draws that bitmap onto the target canvas
 * through the sticker's matrix. Width and height are read live from the drawable, so size changes
 * show on the next draw. release frees the bitmap and drops the drawable.
 */
package com.xiaopo.flying.stickerview.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class DrawableSticker extends Sticker {
  protected static final String TAG = "DrawableSticker";
  private Bitmap mBitmap;
  protected Drawable mDrawable;

  public DrawableSticker(Drawable drawable, Matrix matrix) {
    mDrawable = drawable;
    mMatrix = matrix;
  }

  @Override
  public void draw(Canvas canvas, Paint paint) {
    // The previous frame's bitmap is recycled and a new one is allocated on every draw, so a
    // changed intrinsic size is picked up. createBitmap throws if the width or height is zero.
    if (mBitmap != null) {
      mBitmap.recycle();
      mBitmap = null;
    }
    mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    Canvas imageCanvas = new Canvas(mBitmap);
    // The drawable's bounds are set to the bitmap size so it fills the offscreen canvas exactly.
    mDrawable.setBounds(0, 0, getWidth(), getHeight());
    mDrawable.draw(imageCanvas);

    // The matrix places the bitmap, so the drawable itself always draws at the origin.
    canvas.drawBitmap(mBitmap, mMatrix, paint);
  }

  @Override
  public int getWidth() {
    return mDrawable.getIntrinsicWidth();
  }

  @Override
  public int getHeight() {
    return mDrawable.getIntrinsicHeight();
  }

  @Override
  public void release() {
    super.release();
    // After release, mDrawable is null, so draw, getWidth and getHeight would dereference null.
    // Release must come last.
    if (mBitmap != null) {
      mBitmap.recycle();
      mBitmap = null;
    }
    if (mDrawable != null) {
      mDrawable = null;
    }
  }

  @Override
  public void save(Context context, String key, int id) {
    // Only delegates. Subclasses add their own data, as TextDrawableSticker does.
    super.save(context, key, id);
  }

  @Override
  public void load(Context context, String key, int id) {
    super.load(context, key, id);
  }

  public Drawable getDrawable() {
    return mDrawable;
  }

  public void setDrawable(Drawable drawable) {
    this.mDrawable = drawable;
  }
}
