/*
 * A multi-line edit view that draws one of seven TextData styles behind or around its text and
 * keeps a TextData record in step with what it shows. setTextData adopts a record and applies
 * text, gravity, size and style. setStyle turns a style and colour into text colour and shadow
 * settings. onDraw records the view's size, reapplies the style, and paints the background path
 * through drawStyle before the normal text drawing. getTextData reads the view's state back into
 * the record, and EditTextDialog hands that record to its listener.
 */
package com.brisavel.whatscrop;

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

import com.brisavel.whatscrop.EditTextDialog.Style;
import com.brisavel.whatscrop.EditTextDialog.TextData;
import com.xiaopo.flying.stickerview.sticker.StickerView;
import com.xiaopo.flying.stickerview.sticker.TextDrawable;

public class StyleEditText extends AppCompatEditText {
    private TextPaint mTextPaint;
    private Paint mBorderPaint;
    private TextData textData;

    public StyleEditText(Context context) {
        super(context, null);
    }

    public StyleEditText(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public StyleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The paints and a default record are created on first draw, so a view drawn before
        // setTextData still has something to draw.
        if (mTextPaint == null) {
            mTextPaint = new TextPaint();
            mTextPaint.setAntiAlias(true);
        }
        if (mBorderPaint == null) {
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
        }
        if (textData == null) {
            textData = new TextData(this);
        }
        // The view's size is stored before drawing because drawStyle centres the background using
        // these two fields.
        textData.textWidth = this.getWidth();
        textData.textHeight = this.getHeight();

        // Reapplied on every draw, so text colour and shadow always match the record's current
        // style and colour.
        setStyle(textData.style);

        if (textData.shadow) {
            // The shadow fields are in dp, converted to pixels and cut to whole pixels. For
            // example, PARALLEL's offsets 11 and -11 become 22 and -22 pixels on a screen where
            // one dp is two pixels.
            setShadowLayer((int) StickerView.convertDpToPixel(textData.shadowRadius, this.getContext()), (int) StickerView.convertDpToPixel(textData.shadowDx, this.getContext()), (int) StickerView.convertDpToPixel(textData.shadowDy, this.getContext()), textData.shadowColor);
        } else {
            this.getPaint().clearShadowLayer();
        }

        canvas.save();
        // When the text is taller than the view, the background is shifted by half the overflow
        // plus the top padding. For example, a 300 px layout in a 200 px view with 10 px padding
        // shifts down by 60 px.
        if (this.getLayout().getHeight() > this.getHeight()) {
            canvas.translate(0, -(this.getHeight() - this.getLayout().getHeight()) / 2f + this.getPaddingTop());
        }

        drawStyle(canvas, this.getLayout(), mBorderPaint, mTextPaint, textData);

        canvas.restore();

        // The background is painted before super.onDraw, so the text lands on top of it.
        super.onDraw(canvas);
    }

