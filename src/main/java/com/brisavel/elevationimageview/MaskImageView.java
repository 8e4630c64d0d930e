/*
 * Shows a bitmap with parts cut away by a mask, and lets the user edit that mask with finger
 * strokes that can be undone and redone. Each redraw starts again from scratch. It copies the
 * source bitmap and the scaled mask, replays every stroke on the cuts stack into the mask, adds
 * the stroke in progress, then removes masked pixels from the image copy with DST_OUT. On release
 * a stroke is pushed with a copy of its paint and its view-to-bitmap matrix, so undo and redo only
 * move entries between two stacks and redraw. Callers must set the image before the mask, and the
 * buttons before any stroke, undo or redo.
 */
package com.brisavel.elevationimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Stack;

public class MaskImageView extends AppCompatImageView {

    public static int SHADOW_COLOR = 0xC0000000, SHADOW_LEVEL = 10, BORDER_COLOR = 0xffffffff;
    public static double BORDER_WIDTH = 10;

    /**
     * MOVE leaves touches to the base view. MANUAL_ERASE paints opaque white into the mask, which
     * removes image pixels. MANUAL_DRAW clears mask pixels, which restores the image.
     */
    public enum DrawViewAction {MANUAL_ERASE, MANUAL_DRAW, MOVE}

    /**
     * Set while a second finger is down, so the stroke ended by the next release is popped again.
     */
    boolean undoLast = false;
    /**
     * Added to every touch y before it is stored or drawn.
     */
    int offsetY = 0;
    private Bitmap editBitmap;
    private Bitmap editMask;
    private Bitmap originalMask;
    private Paint pathPaint;
    private float pathX, pathY;
    private static final float TOUCH_TOLERANCE = 4;
    private Bitmap originalBitmap;
    private int strokeWidth = 30;
    private Path livePath;
    private LinearLayout undoButton, redoButton;
    private Paint brushPaint;
    /**
     * Each entry holds a paint copy, a stroke path in view coordinates, and the matrix that mapped
     * view to bitmap coordinates when the stroke ended.
     */
    private final Stack<Pair<Paint, Pair<Path, Matrix>>> cuts = new Stack<>();
    private final Stack<Pair<Paint, Pair<Path, Matrix>>> undoneCuts = new Stack<>();
    /**
     * Replaced by a new object on every redraw, so matrices already stored in cuts never change.
     */
    private Matrix currentMatrix;
    private DrawViewAction currentAction;
    private Paint paint;
    private Xfermode xfermode;

    BitmapDrawable transparentBitmapDrawable;

    public void setBackgroundTransparent(BitmapDrawable transparentDrawable) {
        transparentBitmapDrawable = transparentDrawable;
    }

    public void setButtons(LinearLayout undo, LinearLayout redo) {
        undoButton = undo;
        redoButton = redo;
    }

    /**
     * Starts in MOVE mode. pathPaint stays null until setStrokeWidth runs, which setImageMask
     * does.
     */
    public MaskImageView(Context context) {
        super(context);
        livePath = new Path();
        brushPaint = new Paint();
        currentMatrix = new Matrix();
        currentAction = DrawViewAction.MOVE;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        livePath = new Path();
        brushPaint = new Paint();
        currentMatrix = new Matrix();
        currentAction = DrawViewAction.MOVE;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    }

