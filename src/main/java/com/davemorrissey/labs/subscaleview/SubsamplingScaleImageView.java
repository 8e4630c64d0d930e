/*
 * Decodes an image into sourceBitmap, shows it directly or as a rotated copy kept in
 * orientedBitmap, and turns touches into an image matrix. startGesture records a baseline (matrix,
 * finger midpoint, finger spread) whenever the number of fingers changes; each move rebuilds the
 * matrix from that baseline instead of adding to the last one, and fitToBounds then keeps the
 * image filling or centred in the view. recycle and showOriented share one rule: the bitmap on
 * screen is not recycled while shown, and the source is freed once.
 */
package com.davemorrissey.labs.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.brisavel.frameworkappsutils.DecodeUtils;
import com.brisavel.imageviewmask.ImageViewMask;

/**
 * The project's own scale image view: an ImageViewMask that reads its image from an ImageSource,
 * scaled to the screen size, shows it at an orientation, and lets one finger pan and two
 * fingers zoom it, never smaller than fitting the view.
 */
public class SubsamplingScaleImageView extends ImageViewMask {

    public static final int ORIENTATION_0 = 0;

    private boolean panEnabled = true;
    private boolean zoomEnabled = true;
    /**
     * Decoded bitmap owned by this view; orientedBitmap is the one on screen and is the same
     * object when no rotation applies, which the identity checks rely on.
     */
    private Bitmap sourceBitmap;
    private Bitmap orientedBitmap;
    private int orientation = ORIENTATION_0;

    /**
     * Gesture baseline written by startGesture and read by every following move.
     */
    private final Matrix startMatrix = new Matrix();
    private float startX;
    private float startY;
    private float startDistance;