    /**
     * Draws only the four ROUND and BOX styles. Each line gets a rectangle padded by half of
     * textPadding above and below, placed by alignment and widened by twice the padding on the
     * right. ROUND styles add each line as its own rounded rectangle, while BOX styles merge all
     * line rectangles into one box.
     */
    public static void drawStyle(Canvas canvas, Layout textLayout, Paint borderPaint, TextPaint textPaint, TextData textData) {
        textPaint.setTextSize(textData.textSize);

        if (textData.style == Style.BACKGROUND_ROUND_ALPHA || textData.style == Style.BACKGROUND_ROUND_OPAQUE || textData.style == Style.BACKGROUND_BOX_ALPHA || textData.style == Style.BACKGROUND_BOX_OPAQUE) {
            RectF rectF, boxRect = null;
            int color = textData.mainColor;
            // The ALPHA variants keep the RGB but replace the alpha byte with 0x99, which is about
            // 60% opacity. The OPAQUE variants keep the colour as given.
            color = (textData.style == Style.BACKGROUND_ROUND_ALPHA || textData.style == Style.BACKGROUND_BOX_ALPHA) ? ((color & 0x00ffffff) | 0x99000000) : color;
            borderPaint.setColor(color);
            Path path = new Path();
            for (int i = 0; i < textLayout.getLineCount(); i++) {
                rectF = new RectF();
                rectF.top = textLayout.getLineTop(i) - textData.textPadding / 2f;
                rectF.bottom = textLayout.getLineBottom(i) + textData.textPadding / 2f;
                if (textData.alignment == Layout.Alignment.ALIGN_NORMAL) {
                    rectF.left = 0;
                    rectF.right = (int) textLayout.getLineWidth(i) + textData.textPadding * 2f;
                }
                if (textData.alignment == Layout.Alignment.ALIGN_CENTER) {
                    rectF.left = textLayout.getWidth() / 2f - (int) textLayout.getLineWidth(i) / 2f;
                    rectF.right = textLayout.getWidth() / 2f + (int) textLayout.getLineWidth(i) / 2f + textData.textPadding * 2f;
                }
                if (textData.alignment == Layout.Alignment.ALIGN_OPPOSITE) {
                    rectF.left = textLayout.getWidth() - (int) textLayout.getLineWidth(i);
                    rectF.right = textLayout.getWidth() + textData.textPadding * 2f;
                }

                if (textData.style == Style.BACKGROUND_ROUND_ALPHA || textData.style == Style.BACKGROUND_ROUND_OPAQUE) {
                    // All eight radii equal six times the padding, giving every corner of each
                    // line the same rounding.
                    path.addRoundRect(rectF, new float[]{textData.textPadding * 6f, textData.textPadding * 6f, textData.textPadding * 6f, textData.textPadding * 6f, textData.textPadding * 6f, textData.textPadding * 6f, textData.textPadding * 6f, textData.textPadding * 6f}, Path.Direction.CW);
                } else if (textData.style == Style.BACKGROUND_BOX_ALPHA || textData.style == Style.BACKGROUND_BOX_OPAQUE) {
                    if (boxRect == null) {
                        boxRect = new RectF(rectF);
                    } else {
                        if (rectF.left < boxRect.left) {
                            boxRect.left = rectF.left;
                        }
                        if (rectF.top < boxRect.top) {
                            boxRect.top = rectF.top;
                        }
                        if (rectF.right > boxRect.right) {
                            boxRect.right = rectF.right;
                        }
                        if (rectF.bottom > boxRect.bottom) {
                            boxRect.bottom = rectF.bottom;
                        }
                    }
                    // The merged box is added once, on the last line, after it covers every line.
                    // With no lines nothing is added.
                    if (i == textLayout.getLineCount() - 1) {
                        path.addRect(boxRect, Path.Direction.CW);
                    }
                }
            }

            canvas.save();
            // Centres the layout inside the recorded view size, nudged left by the padding. For
            // example, a 500 px view, a 400 px layout and 10 px padding give an x offset of 40.
            canvas.translate((textData.textWidth - textLayout.getWidth()) / 2f - textData.textPadding, (textData.textHeight - textLayout.getHeight()) / 2f);
            canvas.drawPath(path, borderPaint);
            canvas.restore();
        }
    }

    public void setStyle(Style style) {
        // Keeps the record's current colour and changes only the style.
        setStyle(style, textData.mainColor);
    }

