/*
 * Lets the user drag, pinch-zoom and two-finger-rotate an image by turning touch gestures into a
 * Matrix that becomes the view's image matrix. Each finger lift stores the result through
 * MainActivity.saveImageMatrix. onTouch keeps savedMatrix as the transform from when the gesture
 * began and rebuilds matrix from it on every move, so movement is never applied twice. The reset
 * overloads build a fitted starting matrix (frame fit, circle fit or border fit) or fall back to
 * FIT_CENTER. onDraw applies any pending matrix from init, or from a flagged reset, before
 * drawing. rotate, center and alignRotation change the live matrix around the frame's center.
 */
package com.brisavel.whatscrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.samples.gallery.MediaStoreData;
import com.bumptech.glide.samples.gallery.RecyclerAdapterOverlay;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class TouchImageView extends SubsamplingScaleImageView implements View.OnTouchListener {

    /**
     * Live transform built by gestures and menu actions; onTouch applies it with setImageMatrix
     * after every touch event.
     */
    private Matrix matrix = new Matrix();
    /**
     * Transform captured when a drag or pinch starts; each move restarts from it, so offsets are
     * measured from where the gesture began, not from the previous move.
     */
    private Matrix savedMatrix = new Matrix();

    /**
     * Host activity, obtained by casting the context; it supplies the frame size and frame
     * corners. Construction throws ClassCastException if the context is not a MainActivity.
     */
    MainActivity activity;

    // constants
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * DRAG after one finger goes down, ZOOM after a second finger lands more than 10 px from the
     * first, NONE after any finger lifts.
     */
    private int mode = NONE;

    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Finger spacing when the pinch began; the pinch scale is newDist / oldDist, so 200 px now
     * over 100 px then doubles the image.
     */
    private float oldDist = 1f;

    private float startRotation = 0;
    private float newRot = 0;
    /**
     * Pointer coordinates captured when the second finger goes down; being non-null is what
     * enables rotation during ZOOM moves.
     */
    private float[] lastEvent = null;
    /**
     * Set when reset falls back to FIT_CENTER, so the next onDraw adopts the matrix the view then
     * uses.
     */
    private boolean bReset = false;

    /**
     * Matrix given to init, applied once on the next draw.
     */
    private Matrix matrixInit = null;

    public TouchImageView(Context context) {
        super(context);

        activity = (MainActivity) context;
        setOnTouchListener(this);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        activity = (MainActivity) context;
        setOnTouchListener(this);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        activity = (MainActivity) context;
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every touch switches to MATRIX scale type so the hand-built matrix takes effect.
        setScaleType(ImageView.ScaleType.MATRIX);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;

            case MotionEvent.ACTION_UP:
                mode = NONE;
                MainActivity.saveImageMatrix(getContext(), getImageMatrix());
                break;

            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                MainActivity.saveImageMatrix(getContext(), getImageMatrix());
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event); // calculates the distance between two points where user touched
                // Pinches whose fingers start 10 px apart or less are ignored, since a tiny
                // oldDist would make the scale ratio jump.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix); //save the current matrix
                    midPoint(mid, event);   //find out the middle point between the two fingers
                    mode = ZOOM; // set the mode to zooming
                }

                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                startRotation = rotation(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(savedMatrix);

                    // Touch-down at (100,100) and a move to (130,90) shift the saved transform 30
                    // px right and 10 px up.
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                }
                else if (mode == ZOOM) { // pinch zooming
                    // Only exactly two pointers are handled; with a third finger down, the move is
                    // ignored.
                    if(event.getPointerCount()==2) {
                        float newDist = spacing(event);
                        matrix.set(savedMatrix);

                        if (newDist > 10f) {
                            float scale = newDist / oldDist; // setting the scaling of the matrix ... if scale > 1 means zoom in ... 0.8 zooms out
                            matrix.postScale(scale, scale, mid.x, mid.y);
                        }
                        if (lastEvent != null) {
                            newRot = rotation(event);
                            // Rotation delta is the finger angle now minus the angle at pinch
                            // start, so 30 then 45 degrees rotates by 15 degrees about the frame
                            // center, not the pinch midpoint.
                            float r = newRot - startRotation;
                            matrix.postRotate(r, activity.getFrameSize() / 2, activity.getFrameSize() / 2);
                        }
                    }
                }
                break;
        }

        // Applied for every event type, including down and up, so the view always shows the
        // current matrix.
        setImageMatrix(matrix);

        return true; // indicate event was handled
    }

    /**
     * Angle in degrees, from -180 to 180, of the line from pointer 1 to pointer 0.
     */
    private float rotation(MotionEvent event) {
        double delta_x = event.getX(0) - event.getX(1);
        double delta_y = event.getY(0) - event.getY(1);
        double radians = Math.atan2(delta_y, delta_x);

        return (float) Math.toDegrees(radians);
    }

    /**
     * Distance between the first two pointers; offsets of 3 and 4 give 5.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Writes into the given point rather than returning a new one.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Assumes the drawable is a BitmapDrawable; the cast throws otherwise.
     */
    public void reset(int menuSelectedId) {
        reset(((BitmapDrawable)getDrawable()).getBitmap(), menuSelectedId);
    }

    /**
     * Chooses a starting matrix by menu id; a null bitmap falls back to FIT_CENTER.
     */
    public void reset(Bitmap bitmap, int menuSelectedId) {
        if (bitmap == null) {
            reset((Matrix) null);
            return;
        }
        if (menuSelectedId == R.id.menu_frame_fit) {
            MediaStoreData data;
            // When all four frame corners are zero, a 0,0 to 512,512 frame is used.
            if(activity.frameX1 == 0 && activity.frameY1 == 0 && activity.frameX2 == 0 && activity.frameY2 == 0) {
                data = new MediaStoreData(0L, "", "", "", "", MediaStoreData.Type.frames,"", "", 0, 0, 512, 512);
            } else {
                data = new MediaStoreData(0L, "", "", "", "", MediaStoreData.Type.frames, "", "", activity.frameX1, activity.frameY1, activity.frameX2, activity.frameY2);
            }
            RecyclerAdapterOverlay.setFrameMatrix(data, activity.imageView, activity.imageView.getWidth());
            // setFrameMatrix sets the image matrix on activity.imageView; reset then adopts this
            // view's current image matrix as the live and saved transform.
            reset(getImageMatrix());
        }
        else if (menuSelectedId == R.id.menu_circle_fit) {
            Matrix matrix = new Matrix();
            double bmp_w = bitmap.getWidth();
            double bmp_h = bitmap.getHeight();
            double width = (double)activity.getFrameSize() - (isBorder ? (((double)activity.BORDER_WIDTH)*scaleBorder/2) : 0.0);
            double height = (double)activity.getFrameSize() - (isBorder ? (((double)activity.BORDER_WIDTH)*scaleBorder*2) : 0.0);
            // scale so that the bitmap's diagonal fits the frame
            double scale = height / Math.sqrt((bmp_w*bmp_w)+(bmp_h*bmp_h));

            matrix.postScale((float) scale, (float) scale);
            float translateX = (float) ((width - (bmp_w * scale)) / 2.0);
            float translateY = (float) ((width - (bmp_h * scale)) / 2.0);
            matrix.postTranslate(translateX, translateY);
            reset(matrix);
        }
        else if (isBorder) {
            Matrix matrix = new Matrix();
            double bmp_w = bitmap.getWidth();
            double bmp_h = bitmap.getHeight();
            double width = (double)activity.getFrameSize() - (((double)activity.BORDER_WIDTH)*scaleBorder/2);
            double height = (double)activity.getFrameSize() - (((double)activity.BORDER_WIDTH)*scaleBorder*2);
            // Fits the longer side into height: a 200x100 bitmap with height 800 gives scaleW 4
            // and scaleH 8, so min picks 4 and the image is 800x400.
            double scaleW = height / bmp_w;
            double scaleH = height / bmp_h;
            double scale = Math.min(scaleW, scaleH);

            matrix.postScale((float) scale, (float) scale);
            float translateX = (float) ((width - (bmp_w * scale)) / 2.0);
            float translateY = (float) ((width - (bmp_h * scale)) / 2.0);
            matrix.postTranslate(translateX, translateY);
            reset(matrix);
        }
        else reset((Matrix) null);
    }

    /**
     * Clears gesture state so an unfinished pinch cannot carry on. Null selects FIT_CENTER and
     * leaves the matrix read-back to onDraw. Otherwise matrix and savedMatrix become copies, so
     * later gestures do not change the caller's instance.
     */
    public void reset(Matrix matrixNew) {
        mode = NONE;
        start = new PointF();
        mid = new PointF();
        oldDist = 1f;
        startRotation = 0;
        newRot = 0;
        lastEvent = null;

        if(matrixNew == null) {
            setScaleType(ImageView.ScaleType.FIT_CENTER);
            bReset = true;
        }
        else {
            setScaleType(ImageView.ScaleType.MATRIX);
            setImageMatrix(matrixNew);
            matrix = new Matrix(matrixNew);
            savedMatrix = new Matrix(matrixNew);
            MainActivity.saveImageMatrix(getContext(), matrixNew);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Every new bitmap starts with the circle-fit layout.
        reset(bm, R.id.menu_circle_fit);
    }

    public void rotate(int angle) {
        // Stacks the angle onto the current rotation, pivoting on the frame center.
        matrix.postRotate(angle, activity.getFrameSize() / 2, activity.getFrameSize() / 2);
        setScaleType(ImageView.ScaleType.MATRIX);
        setImageMatrix(matrix);
        MainActivity.saveImageMatrix(getContext(), matrix);
        postInvalidate();
    }

    public void center() {
        // Rebuilds a matrix with the current scale and rotation but with the image centered in the
        // frame; the drawable must be a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable)getDrawable()).getBitmap();
        float bitmap_width = bitmap.getWidth();
        float bitmap_height = bitmap.getHeight();
        float frame_size = activity.getFrameSize();

        float values[] = new float[9];
        matrix.getValues(values);

        float scaleX = values[Matrix.MSCALE_X];
        float skewY = values[Matrix.MSKEW_Y];
        // Scale is the length of the first column: scaleX 0.6 and skewY 0.8 give 1.0.
        float rScale = (float) Math.sqrt((scaleX * scaleX) + (skewY * skewY));

        // Calculate the rotation.
        float skewX = values[Matrix.MSKEW_X];
        float rScaleX = values[Matrix.MSCALE_X];
        // For a rotation of θ, MSKEW_X is -sin θ times the scale and MSCALE_X is cos θ times the
        // scale, so rAngle is -θ rounded to whole degrees; hence postRotate(-rAngle) below
        // restores θ.
        float rAngle = Math.round(Math.atan2(skewX, rScaleX) * (180 / Math.PI));

        setScaleType(ImageView.ScaleType.MATRIX);

        Matrix imageMatrix = new Matrix();
        imageMatrix.postScale(rScale, rScale);
        float imgW = bitmap_width * rScale;
        float imgH = bitmap_height * rScale;
        // Centers the scaled, unrotated image first; rotating about the frame center afterwards
        // keeps it centered.
        imageMatrix.postTranslate((frame_size - imgW) / 2f,
                (frame_size - imgH) / 2f);
        float center = frame_size / 2;
        imageMatrix.postRotate(-rAngle, center, center);
        setImageMatrix(imageMatrix);
        matrix.set(imageMatrix);
        MainActivity.saveImageMatrix(getContext(), imageMatrix);
        postInvalidate();
    }

    public void alignRotation() {
        float values[] = new float[9];
        matrix.getValues(values);

        // Calculate the rotation.
        float skewX = values[Matrix.MSKEW_X];
        float rScaleX = values[Matrix.MSCALE_X];
        // As in center, rAngle is the negated current rotation, so postRotate(rAngle + neg) leaves
        // a rotation of exactly neg.
        float rAngle = Math.round(Math.atan2(skewX, rScaleX) * (180 / Math.PI));

        Log.d("rAngle: ", String.valueOf(rAngle));

        // snap the rotation to the nearest multiple of 90 degrees
        float neg = 0f;
        // Current rotation 100 gives rAngle -100, so neg is 90 and the image turns by -10 to 90.
        // Rotation -60 gives rAngle 60, so neg is 270 and it turns by 330 to 270.
        if ((rAngle <= 45 && rAngle >= -45)) {
            neg = 0;
            Log.d("rAngle: ", "1");
        } else if ((rAngle <= -45 && rAngle >= -135)) {
            neg = 90;
            Log.d("rAngle: ", "2");
        } else if ((rAngle <= -135 && rAngle >= -180) || (rAngle <= 180 && rAngle >= 135)) {
            neg = 180;
            Log.d("rAngle: ", "3");
        } else if ((rAngle <= 135 && rAngle >= 45)) {
            neg = 270;
            Log.d("rAngle: ", "4");
        }

        matrix.postRotate(rAngle + neg, activity.getFrameSize() / 2, activity.getFrameSize() / 2);
        setScaleType(ImageView.ScaleType.MATRIX);
        setImageMatrix(matrix);
        MainActivity.saveImageMatrix(getContext(), matrix);
        postInvalidate();
    }

    /**
     * Stores a matrix that onDraw applies through reset on its next pass.
     */
    public void init(Matrix matrixInit) {
        this.matrixInit = matrixInit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float elevation = getElevationDp();
        // While a gesture is in progress, elevation is zeroed for the draw and restored
        // afterwards.
        if(this.mode != NONE) setElevationDp(0f);
        // A pending init matrix takes priority over bReset; each is used once and then cleared.
        if(matrixInit!=null) {
            reset(matrixInit);
            matrixInit = null;
        } else if(bReset) {
            // After a FIT_CENTER reset, adopts the matrix the view computed as the live and saved
            // transform and stores it.
            reset(getImageMatrix());
            bReset = false;
        }
        super.onDraw(canvas);
        if(this.mode != NONE) setElevationDp(elevation);
    }
}
