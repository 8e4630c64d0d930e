/*
 * An editable text view that paints a style-dependent background behind its lines and sets text
 * colour and shadow to match the style. Its `TextData` is created lazily in `onDraw`, or supplied
 * by `setTextData`, and holds text, alignment, colour, size, padding and shadow settings. On each
 * draw, `onDraw` refreshes the view size in `TextData` and reapplies the style. It then calls the
 * static `drawStyle` to paint per-line rounded rectangles or one enclosing box before the
 * superclass draws the text. `getTextData` reads the view state back into the same object, so it
 * needs a prior draw or `setTextData`.
 */
package com.evlalor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;

public class StyleEditText extends AppCompatEditText {

    private Paint mBorderPaint;
    private TextPaint mTextPaint;

    private EditTextDialog.TextData textData;

    public StyleEditText(Context context) {
        super(context, null);
    }

    public StyleEditText(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public StyleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Draws only for the four BACKGROUND_ROUND/BOX styles and paints nothing for the others. Line
     * geometry comes from the `Layout`, and padding comes from `textData`.
     */
    public static void drawStyle(Canvas canvas, Layout layout, Paint borderPaint, TextPaint textPaint, EditTextDialog.TextData textData) {
        textPaint.setTextSize(textData.textSize);
        if (textData.style == EditTextDialog.Style.BACKGROUND_ROUND_ALPHA || textData.style == EditTextDialog.Style.BACKGROUND_ROUND_OPAQUE || textData.style == EditTextDialog.Style.BACKGROUND_BOX_ALPHA || textData.style == EditTextDialog.Style.BACKGROUND_BOX_OPAQUE) {
            // Alpha variants keep the RGB of the main colour and force its alpha byte to 0x99 (153
            // of 255), so the bubble is partly transparent. Opaque variants use the colour
            // unchanged.
            borderPaint.setColor(textData.style == EditTextDialog.Style.BACKGROUND_ROUND_ALPHA || textData.style == EditTextDialog.Style.BACKGROUND_BOX_ALPHA ? /*change bubble background transparency here*/textData.mainColor & 0x00FFFFFF | 0x99000000 : textData.mainColor);
            Path path = new Path();
            RectF preRect = null;
            for (int i = 0; i < layout.getLineCount(); i++) {
                RectF rect = new RectF();
                // Each line's rect extends half the padding above and below the line. Widths use
                // the line width truncated to int plus twice the padding. For example,
                // `ALIGN_NORMAL` with line width 120.7 and padding 8 gives left 0 and right 136.
                rect.top = layout.getLineTop(i) - textData.textPadding / 2.0F;
                rect.bottom = layout.getLineBottom(i) + textData.textPadding / 2.0F;
                if (textData.alignment == Layout.Alignment.ALIGN_NORMAL) {
                    rect.left = 0;
                    rect.right = (int) (layout.getLineWidth(i)) + textData.textPadding * 2;
                }
                if (textData.alignment == Layout.Alignment.ALIGN_CENTER) {
                    rect.left = (float) layout.getWidth() / 2 - (int) (layout.getLineWidth(i)) / 2.0F;
                    rect.right = (float) layout.getWidth() / 2 + (int) (layout.getLineWidth(i)) / 2.0F + textData.textPadding * 2;
                }
                if (textData.alignment == Layout.Alignment.ALIGN_OPPOSITE) {
                    rect.left = layout.getWidth() - (int) (layout.getLineWidth(i));
                    rect.right = layout.getWidth() + textData.textPadding * 2;
                }
                if (textData.style == EditTextDialog.Style.BACKGROUND_ROUND_ALPHA || textData.style == EditTextDialog.Style.BACKGROUND_ROUND_OPAQUE) {
                    // Every line gets its own rounded rect, with all eight corner radii set to six
                    // times the padding.
                    path.addRoundRect(/*change corners radius here*/rect, new float[]{textData.textPadding * 6, textData.textPadding * 6, textData.textPadding * 6, textData.textPadding * 6, textData.textPadding * 6, textData.textPadding * 6, textData.textPadding * 6, textData.textPadding * 6}, Path.Direction.CW);
                } else if (textData.style == EditTextDialog.Style.BACKGROUND_BOX_ALPHA || textData.style == EditTextDialog.Style.BACKGROUND_BOX_OPAQUE) {
                    // Box styles grow one rectangle to cover every line rect and add it to the
                    // path only once the last line has been merged.
                    if (preRect == null) preRect = new RectF(rect);
                    else {
                        if (rect.left < preRect.left) preRect.left = rect.left;
                        if (rect.top < preRect.top) preRect.top = rect.top;
                        if (rect.right > preRect.right) preRect.right = rect.right;
                        if (rect.bottom > preRect.bottom) preRect.bottom = rect.bottom;
                    }
                    if (i == layout.getLineCount() - 1) {
                        path.addRect(preRect, Path.Direction.CW);
                    }
                }
            }
            canvas.save();
            // Centres the layout inside the stored view size and shifts left by the padding. For
            // example, `textWidth` 300, layout width 200 and padding 10 give a horizontal shift of
            // 40.
            canvas.translate((textData.textWidth - layout.getWidth()) / 2.0F - textData.textPadding, (textData.textHeight - layout.getHeight()) / 2.0F);
            canvas.drawPath(path, borderPaint);
            canvas.restore();
        }
    }

    /**
     * Transparent always counts as bright. Otherwise a weighted RGB luminance is compared with
     * 200. White gives 255, so true, while pure red gives sqrt(255²·0.241) ≈ 125, so false.
     */
    public static boolean isBrightColor(int color) {
        if (Color.TRANSPARENT == color) {
            return true;
        }
        boolean rtnValue = false;
        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
        // get luminance
        int luminance = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1] * rgb[1] * .691 + rgb[2] * rgb[2] * .068);
        // if luminance is >= 200, it's a bright color, which returns true.
        if (luminance >= 200) {
            rtnValue = true;
        }
        return rtnValue;
    }

    public EditTextDialog.Style getStyle() {
        return textData.style;
    }

    /**
     * Needs `textData` and `mTextPaint` to exist, which means `onDraw` has run or `setTextData`
     * was called, and needs a non-null layout. Any gravity other than the two matched cases maps
     * to `ALIGN_NORMAL`, and padding is taken from the left side.
     */
    public EditTextDialog.TextData getTextData() {
        textData.text = this.getText().toString();
        switch (this.getGravity()) {
            case Gravity.CENTER:
                textData.alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case Gravity.CENTER_VERTICAL | Gravity.RIGHT:
                textData.alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            default:
                textData.alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
        }
        textData.mainColor = mTextPaint.getColor();
        textData.textSize = this.getTextSize();
        textData.font = TextDrawable.Font.getId(this.getTypeface());
        textData.textWidth = this.getLayout().getWidth();
        textData.textHeight = this.getLayout().getHeight();
        textData.textPadding = this.getPaddingLeft();
        return textData;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (mTextPaint == null) {
            mTextPaint = new TextPaint();
            mTextPaint.setAntiAlias(true);
        }
        if (mBorderPaint == null) {
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
        }
        if (textData == null) {
            textData = new EditTextDialog.TextData(this);
        }
        // Stores the current view size so `drawStyle` can centre the background. `setStyle` then
        // reapplies text colour and shadow on every draw.
        textData.textWidth = this.getWidth();
        textData.textHeight = this.getHeight();

        setStyle(textData.style);

        if (textData.shadow) {
            setShadowLayer((int) StickerView.convertDpToPixel(textData.shadowRadius, getContext()), (int) StickerView.convertDpToPixel(textData.shadowDx, getContext()), (int) StickerView.convertDpToPixel(textData.shadowDy, getContext()), textData.shadowColor);
        } else {
            getPaint().clearShadowLayer();
        }

        canvas.save();
        // When the text overflows the view, this shift cancels the `drawStyle` centring, leaving
        // only the top padding. For example, view height 100, layout height 160 and `paddingTop`
        // 10 give 40 here and −30 in `drawStyle`, a net shift of 10.
        if (this.getLayout().getHeight() > this.getHeight()) {
            float textStart = 0;
            float translateDy = textStart - (this.getHeight() - this.getLayout().getHeight()) / 2.0F + this.getPaddingTop();
            canvas.translate(0, translateDy);
        }
        drawStyle(canvas, this.getLayout(), mBorderPaint, mTextPaint, textData);
        canvas.restore();
        // Called last so the text is painted over the background path.
        super.onDraw(canvas);
    }

    /**
     * Reuses the stored main colour, so `textData` must already be set.
     */
    public void setStyle(EditTextDialog.Style style) {
        setStyle(style, textData.mainColor);
    }

    public void setStyle(EditTextDialog.Style style, int color) {
        textData.style = style;
        textData.mainColor = color;
        // Bubble styles drop the shadow and choose black text on bright bubbles and white text on
        // dark ones.
        if (style == EditTextDialog.Style.BACKGROUND_ROUND_ALPHA || style == EditTextDialog.Style.BACKGROUND_ROUND_OPAQUE || style == EditTextDialog.Style.BACKGROUND_BOX_ALPHA || style == EditTextDialog.Style.BACKGROUND_BOX_OPAQUE) {
            textData.shadow = false;
            if (StyleEditText.isBrightColor(color)) {
                setTextColor(Color.BLACK); // change string color bright mode here
            } else {
                setTextColor(Color.WHITE); // change string color dark mode here
            }
        } else if (style == EditTextDialog.Style.BACKGROUND_GLOW) {
            setTextColor(Color.WHITE); // change text color here.
            textData.shadow = true;
            textData.shadowRadius = 60.0;
            textData.shadowDx = 0.0;
            textData.shadowDy = 0.0;
            textData.shadowColor = color;
        } else if (style == EditTextDialog.Style.BACKGROUND_PARALLEL) { /*Change here for "parallel" color here*/
            // Parallel uses black text only on exact white and white text otherwise. The shadow is
            // offset 11 dp right and 11 dp up.
            if (color == Color.WHITE) {
                setTextColor(Color.BLACK);
            } else {
                setTextColor(Color.WHITE);
            }
            textData.shadow = true;
            textData.shadowRadius = 6.0;
            textData.shadowDx = 11.0;
            textData.shadowDy = -11.0;
            textData.shadowColor = color;
        } else {
            // Every other style keeps the text in the main colour with a black shadow, radius 10
            // dp and 7 dp down.
            setTextColor(textData.mainColor); // change main text color here
            textData.shadow = true;

            textData.shadowRadius = 10.0;
            textData.shadowDx = 0.0;
            textData.shadowDy = 7.0;
            textData.shadowColor = Color.BLACK;
        }

        if (mTextPaint != null) mTextPaint.setColor(textData.mainColor);
        postInvalidate();
    }

    /**
     * Replaces the whole `TextData` and applies its text, alignment as gravity, size in raw pixels
     * and style. The gravities chosen here are the ones `getTextData` maps back to the same
     * alignment.
     */
    public void setTextData(EditTextDialog.TextData textData) {
        this.textData = textData;
        setText(textData.text);
        switch (textData.alignment) {
            case ALIGN_NORMAL:
                setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;

            case ALIGN_CENTER:
                setGravity(Gravity.CENTER);
                break;

            case ALIGN_OPPOSITE:
                setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                break;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textData.textSize);
        setStyle(textData.style);
        postInvalidate();
    }
}
