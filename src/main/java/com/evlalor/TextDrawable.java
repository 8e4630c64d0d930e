/*
 * Draws a block of styled, wrapped text as an Android Drawable. setTextData stores a copy of the
 * text data, picks the text color from the style and main color, takes the typeface from the
 * static Fonts table, and builds a StaticLayout wrapped at textWidth. The intrinsic size comes
 * from that layout plus the data's height and padding, multiplied by getScale when hires is set.
 * draw scales the canvas, offsets it for the alignment, paints the style background through
 * StyleEditText.drawStyle, then draws the text with or without a shadow. The constructor runs
 * Font.init before setTextData because getFontById reads Fonts.
 */
package com.evlalor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;

public class TextDrawable extends Drawable {
    /**
     * One entry per family and style pair. Its typeface object is what getId matches by reference.
     */
    public static class Font {
        public String name;
        public Typeface typeface;
        public int id;
        public boolean isVIP;

        Font(String name, Typeface typeface, boolean isVIP) {
            this.name = name;
            this.typeface = typeface;
            // The id is the list size at creation, so it equals the entry's index only while
            // entries are appended in order through addFont.
            this.id = Fonts.size();
            this.isVIP = isVIP;
        }

        /**
         * Fills the list only on the first call. Each family adds four entries in the order
         * NORMAL, BOLD, ITALIC, BOLD_ITALIC, so id = index = family * 4 + style; for example,
         * Serif BOLD is 1 * 4 + 1 = 5. The last three families are VIP.
         */
        public static void init(Context context) {
            if (Fonts == null) {
                Fonts = new ArrayList<>();
                addFont("Sans Serif", "sans-serif", false);
                addFont("Serif", "serif", false);
                addFont("Monospace", "monospace", false);
                addFont("Casual", "casual", true);
                addFont("Cursive", "cursive", true);
                addFont("Sans Serif Smallcaps", "sans-serif-smallcaps", true);
            }
        }

        private static void addFont(String name, String typeface, boolean isVIP) {
            Fonts.add(new Font(name, Typeface.create(typeface, Typeface.NORMAL), isVIP));
            Fonts.add(new Font(name, Typeface.create(typeface, Typeface.BOLD), isVIP));
            Fonts.add(new Font(name, Typeface.create(typeface, Typeface.ITALIC), isVIP));
            Fonts.add(new Font(name, Typeface.create(typeface, Typeface.BOLD_ITALIC), isVIP));
        }

        /**
         * Falls back to the first font, Sans Serif NORMAL, for an unknown id.
         */
        public static Font getFontById(int id) {
            for (Font font : Fonts) {
                if (font.id == id) {
                    return font;
                }
            }
            return Fonts.get(0);
        }

        /**
         * Compares by reference and falls back to id 0, Sans Serif NORMAL, when no entry
         * matches.
         */
        public static int getId(Typeface typeface) {
            for (int i = 0; i < Fonts.size(); i++) {
                if (Fonts.get(i).typeface == typeface) {
                    return Fonts.get(i).id;
                }
            }
            return 0;
        }
    }

    /**
     * Stays null until Font.init runs. getFontById and getId loop over it directly, so they need
     * init to have run first.
     */
    public static ArrayList<Font> Fonts;
    private final Paint mBorderPaint;
    private final TextPaint mTextPaint;
    private final Context mContext;
    private EditTextDialog.TextData textData;
    StaticLayout mTextLayout;

    public TextDrawable(Context context, EditTextDialog.TextData textData) {
        mContext = context;
        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        Font.init(context);
        setTextData(textData);
    }

