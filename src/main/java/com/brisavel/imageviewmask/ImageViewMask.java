/*
 * Draws an image in one of three ways: cut to a catalogue shape with an optional blurred halo and
 * stroked edge, whole with a border and shadow grown from its own alpha, or plain. setImageBitmap
 * scans the pixels once to record the opaque bounds and the border scale that drawOutline and
 * callers of setFrameMatrix use. onDraw picks drawShape when shape is set, otherwise draws the
 * outline under the parent's drawing, and getOutlineAlpha keeps the grown alpha mask between
 * frames. Shape, border and shadow sizes are given in a 512-unit square and scaled to the view or
 * the bitmap.
 */
package com.brisavel.imageviewmask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A MaskImageView that can cut its image to a shape and draw a border and a shadow: along the
 * shape when one is set, otherwise along the opaque part of the image. It keeps the rectangle of
 * that opaque part and can place the image in the window of a frame.
 */
public class ImageViewMask extends MaskImageView {

    /**
     * Shapes the image can be cut to. A shape file of the catalogue is named after its constant:
     * "Heart.webp" selects Heart.
     */
    public enum Shape {
        CircleComplete,
        Square,
        Heart,
        Star,
        Hexagon
    }

    /**
     * Size of a shape as a part of the view's smaller side. The shape slider's progress p gives
     * (p / 2 + 50) / 100, so its default 96 gives 0.98.
     */
    public static float factor = 0.98f;

    /**
     * Frame rectangles, and border and shadow sizes on a shape, are given for a square of this
     * side.
     */
    private static final float FRAME_SIZE = 512f;

    /**
     * Set directly by callers; when non-null, onDraw draws only the shape and skips the outline. A
     * field write does not redraw, so callers invalidate afterwards.
     */
    public Shape shape = null;
    public boolean isBorder = false;
    public boolean isShadow = false;

    /**
     * Bitmap pixels per unit of BORDER_WIDTH and SHADOW_LEVEL around the image: its larger side
     * over 512, so a 1024 px photo gets a 20 px border.
     */
    public float scaleBorder = 1f;

    /**
     * Bounds of the image's non-transparent pixels, in bitmap pixels with right and bottom
     * inclusive: an opaque 100 x 50 image gives (0, 0, 99, 49). Empty when no pixel shows.
     */
    public RectF maskRect = new RectF();

    /**
     * Shared by shadow and border drawing; its mask filter is removed after each shadow so the
     * border is never blurred.
     */
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * CLEAR erases the pixels it covers; drawShape uses it to remove everything outside the shape.
     */
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Cache key of outlineAlpha, together with outlineGeneration and outlineBorder: the bitmap
     * object, its generation id, which changes when its pixels change, and the border width.
     */
    private Bitmap outlineSource;
    private int outlineGeneration;
    private float outlineBorder;
    private Bitmap outlineAlpha;
    /**
     * Pixels added on each side of outlineAlpha; drawing it at -outlinePad lines it up with the
     * bitmap's origin.
     */
    private int outlinePad;

    public ImageViewMask(Context context) {
        super(context);
        // Each constructor sets the CLEAR mode, since drawShape relies on it.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public ImageViewMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public ImageViewMask(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public RectF getMaskRect() {
        return maskRect;
    }

    public int getAdjustBorder() {
        // Truncated to whole bitmap pixels and 0 when the border is off; same units as the
        // adjustBorder that setFrameMatrix takes.
        return (int) (isBorder ? BORDER_WIDTH * scaleBorder : 0);
    }

