package com.brisavel.removebackground;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * View class for drawing an indication of the brush size
 */
public class BrushView extends View {

    private Paint brushPaint;
    /**
     * Used as the diameter of the drawn circle, because onDraw uses strokeWidth/2 as the radius.
     */
    static final int strokeWidthStart = 30;
    private int strokeWidth = strokeWidthStart;

    public BrushView(Context context) {
        super(context);

        brushPaint = new Paint();
        setStrokeWidth(strokeWidth);
    }

    public BrushView(Context context, AttributeSet attrs){
        super(context, attrs);

        brushPaint = new Paint();
        setStrokeWidth(strokeWidth);
    }


    public BrushView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);

        brushPaint = new Paint();
        setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // The outer ring is half-transparent black, with the 4 px stroke set by setStrokeWidth. The
        // inner ring, 2 px smaller in radius, is drawn in white.
        brushPaint.setColor(Color.BLACK);
        brushPaint.setAlpha(128);
        canvas.drawCircle(getWidth()/2f, getHeight()/2f, (strokeWidth/2f), brushPaint);

        brushPaint.setColor(Color.WHITE);
        canvas.drawCircle(getWidth()/2f, getHeight()/2f, (strokeWidth/2f)-2f, brushPaint);
    }

    /**
     * Resets the paint to half-transparent black on every call; onDraw does so too, as it leaves
     * it white. invalidate() then triggers a redraw at the new size.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        brushPaint.setColor(Color.BLACK);
        brushPaint.setAlpha(128);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeWidth(4.0f);
        invalidate();
    }

}