    public void setTextData(EditTextDialog.TextData textData) {
        // This writes the empty string into the caller's object, before the copy is taken.
        if (textData.text == null)
            textData.text = "";
        this.textData = textData.copy(null);
        SpannableString text = new SpannableString(textData.text);
        mTextPaint.setTextSize(textData.textSize);
        // For the four fill styles, the text color contrasts with the fill: black on a bright main
        // color, white otherwise.
        if ((textData.style == EditTextDialog.Style.BACKGROUND_ROUND_ALPHA) ||
                (textData.style == EditTextDialog.Style.BACKGROUND_ROUND_OPAQUE) ||
                (textData.style == EditTextDialog.Style.BACKGROUND_BOX_ALPHA) ||
                (textData.style == EditTextDialog.Style.BACKGROUND_BOX_OPAQUE)) {
            if (StyleEditText.isBrightColor(textData.mainColor))
                mTextPaint.setColor(Color.BLACK);
            else
                mTextPaint.setColor(Color.WHITE);
        } else if (textData.style == EditTextDialog.Style.BACKGROUND_GLOW) {
            mTextPaint.setColor(Color.WHITE);
        } else if (textData.style == EditTextDialog.Style.BACKGROUND_PARALLEL) {
            // This is an exact int comparison, so only pure opaque white gets black text.
            if (textData.mainColor == Color.WHITE)
                mTextPaint.setColor(Color.BLACK);
            else
                mTextPaint.setColor(Color.WHITE);
        } else {
            // Styles without a fill draw the text in the main color itself.
            mTextPaint.setColor(textData.mainColor);
        }
        // textData.font is a Font id.
        mTextPaint.setTypeface(Font.getFontById(textData.font).typeface);
        // Spacing multiplier 1 and extra 0 give plain line spacing. includePad false leaves out
        // the font's extra top and bottom padding.
        mTextLayout = new StaticLayout(text, mTextPaint, textData.textWidth, textData.alignment, 1, 0, false);
        // This must follow the layout build, because getIntrinsicWidth measures mTextLayout.
        setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
    }

    @Override
    public int getIntrinsicWidth() {
        // Tracks the widest laid-out line, which can be narrower than textWidth.
        float w = 0;
        for (int i = 0; i < mTextLayout.getLineCount(); i++) {
            float lineWidth = mTextLayout.getLineWidth(i);
            if (w < lineWidth) {
                w = lineWidth;
            }
        }
        // Widest line, capped at textWidth, plus padding on both sides. For example, a 180 px line
        // with textWidth 200 and padding 10 gives 200. Text from the editor (hires) is drawn at
        // EditTextDialog.SCALE times that size, which StickerView.addSticker scales back by 0.25.
        return (int)(getScale() * (Math.min(textData.textWidth, (int)w)+(int)(textData.textPadding*2)));
    }

    private float getScale() {
        return textData.hires ? EditTextDialog.SCALE : 1f;
    }

    @Override
    public int getIntrinsicHeight() {
        // Uses the stored textHeight, not the layout height, plus padding once. For example,
        // textHeight 100 and padding 10 give 110 when hires is false.
        return (int)(getScale() * (textData.textHeight + (int)textData.textPadding));
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore keep the scale and translations from leaking into the caller's canvas.
        canvas.save();
        // Everything after this is in unscaled layout units. That is why the intrinsic width is
        // divided by getScale below.
        canvas.scale(getScale(), getScale());
        if (textData.alignment == Layout.Alignment.ALIGN_NORMAL)
            canvas.translate(textData.textPadding, textData.textPadding/2);
        if (textData.alignment == Layout.Alignment.ALIGN_CENTER)
            canvas.translate((getIntrinsicWidth() / getScale() - mTextLayout.getWidth())/2, textData.textPadding/2);
        // Same example: 170 - 200 - 10 = -40. The layout puts the line at 50, so it spans 10 to
        // 160, leaving 10 on the right.
        if (textData.alignment == Layout.Alignment.ALIGN_OPPOSITE)
            canvas.translate((getIntrinsicWidth() / getScale() - mTextLayout.getWidth())-textData.textPadding, textData.textPadding/2);
        // The background is drawn before the next translate, so only the text shifts down by an
        // eighth of the padding.
        StyleEditText.drawStyle(canvas, mTextLayout, mBorderPaint, mTextPaint, textData);
        canvas.translate(0, textData.textPadding/8);
        // The shadow is set or cleared on every draw, so a change to the shadow flag shows on the
        // next draw. Radius and offsets are converted from dp with StickerView.convertDpToPixel.
        if (textData.shadow)
            mTextLayout.getPaint().setShadowLayer(
                    (float) StickerView.convertDpToPixel(textData.shadowRadius, mContext),
                    (float) StickerView.convertDpToPixel(textData.shadowDx, mContext),
                    (float) StickerView.convertDpToPixel(textData.shadowDy, mContext),
                    textData.shadowColor);
        else
            mTextLayout.getPaint().clearShadowLayer();
        mTextLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // A later setTextData calls setColor, which replaces this alpha with the color's own.
        mBorderPaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Reports unknown opacity, since transparency depends on the style and colors.
        return PixelFormat.UNKNOWN;
    }

    /**
     * Returns the stored copy, not the object that was passed to setTextData.
     */
    public EditTextDialog.TextData getTextData() {
        return textData;
    }
}