    public SubsamplingScaleImageView(Context context) {
        super(context);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Decodes the image at once, scaled down to fit a square of the screen's larger side. An image
     * that cannot be read leaves the view empty.
     */
    public void setImage(ImageSource imageSource) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: a 1080 x 2340 screen decodes to fit 2340 x 2340.
        int target = Math.max(metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = DecodeUtils.decode(getContext(), imageSource.getUri(), target, target);
        // The new bitmap is decoded before the old ones are recycled; recycle also clears the
        // view, so no freed bitmap is drawn.
        recycle();
        sourceBitmap = bitmap;
        showOriented();
    }

    /**
     * Rotates the shown image clockwise by 0, 90, 180 or 270 degrees from the image set.
     */
    public void setOrientation(int degrees) {
        // Any value reaches setRotate; multiples of 360, negative ones included, skip the copy.
        orientation = degrees;
        showOriented();
    }

    private void showOriented() {
        Bitmap shown = sourceBitmap;
        if (sourceBitmap != null && orientation % 360 != 0) {
            Matrix rotation = new Matrix();
            rotation.setRotate(orientation);
            // Rotating about the origin works because createBitmap sizes the result to the rotated
            // bounds; true turns on filtering.
            shown = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), rotation, true);
        }
        // The new bitmap is shown before the previous copy is recycled, so the view never holds a
        // freed one.
        setImageBitmap(shown);
        if (shown == null) {
            // ImageView keeps an empty BitmapDrawable for a null bitmap.
            setImageDrawable(null);
        }
        // Only a separate rotated copy is freed; when the previous shown bitmap was the source, it
        // is still in use.
        if (orientedBitmap != null && orientedBitmap != sourceBitmap) {
            orientedBitmap.recycle();
        }
        orientedBitmap = shown;
    }

    public void setPanEnabled(boolean panEnabled) {
        this.panEnabled = panEnabled;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    /**
     * Empties the view and frees the bitmaps decoded by setImage.
     */
    public void recycle() {
        // Clearing the view first keeps it from drawing bitmaps that are recycled next.
        setImageBitmap(null);
        if (orientedBitmap != null && orientedBitmap != sourceBitmap) {
            orientedBitmap.recycle();
        }
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        // Nulling both makes a second recycle call do nothing.
        orientedBitmap = null;
        sourceBitmap = null;
    }

    /**
     * Mask strokes and the view's own handling come first. Otherwise a drag pans and a pinch zooms
     * around the fingers' first midpoint, each only while enabled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (super.onTouchEvent(event)) {
            return true;
        }
        // With both gestures off or no image, the event is declined so a parent can take it.
        if ((!panEnabled && !zoomEnabled) || getDrawable() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            // Every change in finger count resets the baseline from the current matrix, so adding
            // or lifting a finger mid-gesture does not make the image jump. Consuming ACTION_DOWN
            // is what brings the later events of the gesture here.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                startGesture(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Each move starts again from the baseline, so the corrections of fitToBounds do
                // not build up across moves.
                Matrix matrix = new Matrix(startMatrix);
                if (event.getPointerCount() > 1 && zoomEnabled && startDistance > 0) {
                    // Example: fingers 200 apart at the start and 300 now scale by 1.5 about the
                    // starting midpoint; the midpoint's travel is added as a pan when panning is
                    // on. A zero startDistance, left by a baseline taken with one finger, skips
                    // the zoom.
                    float scale = distance(event) / startDistance;
                    matrix.postScale(scale, scale, startX, startY);
                    if (panEnabled) {
                        matrix.postTranslate(midX(event) - startX, midY(event) - startY);
                    }
                } else if (event.getPointerCount() == 1 && panEnabled) {
                    matrix.postTranslate(event.getX() - startX, event.getY() - startY);
                }
                fitToBounds(matrix);
                // The MATRIX scale type makes ImageView draw with the matrix set next.
                setScaleType(ScaleType.MATRIX);
                setImageMatrix(matrix);
                return true;
            // Up, cancel and other actions are consumed without change; the last matrix stays.
            default:
                return true;
        }
    }

    /**
     * Takes the current matrix and finger positions as the gesture's start. On ACTION_POINTER_UP
     * the lifted finger is left out.
     */
    private void startGesture(MotionEvent event) {
        startMatrix.set(getImageMatrix());
        // -1 when no finger is lifting, so none is skipped.
        int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0, y = 0;
        int count = 0;
        int first = -1;
        // At most the first two remaining pointers are used: with three fingers and the second
        // lifting, pointers 0 and 2 form the baseline.
        for (int i = 0; i < event.getPointerCount() && count < 2; i++) {
            if (i == lifted) continue;
            x += event.getX(i);
            y += event.getY(i);
            if (first < 0) {
                first = i;
            } else {
                float dx = event.getX(i) - event.getX(first);
                float dy = event.getY(i) - event.getY(first);
                startDistance = (float) Math.sqrt(dx * dx + dy * dy);
            }
            count++;
        }
        // A single remaining finger gives a zero spread, which a move reads as pan only. count is
        // at least one, as a pointer-up event always leaves a finger down.
        if (count < 2) {
            startDistance = 0;
        }
        startX = x / count;
        startY = y / count;
    }

    /**
     * Spread and midpoint below use pointers 0 and 1 of the current event.
     */
    private float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private float midX(MotionEvent event) {
        return (event.getX(0) + event.getX(1)) / 2;
    }

    private float midY(MotionEvent event) {
        return (event.getY(0) + event.getY(1)) / 2;
    }

    /**
     * Grows the image back to fit the view when it became smaller on both axes, then centres it
     * on each axis where it is smaller than the view and keeps the view covered where it is
     * larger.
     */
    private void fitToBounds(Matrix matrix) {
        Drawable drawable = getDrawable();
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The drawable's own rectangle mapped through the candidate matrix shows where the image
        // would land in the padded content area.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        // Example: a 1000 x 800 area and an image mapped to 500 x 300 scale by min(2, 2.67) = 2 to
        // 1000 x 600; the rectangle is mapped again so the translation uses the new size. An image
        // smaller on one axis only is not grown.
        if (bounds.width() < viewWidth && bounds.height() < viewHeight && bounds.width() > 0 && bounds.height() > 0) {
            float scale = Math.min(viewWidth / bounds.width(), viewHeight / bounds.height());
            matrix.postScale(scale, scale, bounds.centerX(), bounds.centerY());
            bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(bounds);
        }
        matrix.postTranslate(offset(bounds.left, bounds.right, viewWidth), offset(bounds.top, bounds.bottom, viewHeight));
    }

    private static float offset(float start, float end, float size) {
        // Content that fits is centred: 600 high in 800 moves its top to 100. Otherwise a gap at
        // the start or end is closed: start 50, end 1550 in 1000 shifts by -50; content already
        // covering the view stays.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
