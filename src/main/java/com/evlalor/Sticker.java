/*
 * Holds the placement matrix that subclasses set and draw through. The corner and centre helpers
 * map the content rectangle through it, rotate and alignRotation add rotations about the mapped
 * centre, and save and load copy its nine values to and from SharedPreferences. Subclasses must
 * assign mMatrix before any of these run, since setMatrix copies into it rather than replacing it.
 */
package com.evlalor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * Base of every sticker on StickerView: content of getWidth() x getHeight() placed on the view by
 * a matrix, which hit tests map through and save/load persist.
 */
public abstract class Sticker {

    private static final String STICKER_MATRIX_KEY = "sticker_matrix_";

    protected Matrix mMatrix;

    /**
     * Only stored here; nothing in this class reads it.
     */
    private boolean isHide = false;

    public abstract void draw(Canvas canvas, Paint paint);

    public abstract int getWidth();

    public abstract int getHeight();

    /** Get matrix.
     *
     * @return the live matrix; changing it moves the sticker
     */
    public Matrix getMatrix() {
        return mMatrix;
    }

    public void setMatrix(Matrix matrix) {
        // Copies the values into the existing matrix, so a matrix returned earlier by getMatrix
        // follows the change and the argument stays separate.
        mMatrix.set(matrix);
    }

    public boolean isHide() {
        return isHide;
    }

    public void setHide(boolean hide) {
        isHide = hide;
    }

    /**
     * Corners mapped to the view, as x, y pairs in the order left-top, right-top, left-bottom,
     * right-bottom.
     */
    public float[] getMappedBoundPoints() {
        float[] points = {0, 0, getWidth(), 0, 0, getHeight(), getWidth(), getHeight()};
        mMatrix.mapPoints(points);
        return points;
    }

    public PointF getMappedCenterPoint() {
        float[] point = {getWidth() / 2f, getHeight() / 2f};
        mMatrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    /**
     * Snaps the rotation to the nearest multiple of 90 degrees around the sticker's centre: 80
     * becomes 90 and -30 becomes 0. Scale and centre are kept.
     */
    public void alignRotation() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        // For a rotation θ with positive uniform scale s, MSCALE_X is s·cosθ and MSKEW_Y is
        // s·sinθ, so atan2 gives θ whatever s is. Example: 135 rounds to 2 × 90, a +45 turn;
        // exactly 45 rounds up to 90.
        float angle = (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
        PointF center = getMappedCenterPoint();
        mMatrix.postRotate(Math.round(angle / 90f) * 90f - angle, center.x, center.y);
    }

    public void rotate(int degrees) {
        PointF center = getMappedCenterPoint();
        mMatrix.postRotate(degrees, center.x, center.y);
    }

    public void release() {
    }

    /**
     * Stores the matrix under "sticker_matrix_<id>_0" to "_8" in the preference file named by key.
     */
    public void save(Context context, String key, int id) {
        float[] values = new float[9];
        mMatrix.getValues(values);
        // apply writes to disk later, but a load through the same preferences file sees the values
        // at once.
        SharedPreferences.Editor editor = context.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < 9; i++) {
            editor.putFloat(STICKER_MATRIX_KEY + id + "_" + i, values[i]);
        }
        editor.apply();
    }

    /**
     * Restores the matrix written by save with the same key and id; without one it is kept.
     */
    public void load(Context context, String key, int id) {
        SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        // Only the first key is checked; a partial set would load its missing values as 0.
        if (!prefs.contains(STICKER_MATRIX_KEY + id + "_0")) {
            return;
        }
        float[] values = new float[9];
        for (int i = 0; i < 9; i++) {
            values[i] = prefs.getFloat(STICKER_MATRIX_KEY + id + "_" + i, 0);
        }
        mMatrix.setValues(values);
    }
}