    public MaskImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        livePath = new Path();
        brushPaint = new Paint();
        currentMatrix = new Matrix();
        currentAction = DrawViewAction.MOVE;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    }

    /**
     * Forces an alpha channel so that DST_OUT can make pixels transparent. originalBitmap stays
     * the untouched source that each redraw copies.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null)
            bitmap.setHasAlpha(true);
        originalBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public void setCurrentAction(DrawViewAction action) {
        currentAction = action;
    }


    /**
     * originalBitmap must already be set, or the scaling and copying fail. A new mask discards all
     * undo and redo history.
     */
    public void setImageMask(Bitmap bitmap) {
        cuts.clear();
        undoneCuts.clear();
        if (bitmap == null) {
            originalMask = null;
            editBitmap = null;
            return;
        }
        originalMask = scaleToImage(bitmap);
        // The copy is mutable, because a Canvas can only draw into a mutable bitmap.
        originalMask = originalMask.copy(originalMask.getConfig(), true);
        editMask = scaleToImage(bitmap);
        editMask = editMask.copy(editMask.getConfig(), true);
        editBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
        super.setImageBitmap(editBitmap);
        setStrokeWidth(20);
    }

    public Bitmap getImageMask() {
        return editMask;
    }

    private float updateImageBitmap(Canvas canvas) {
        if (originalBitmap == null || originalMask == null || editBitmap == null) {
            return 1;
        }
        // Fresh copies each frame mean the mask always equals the original plus a replay of the
        // current cuts stack.
        editBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
        editMask = originalMask.copy(originalMask.getConfig(), true);
        super.setImageBitmap(editBitmap);

        Canvas imageCanvas = new Canvas(editBitmap);
        Canvas maskCanvas = new Canvas(editMask);

        float[] v = new float[9];
        new Matrix(getImageMatrix()).getValues(v);
        // Only the x scale is read, so the mapping is correct only when both axes share one scale
        // and there is no rotation or skew.
        float scale = v[Matrix.MSCALE_X];
        float translateX = v[Matrix.MTRANS_X];
        float translateY = v[Matrix.MTRANS_Y];

        // Maps view coordinates back to bitmap coordinates
        currentMatrix = new Matrix();
        // Example: scale 2 and translation (100, 50) map view point (300, 250) to (200, 200), then
        // to bitmap point (100, 100).
        currentMatrix.postTranslate(-translateX, -translateY);
        currentMatrix.postScale(1 / scale, 1 / scale);

        for (int i = 0; i < cuts.size(); i++) {
            Pair<Paint, Pair<Path, Matrix>> cut = cuts.get(i);
            Path path = new Path(cut.second.first);
            // The stored path is copied before transforming, so it stays in view coordinates for
            // later replays.
            path.transform(new Matrix(cut.second.second));
            maskCanvas.drawPath(path, cut.first);
        }

        // Set from the action at redraw time. touchUp copies pathPaint, so each finished stroke
        // keeps the mode that was active while it was drawn.
        if (currentAction == DrawViewAction.MANUAL_DRAW)
            pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        else if (currentAction == DrawViewAction.MANUAL_ERASE)
            pathPaint.setXfermode(null);

        Path drawPath = new Path(livePath);
        drawPath.transform(currentMatrix);
        maskCanvas.drawPath(drawPath, pathPaint);
        imageCanvas.drawBitmap(originalBitmap, 0, 0, null);

        paint.setXfermode(xfermode);

        // In draw mode the mask removes only about half of each pixel's alpha, so covered areas
        // show faded over a red background.
        if (currentAction == DrawViewAction.MOVE || currentAction == DrawViewAction.MANUAL_ERASE) {
            paint.setAlpha(255);
            setBackgroundDrawable(transparentBitmapDrawable);
        } else {
            paint.setAlpha(128);
            setBackgroundColor(Color.RED);
        }
        imageCanvas.drawBitmap(editMask, 0, 0, paint);
        paint.setXfermode(null);

        return scale;
    }

    /**
     * Fits the mask inside the image size and keeps its aspect ratio. Example: a 2000x1000 mask on
     * a 1000x1000 image gives scale 2, so the result is 1000x500. A smaller mask is scaled up.
     */
    private Bitmap scaleToImage(Bitmap b) {
        float w = b.getWidth();
        float vw = originalBitmap.getWidth();
        float h = b.getHeight();
        float vh = originalBitmap.getHeight();
        float scale = Math.max(w / vw, h / vh);
        return Bitmap.createScaledBitmap(b, (int) (b.getWidth() / scale), (int) (b.getHeight() / scale), true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float scale = updateImageBitmap(canvas);

        try {
            // If the base drawing throws, the view switches to a software layer for later frames.
            super.onDraw(canvas);
        } catch (Exception ignored) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        }

        if (!livePath.isEmpty()) {
            brushPaint.setColor(Color.BLACK);
            brushPaint.setStyle(Paint.Style.STROKE);
            // The cursor radius is converted back to view pixels. Example: strokeWidth 20 at scale
            // 0.5 gives a 120-pixel bitmap stroke and a radius of 30 on screen.
            canvas.drawCircle(pathX, pathY, pathPaint.getStrokeWidth() * scale / 2f, brushPaint);
            brushPaint.setColor(Color.WHITE);
            brushPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle(pathX, pathY, pathPaint.getStrokeWidth() * scale / 2f - 2, brushPaint);
        }
    }

    private void touchStart(float x, float y) {
        y += offsetY;
        pathX = x;
        pathY = y;

        // A new stroke invalidates redo history, and the redo button is dimmed to match.
        undoneCuts.clear();
        redoButton.setAlpha(0.5f);

        livePath.moveTo(x, y);
        float[] v = new float[9];
        new Matrix(getImageMatrix()).getValues(v);
        float scale = v[Matrix.MSCALE_X];
        // The width is kept in bitmap pixels so the stroke appears three times strokeWidth on
        // screen. Example: 20 at scale 0.5 gives 120.
        pathPaint.setStrokeWidth(1 / scale * strokeWidth * 3);
        invalidate();
    }

    private void touchMove(float x, float y) {
        y += offsetY;
        if (currentAction == DrawViewAction.MANUAL_ERASE || currentAction == DrawViewAction.MANUAL_DRAW) {
            float dx = Math.abs(x - pathX);
            float dy = Math.abs(y - pathY);

            // Moves under 4 px on both axes are ignored. Larger ones add a curve to the midpoint.
            // Example: from (10,10) to (16,12), the control point is (10,10) and the end is
            // (13,11).
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                livePath.quadTo(pathX, pathY, (x + pathX) / 2, (y + pathY) / 2);
                pathX = x;
                pathY = y;
            }
        }
    }

    private void touchUp() {
        if (currentAction == DrawViewAction.MANUAL_ERASE || currentAction == DrawViewAction.MANUAL_DRAW) {
            livePath.lineTo(pathX, pathY);
            // The live path object is handed to the stack and then replaced, so later touches
            // cannot change a stored stroke.
            cuts.push(new Pair<>(new Paint(pathPaint), new Pair<>(livePath, currentMatrix)));
            livePath = new Path();
            undoButton.setAlpha(1.0f);
        }
    }

    /**
     * Button alpha 0.5 marks an empty stack and 1.0 a usable one. Each call changes only which
     * cuts the next redraw replays.
     */
    public void undo() {

        if (cuts.size() > 0) {

            undoneCuts.push(cuts.pop());
            if (cuts.isEmpty()) {
                undoButton.setAlpha(0.5f);
            }
            redoButton.setAlpha(1.0f);
            invalidate();
        }
    }

    public void redo() {

        if (undoneCuts.size() > 0) {
            cuts.push(undoneCuts.pop());
            if (undoneCuts.isEmpty()) {
                redoButton.setAlpha(0.5f);
            }
            undoButton.setAlpha(1.0f);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A second finger cancels the stroke. Its path is emptied, and the entry pushed on release
        // is undone. The next stroke's first touch clears the flag, whatever mode the pinch was in.
        if (event.getPointerCount() > 1) {
            undoLast = true;
            livePath.reset();
        }
        // Only single-finger events are handled, and only when a mask exists and the mode is not
        // MOVE. Everything else goes to the base view.
        if (originalMask != null && currentAction != DrawViewAction.MOVE && event.getPointerCount() == 1) {

            Log.e("TAG", "onTouchEvent");
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    undoLast = false;
                    touchStart(event.getX(), event.getY());
                    // The point is the same one touchStart just stored, so this adds no segment.
                    touchMove(event.getX(), event.getY());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!undoLast)
                        touchMove(event.getX(), event.getY());
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    touchUp();

                    if (undoLast) {
                        undo();
                        undoLast = false;
                    }
                    invalidate();
                    return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Builds a new paint with no transfer mode; the next redraw sets one. Antialiasing is off, so
     * mask edges stay hard. The value is stored as a base width that touchStart turns into a
     * bitmap-space width.
     */
    public void setStrokeWidth(int pixel) {
        pathPaint = new Paint(0);
        pathPaint.setDither(false);
        pathPaint.setAntiAlias(false);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeWidth(pixel);
        pathPaint.clearShadowLayer();
        pathPaint.setColor(Color.WHITE);

        brushPaint.setAlpha(128);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeWidth(4);

        strokeWidth = pixel;
    }
}
