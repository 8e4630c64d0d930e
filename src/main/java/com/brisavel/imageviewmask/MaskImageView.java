/*
 * Image view that lets the user paint or erase a mask over a bitmap and previews the result live.
 * Touch handlers build a path in view coordinates; on release it is stored with a paint copy and a
 * view-to-bitmap matrix in the cuts stack, and undo and redo move entries between cuts and
 * undoneCuts and dim the buttons. Each onDraw rebuilds the edit bitmap and mask from the untouched
 * originals by replaying every cut plus the live path, then punches the mask out of the image with
 * DST_OUT. setButtons, setImageBitmap and setImageMask must run before touches, since touchStart
 * uses redoButton and the paint that setImageMask creates.
 */
package com.brisavel.imageviewmask;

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
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Stack;

public class MaskImageView extends AppCompatImageView {

    public static int BORDER_COLOR = 0xFFFFFFFF;
    public static double BORDER_WIDTH = 10;
    public static int SHADOW_COLOR = 0xC0000000;
    public static int SHADOW_LEVEL = 10;


    public enum DrawViewAction {
        MANUAL_ERASE,
        MANUAL_DRAW,
        MOVE
    }


    /**
     * The originals are never drawn on; the edit copies are rebuilt from them on every frame.
     */
    private Bitmap originalBitmap, originalMask, editBitmap, editMask;
    BitmapDrawable transparentBitmapDrawable;
    /**
     * Set when a second finger touches; the stroke in progress is then discarded when the finger
     * lifts.
     */
    boolean undoLast=false;
    int offsetY = 0;
    private int strokeWidth = 30;
    private Path livePath = new Path();
    private Paint pathPaint;

    private float pathX;
    private float pathY;
    /**
     * A move shorter than 4 px on both axes is ignored, which keeps the curve from gathering tiny
     * segments.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private Paint brushPaint = new Paint();
    /**
     * Each entry holds the paint as it was at stroke end, the stroke's path in view coordinates,
     * and the matrix that maps it into bitmap coordinates.
     */
    private final Stack<Pair<Paint, Pair<Path, Matrix>>> cuts = new Stack<>();
    private final Stack<Pair<Paint, Pair<Path, Matrix>>> undoneCuts = new Stack<>();
    private Matrix currentMatrix = new Matrix();
    private MaskImageView.DrawViewAction currentAction = MaskImageView.DrawViewAction.MOVE;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

    private LinearLayout undoButton, redoButton;