    public int getAdjustShadow() {
        return (int) (isShadow ? SHADOW_LEVEL * scaleBorder : 0);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The parent gets the bitmap first; clearing the bounds means a null or fully transparent
        // bitmap leaves maskRect empty.
        super.setImageBitmap(bitmap);
        maskRect.setEmpty();
        if (bitmap == null) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // A 512 px image gives 1; a 2048 x 1024 one gives 4.
        scaleBorder = Math.max(w, h) / FRAME_SIZE;
        // Reads one row at a time, so the buffer holds w ints rather than the whole image.
        int[] row = new int[w];
        int left = w, top = -1, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if (Color.alpha(row[x]) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    // Rows are scanned top down, so the first opaque row fixes top and the last
                    // one seen sets bottom.
                    if (top < 0) top = y;
                    bottom = y;
                }
            }
        }
        // right stays -1 only when no pixel has any alpha; left starts at w so that Math.min
        // works.
        if (right >= 0) {
            maskRect.set(left, top, right, bottom);
        }
    }

    /**
     * Fits the image into the window of a frame drawn width pixels wide. frameRect is the window
     * in the frame's 512 x 512 space; maskRect, widened by adjustBorder + adjustShadow on each
     * side, is the part of a bitmapWidth x bitmapHeight original to show, whole and centred. The
     * drawable may be a scaled copy of that original. For example, with width 1024 and window
     * (128, 128, 384, 384), an opaque 1000 x 500 photo shows 512 x 256 from (256, 384).
     */
    public void setFrameMatrix(Rect frameRect, int width, RectF maskRect, int adjustBorder, int adjustShadow, int bitmapWidth, int bitmapHeight) {
        Drawable drawable = getDrawable();
        // Ratio of drawable to original pixels: a 1000 px original shown as a 500 px drawable
        // gives 0.5, halving the source rectangle.
        float toDrawable = drawable != null && bitmapWidth > 0 ? (float) drawable.getIntrinsicWidth() / bitmapWidth : 1f;
        // A null or empty mask shows the whole original.
        RectF source = maskRect == null || maskRect.isEmpty() ? new RectF(0, 0, bitmapWidth, bitmapHeight) : new RectF(maskRect);
        // A negative inset grows the rectangle, so border and shadow outside the opaque pixels
        // stay in view.
        source.inset(-(adjustBorder + adjustShadow), -(adjustBorder + adjustShadow));
        source.set(source.left * toDrawable, source.top * toDrawable, source.right * toDrawable, source.bottom * toDrawable);

        // Frame coordinates are scaled from 512 to the view width, and width scales both axes.
        float toView = width / FRAME_SIZE;
        RectF target = new RectF(frameRect.left * toView, frameRect.top * toView, frameRect.right * toView, frameRect.bottom * toView);

        Matrix matrix = new Matrix();
        // CENTER fits the whole source inside the window at one scale, leaving empty bands instead
        // of cropping.
        matrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        // ImageView applies setImageMatrix only with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A shape replaces the outline mode entirely; drawShape calls the parent's drawing itself.
        if (shape != null) {
            drawShape(canvas);
            return;
        }
        Drawable drawable = getDrawable();
        // Only bitmap drawables get an outline, because it is built from the bitmap's alpha.
        if ((isBorder || isShadow) && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            drawOutline(canvas, ((BitmapDrawable) drawable).getBitmap());
        }
        // The parent draws afterwards, so the image sits on top of its shadow and border.
        super.onDraw(canvas);
    }

    /**
     * Shadow around the shape, the image cut to it, then the border stroked on its edge. Sizes
     * follow the view: on a 512 px view the border is BORDER_WIDTH px.
     */
    private void drawShape(Canvas canvas) {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // unit turns 512-space sizes into view pixels: a 256 px content square gives 0.5. It is 0
        // until the view has a size, and the shadow and border are then skipped.
        float unit = Math.min(contentWidth, contentHeight) / FRAME_SIZE;
        // The shape is scaled from its 1 x 1 square to factor of the smaller side and centred
        // inside the padding: 1000 x 800 content with factor 0.98 gives 784 px, offset 108 px
        // across and 8 px down.
        float size = Math.min(contentWidth, contentHeight) * factor;
        Path path = getShapePath(shape);
        Matrix toView = new Matrix();
        toView.setScale(size, size);
        toView.postTranslate(getPaddingLeft() + (contentWidth - size) / 2f, getPaddingTop() + (contentHeight - size) / 2f);
        path.transform(toView);

        if (isShadow && unit > 0) {
            // Only the halo outside the shape, so it does not show through a transparent image.
            canvas.save();
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            outlinePaint.setStyle(Paint.Style.FILL);
            outlinePaint.setColor(SHADOW_COLOR);
            outlinePaint.setMaskFilter(new BlurMaskFilter(SHADOW_LEVEL * unit, BlurMaskFilter.Blur.NORMAL));
            canvas.drawPath(path, outlinePaint);
            outlinePaint.setMaskFilter(null);
            canvas.restore();
        }

        // An offscreen layer keeps the CLEAR on the image alone; clearing straight on the canvas
        // would also erase the shadow and whatever lies behind the view.
        int layer = canvas.saveLayer(null, null);
        super.onDraw(canvas);
        // INVERSE_WINDING fills everything outside the shape for the clear paint to erase; the
        // fill type is put back so the border strokes the shape itself.
        path.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(path, clearPaint);
        path.setFillType(Path.FillType.WINDING);
        canvas.restoreToCount(layer);

        if (isBorder && unit > 0) {
            outlinePaint.setStyle(Paint.Style.STROKE);
            // A stroke is centred on the path, so half the border covers the image's rim.
            outlinePaint.setStrokeWidth((float) (BORDER_WIDTH * unit));
            outlinePaint.setColor(BORDER_COLOR);
            canvas.drawPath(path, outlinePaint);
        }
    }

    /**
     * The shape in a 1 x 1 square.
     */
    private static Path getShapePath(Shape shape) {
        Path path = new Path();
        switch (shape) {
            case Square:
                path.addRect(0, 0, 1, 1, Path.Direction.CW);
                break;
            case Heart:
                // Two mirrored halves of three cubics each, starting and ending at the notch (0.5,
                // 0.3) and meeting at the tip (0.5, 0.95).
                path.moveTo(0.5f, 0.3f);
                path.cubicTo(0.5f, 0.27f, 0.45f, 0.15f, 0.25f, 0.15f);
                path.cubicTo(0f, 0.15f, 0f, 0.4f, 0f, 0.4f);
                path.cubicTo(0f, 0.55f, 0.15f, 0.77f, 0.5f, 0.95f);
                path.cubicTo(0.85f, 0.77f, 1f, 0.55f, 1f, 0.4f);
                path.cubicTo(1f, 0.4f, 1f, 0.15f, 0.75f, 0.15f);
                path.cubicTo(0.6f, 0.15f, 0.5f, 0.27f, 0.5f, 0.3f);
                path.close();
                break;
            case Star:
                // Ten corners alternating between radii 0.5 and 0.19 make a five-pointed star.
                addPolygon(path, 10, 0.5f, 0.19f);
                break;
            case Hexagon:
                // Equal radii give a regular hexagon with a corner at the top.
                addPolygon(path, 6, 0.5f, 0.5f);
                break;
            default:
                // Reached by CircleComplete.
                path.addCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);
                break;
        }
        return path;
    }

    /**
     * A polygon centred in the square with its first corner at the top, corners alternating
     * between the two radii.
     */
    private static void addPolygon(Path path, int corners, float radius, float innerRadius) {
        for (int i = 0; i < corners; i++) {
            // Starting at -90 degrees puts corner 0 at the top, since y grows downward; with 6
            // corners each step is 60 degrees.
            double angle = -Math.PI / 2 + 2 * Math.PI * i / corners;
            // Even corners take radius and odd ones innerRadius.
            float r = i % 2 == 0 ? radius : innerRadius;
            float x = 0.5f + (float) (r * Math.cos(angle));
            float y = 0.5f + (float) (r * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
    }

    /**
     * Shadow and border follow the image's opaque pixels in bitmap space, so they move with the
     * image matrix: the border is BORDER_WIDTH * scaleBorder bitmap pixels wide and the shadow,
     * blurred by SHADOW_LEVEL * scaleBorder, lies under it.
     */
    private void drawOutline(Canvas canvas, Bitmap bitmap) {
        // Zero when the border is off, so the shadow then blurs the plain alpha.
        float border = isBorder ? (float) (BORDER_WIDTH * scaleBorder) : 0;
        Bitmap alpha = getOutlineAlpha(bitmap, border);
        canvas.save();
        // Padding, then the image matrix, put the canvas in bitmap coordinates the way ImageView
        // draws its drawable, so the outline follows setFrameMatrix and any other matrix.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.concat(getImageMatrix());
        outlinePaint.setStyle(Paint.Style.FILL);
        if (isShadow && SHADOW_LEVEL * scaleBorder > 0) {
            outlinePaint.setColor(SHADOW_COLOR);
            outlinePaint.setMaskFilter(new BlurMaskFilter(SHADOW_LEVEL * scaleBorder, BlurMaskFilter.Blur.NORMAL));
            // Drawing an ALPHA_8 bitmap fills its coverage with the paint colour: shadow first,
            // then the border on top.
            canvas.drawBitmap(alpha, -outlinePad, -outlinePad, outlinePaint);
            outlinePaint.setMaskFilter(null);
        }
        if (isBorder) {
            outlinePaint.setColor(BORDER_COLOR);
            canvas.drawBitmap(alpha, -outlinePad, -outlinePad, outlinePaint);
        }
        canvas.restore();
    }

    /**
     * The bitmap's alpha grown by border pixels on every side, kept until the bitmap or the border
     * changes. It is stamped around a circle of that radius in steps of at most 2 px.
     */
    private Bitmap getOutlineAlpha(Bitmap bitmap, float border) {
        if (bitmap == outlineSource && bitmap.getGenerationId() == outlineGeneration && border == outlineBorder) {
            return outlineAlpha;
        }
        // Room for the widest offset stamp plus one pixel: border 10.2 gives pad 12.
        int pad = (int) Math.ceil(border) + 1;
        Bitmap source = bitmap.extractAlpha();
        Bitmap alpha = Bitmap.createBitmap(bitmap.getWidth() + 2 * pad, bitmap.getHeight() + 2 * pad, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(alpha);
        canvas.drawBitmap(source, pad, pad, null);
        // About one stamp per 2 px of circumference and never fewer than 16: border 10 gives
        // ceil(31.4) = 32 stamps, border 3 gives 16.
        int steps = border > 0 ? Math.max(16, (int) Math.ceil(Math.PI * border)) : 0;
        for (int i = 0; i < steps; i++) {
            double angle = 2 * Math.PI * i / steps;
            canvas.drawBitmap(source, pad + (float) (border * Math.cos(angle)), pad + (float) (border * Math.sin(angle)), null);
        }
        // Only the temporary alpha copy is recycled; the grown mask is kept for later frames.
        source.recycle();
        outlineSource = bitmap;
        outlineGeneration = bitmap.getGenerationId();
        outlineBorder = border;
        outlineAlpha = alpha;
        outlinePad = pad;
        return alpha;
    }
}