    public void setStyle(Style style, int color) {
        textData.style = style;
        textData.mainColor = color;
        // Background styles need no shadow, so the text turns black on bright fills and white on
        // dark ones. GLOW uses white text with a wide shadow in the colour. PARALLEL uses an
        // offset shadow in the colour, with black text only on exact white. NONE, and any other
        // value including null, draws the text in the colour itself with a soft black drop shadow.
        if (textData.style == Style.BACKGROUND_ROUND_ALPHA || textData.style == Style.BACKGROUND_ROUND_OPAQUE || textData.style == Style.BACKGROUND_BOX_ALPHA || textData.style == Style.BACKGROUND_BOX_OPAQUE) {
            textData.shadow = false;
            if (isBrightColor(color)) {
                setTextColor(Color.BLACK);
            } else {
                setTextColor(Color.WHITE);
            }
        } else if (textData.style == Style.BACKGROUND_GLOW) {
            setTextColor(Color.WHITE);
            textData.shadow = true;
            textData.shadowRadius = 60;
            textData.shadowDx = 0;
            textData.shadowDy = 0;
            textData.shadowColor = color;
        } else if (textData.style == Style.BACKGROUND_PARALLEL) {
            if (color == Color.WHITE) {
                setTextColor(Color.BLACK);
            } else {
                setTextColor(Color.WHITE);
            }
            textData.shadow = true;
            textData.shadowRadius = 6;
            textData.shadowDx = 11;
            textData.shadowDy = -11;
            textData.shadowColor = color;
        } else {
            setTextColor(textData.mainColor);
            textData.shadow = true;
            textData.shadowRadius = 10;
            textData.shadowDx = 0;
            textData.shadowDy = 7;
            textData.shadowColor = Color.BLACK;
        }
        // The paint is created in onDraw, so before the first draw only the record holds the
        // colour.
        if (mTextPaint != null) {
            mTextPaint.setColor(textData.mainColor);
        }
        // postInvalidate schedules a redraw, so this method can be called from any thread.
        postInvalidate();
    }

    /**
     * Refreshes the shared record from the view and returns that same object, not a copy. It reads
     * mTextPaint and getLayout, so it expects the view to have been laid out and drawn. Gravity
     * maps back to alignment as the reverse of setTextData, with any unmatched gravity read as
     * ALIGN_NORMAL.
     */
    public TextData getTextData() {
        textData.text = getText().toString();
        switch (this.getGravity()) {
            case Gravity.CENTER:
                textData.alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case Gravity.RIGHT | Gravity.CENTER_VERTICAL:
                textData.alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            default:
                textData.alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
        }
        textData.mainColor = mTextPaint.getColor();
        textData.textSize = this.getTextSize();
        // Finds the font index from the current typeface, the reverse of the TextDrawable.Fonts
        // lookup the dialog uses.
        textData.font = TextDrawable.Font.get(this.getTypeface());
        textData.textWidth = this.getLayout().getWidth();
        textData.textHeight = this.getLayout().getHeight();
        textData.textPadding = this.getPaddingLeft();
        return textData;
    }

    public void setTextData(TextData textData) {
        // Adopts the caller's object, so later changes made through the view are visible to the
        // caller's reference.
        this.textData = textData;
        setText(textData.text);
        switch (textData.alignment) {
            case ALIGN_NORMAL:
                setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            case ALIGN_CENTER:
                setGravity(Gravity.CENTER);
                break;
            case ALIGN_OPPOSITE:
                setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
        }
        // The size is stored in pixels, so it is applied in pixel units, avoiding a second
        // scaling.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textData.textSize);
        setStyle(textData.style);
        postInvalidate();
    }

    /**
     * Exact transparent counts as bright. Otherwise the colour is bright when the weighted
     * brightness, the square root of 0.241·R² + 0.691·G² + 0.068·B², reaches 200. White gives 255,
     * pure green about 212 (bright), and pure red about 125 (dark). Alpha is ignored apart from
     * the transparent check.
     */
    public static boolean isBrightColor(int color) {
        boolean rtnValue = false;
        if (Color.TRANSPARENT == color) {
            return true;
        }
        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
        int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1] * rgb[1] * .691 + rgb[2] * rgb[2] * .068);
        if (brightness >= 200) {
            rtnValue = true;
        }
        return rtnValue;
    }

    public Style getStyle() {
        return textData.style;
    }
}