    public MaskImageView(Context context) {
        super(context);
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Divides both sides by the larger of the width and height ratios, so the result fits inside
     * originalBitmap. For example, a 2000x1000 mask over a 1000x1000 image has ratios 2 and 1,
     * giving 1000x500.
     */
    private Bitmap scaleToImage(Bitmap b) {
        float scale = (float) b.getWidth()/originalBitmap.getWidth();
        if ((float) b.getHeight()/originalBitmap.getHeight() > scale )
            scale = (float) b.getHeight()/originalBitmap.getHeight();
        return Bitmap.createScaledBitmap(b, (int)(b.getWidth()/scale), (int)(b.getHeight()/scale), true);
    }

    /**
     * Smooths the stroke by curving toward the midpoint between the previous point and the new
     * one; from pathX 10 to x 20 the curve ends at 15.
     */
    private void touchMove(float x, float y) {
        y = y + offsetY;
        if ((currentAction == MaskImageView.DrawViewAction.MANUAL_ERASE) || (currentAction == MaskImageView.DrawViewAction.MANUAL_DRAW)) {
            float dx = Math.abs(x - pathX);
            float dy = Math.abs(y - pathY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                livePath.quadTo(pathX, pathY, (x + pathX) / 2, (y + pathY) / 2);
                pathX = x;
                pathY = y;
            }
        }
    }

    /**
     * A new stroke clears the redo history. The width is scaled by 1/sx because the path is later
     * drawn in bitmap pixels; strokeWidth 20 at sx 2 gives 30 bitmap pixels, i.e. 60 on screen.
     */
    private void touchStart(float x, float y) {
        y = y + offsetY;
        pathX = x;
        pathY = y;
        undoneCuts.clear();
        redoButton.setAlpha(0.5f);
        livePath.moveTo(x, y);
        float[] values = new float[9];
        Matrix m = new Matrix(getImageMatrix());
        m.getValues( values );
        float sx = values[ Matrix.MSCALE_X ];
        pathPaint.setStrokeWidth(1/sx * strokeWidth * 3);
        invalidate();
    }

    /**
     * The paint is copied so later width or mode changes leave the stored cut alone. livePath is
     * replaced rather than reset because the stored cut still refers to it. The stroke's mode is
     * whatever updateImageBitmap last set on pathPaint.
     */
    private void touchUp()
    {
        if ((currentAction == MaskImageView.DrawViewAction.MANUAL_ERASE) || (currentAction == MaskImageView.DrawViewAction.MANUAL_DRAW)) {
            livePath.lineTo(pathX, pathY);

            Pair<Path, Matrix> cutPathMatrix = new Pair<>(livePath, currentMatrix);
            Pair<Paint, Pair<Path, Matrix>> cut = new Pair<>(new Paint(pathPaint), cutPathMatrix);
            cuts.push(cut);

            livePath = new Path();
            undoButton.setAlpha(1f);
        }
    }

    /**
     * Returns the image scale sx, which onDraw uses to size the brush circle, or 1 when there is
     * nothing to edit.
     */
    private float updateImageBitmap(Canvas canvas) {
        if (originalBitmap == null || originalMask == null || editBitmap == null) {
            return 1.0f;
        }
        Canvas imageCanvas;
        // Starting from fresh copies each frame is what makes an undone cut disappear.
        editBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
        editMask = originalMask.copy(originalMask.getConfig(), true);
        super.setImageBitmap(editBitmap);
        imageCanvas = new Canvas(editBitmap);
        Canvas maskCanvas = new Canvas(editMask);
        float[] values = new float[9];
        Matrix m = new Matrix(getImageMatrix());
        m.getValues( values );
        float tx = values[ Matrix.MTRANS_X ];
        float ty = values[ Matrix.MTRANS_Y ];
        float sx = values[ Matrix.MSCALE_X ];

        // A new matrix, since the previous one is still referenced by stored cuts
        currentMatrix = new Matrix();
        // Maps view coordinates to bitmap coordinates; with tx 50 and sx 2, view x 150 becomes
        // bitmap x 50.
        currentMatrix.postTranslate(-tx,-ty);
        currentMatrix.postScale(1/sx,1/sx);

        Path curPath, savePath;
        for (int i=0; i< cuts.size(); i++) {
            Pair<Paint,Pair<Path,Matrix>> cut = cuts.get(i);

            // Map the stored path into bitmap coordinates with its matrix
            savePath = cut.second.first;
            curPath = new Path(savePath);
            curPath.transform(new Matrix(cut.second.second));
            maskCanvas.drawPath(curPath, cut.first);
        }
        // CLEAR makes mask pixels transparent, which keeps the image there; the erase mode paints
        // opaque white, which removes it.
        if (currentAction == MaskImageView.DrawViewAction.MANUAL_DRAW) {
            pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        else if (currentAction == MaskImageView.DrawViewAction.MANUAL_ERASE) {
            pathPaint.setXfermode(null);
        }
        curPath = new Path(livePath);
        curPath.transform(currentMatrix);
        maskCanvas.drawPath(curPath,pathPaint);

        imageCanvas.drawBitmap(originalBitmap,0,0,null);
        // DST_OUT keeps image pixels only where the mask is transparent. Full alpha removes them
        // entirely; in draw mode, alpha 128 leaves them half visible over a red background.
        paint.setXfermode(xfermode);
        if ((currentAction == MaskImageView.DrawViewAction.MOVE) ||
            (currentAction == MaskImageView.DrawViewAction.MANUAL_ERASE))
        {
            paint.setAlpha(255);
            setBackgroundDrawable(transparentBitmapDrawable);
        }
        else {
            paint.setAlpha(128);
            setBackgroundColor(Color.RED);
        }

        imageCanvas.drawBitmap(editMask, 0, 0, paint);
        paint.setXfermode(null);
        return sx;
    }


    public Bitmap getImageMask() {
        return editMask;
    }

    /**
     * If the view's own drawing throws, it switches to a software layer for later frames. The
     * brush preview is a black outline with a white disc 2 px smaller, with the radius turned back
     * into screen pixels through sx.
     */
    @Override
    public void onDraw(Canvas canvas) {
        float sx = updateImageBitmap(canvas);
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        }
        if (livePath.isEmpty()) return;
        brushPaint.setColor(Color.BLACK);
        brushPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(pathX, pathY, pathPaint.getStrokeWidth() * sx/2, brushPaint);
        brushPaint.setColor(Color.WHITE);
        brushPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawCircle(pathX, pathY, pathPaint.getStrokeWidth() * sx/2-2, brushPaint);
    }

    /**
     * Touches go to the superclass in MOVE mode, without a mask, or with more than one finger. On
     * lift, an aborted multi-finger stroke is pushed and then undone at once, so it ends up in
     * undoneCuts. The touchMove on ACTION_DOWN moves zero distance and adds nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        if (touchEvent.getPointerCount() > 1) {
            undoLast = true;
            livePath.reset();
        }
        if ((originalMask != null) && (currentAction != MaskImageView.DrawViewAction.MOVE) && (touchEvent.getPointerCount() == 1)) {
            switch (touchEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    undoLast = false;
                    touchStart(touchEvent.getX(), touchEvent.getY());
                    touchMove(touchEvent.getX(), touchEvent.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                    touchUp();
                    if (undoLast) {
                        undo();
                        undoLast = false;
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!undoLast) {
                        touchMove(touchEvent.getX(), touchEvent.getY());
                    }
                    invalidate();
                    return true;
            }
        }
        return super.onTouchEvent(touchEvent);
    }

    /**
     * The redo button is dimmed once its stack empties, and the undo button is lit again.
     */
    public void redo() {
        if (undoneCuts.size() > 0) {
            cuts.push(undoneCuts.pop());
            if (undoneCuts.isEmpty()) redoButton.setAlpha(0.5f);
            undoButton.setAlpha(1f);
            invalidate();
        }
    }

    public void setBackgroundTransparent(BitmapDrawable transparentDrawable) {
        transparentBitmapDrawable = transparentDrawable;
    }


    public void setButtons(LinearLayout undo, LinearLayout redo) {
        undoButton = undo;
        redoButton = redo;
    }

    public void setCurrentAction(MaskImageView.DrawViewAction currentAction) {
        this.currentAction = currentAction;
    }

    @Override
    public void setImageBitmap(Bitmap b) {
        // The bitmap must carry alpha so that DST_OUT can leave transparent pixels.
        if (b != null) b.setHasAlpha(true);
        originalBitmap = b;
        super.setImageBitmap(b);
    }

    /**
     * A null mask turns editing off, because touches and updateImageBitmap check it. It requires
     * originalBitmap to be set already. The mask is scaled twice into two separate mutable copies,
     * since Canvas needs mutable bitmaps. History is cleared and the brush is reset to width 20.
     */
    public void setImageMask(Bitmap b) {
        cuts.clear();
        undoneCuts.clear();
        if (b == null) {
            originalMask = null;
            editBitmap = null;
            return;
        }
        originalMask = scaleToImage(b);
        originalMask = originalMask.copy(originalMask.getConfig(), true);
        editMask = scaleToImage(b);
        editMask = editMask.copy(editMask.getConfig(), true);
        editBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
        super.setImageBitmap(editBitmap);
        setStrokeWidth(20);
    }

    /**
     * Builds a new paint instead of changing the old one, so stored cuts keep their own copies.
     * Antialiasing is off, which gives the mask hard edges.
     */
    public void setStrokeWidth(int width) {
        pathPaint = new Paint(0);
        pathPaint.setDither(false);
        pathPaint.setAntiAlias(false);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeWidth(width);
        pathPaint.clearShadowLayer();
        pathPaint.setColor(Color.WHITE);
        brushPaint.setAlpha(128);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeWidth(4);
        this.strokeWidth = width;
    }

    /**
     * The undo button is dimmed once its stack empties, and the redo button is lit again.
     */
    public void undo() {
        if (cuts.size() > 0) {
            undoneCuts.push(cuts.pop());
            if (cuts.isEmpty()) undoButton.setAlpha(0.5f);
            redoButton.setAlpha(1f);
            invalidate();
        }
    }

}
