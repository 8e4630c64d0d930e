/*
 * A full-screen dialog for writing new sticker text or editing existing sticker text. It starts
 * from the given sticker's TextData, or from defaults when no sticker is given, and puts that data
 * into a StyleEditText. Toolbar handlers change alignment, colour, background style and font on
 * that edit text. A hidden text view measures the size whenever the text or font changes. The
 * result goes back through OnEditTextDialogListener, which gets at most one call (onOk or
 * onCancel) because each path clears the listener after calling it.
 */
package com.evlalor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brisavel.elevationimageview.R;
import com.brisavel.frameworkapps.OnPurchaseListener;
import com.brisavel.frameworkappsads.FrameworkAppsActivityAds;

import yuku.ambilwarna.AmbilWarnaDialog;

public class EditTextDialog extends Dialog {

    public static final float SCALE = 4f;

    /**
     * Used for UI-thread posting, the purchase state that gates VIP fonts, and the subscription
     * dialog.
     */
    public FrameworkAppsActivityAds activity;
    public Dialog d;
    OnEditTextDialogListener listener;
    /**
     * When this is null, the dialog starts from default TextData instead of a copy.
     */
    TextDrawableSticker sticker;
    StickerView imageView;
    private StyleEditText styleEditText;
    /**
     * The working text data. The alignment handler reassigns it to the edit text's own instance,
     * and selectFont writes the chosen font id into it.
     */
    private TextData textData;
    /**
     * Set only when the font picker opens. selectFont dismisses it, so selectFont depends on the
     * picker having been shown first.
     */
    private AlertDialog fontDialog;
    private float originalSize;
    private TextPaint mTextPaint;

    /** Create text dialog.
     *
     * @param activity activity context
     * @param imageView StickerView
     * @param sticker text sticker
     * @param listener listener
     */
    public EditTextDialog(FrameworkAppsActivityAds activity, StickerView imageView, TextDrawableSticker sticker, OnEditTextDialogListener listener) {
        super(activity, R.style.EditTextDialog);
        this.activity = activity;
        this.listener = listener;
        this.sticker = sticker;
        this.imageView = imageView;
        // Fonts must be initialised before onCreate looks fonts up by id and before the picker
        // reads the font list.
        TextDrawable.Font.init(activity);
    }

    /**
     * Copies the current typeface and text into the hidden text_view, then gives the edit text
     * whatever pixel size that view reports. This keeps the visible text sized like the measured
     * view.
     */
    private void calculateTextSize() {
        TextView textView = findViewById(R.id.text_view);
        textView.setTypeface(styleEditText.getTypeface());
        textView.setText(styleEditText.getText());
        styleEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize());
    }

    /** Get darker color
     *
     * @param color input color
     * @param factor darkening factor
     * @return darken color
     */
    public static int getDarkerColor(int color, float factor) {
        // Works in HSV space so that only brightness changes while hue and saturation stay the
        // same. For example, white (value 1.0) with factor 0.5 becomes value 0.5, a mid grey. The
        // result is fully opaque, because the input's alpha is not passed to HSVToColor.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        float[] hsv = new float[3];
        Color.RGBToHSV(r, g, b, hsv);
        hsv[2] *= factor; // value component
        return Color.HSVToColor(hsv);
    }

    /**
     * Called from a font row's click, or after a successful purchase for a VIP font. The work is
     * posted to the UI thread because the purchase callback may arrive from somewhere else.
     */
    private void selectFont(final int index) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textData.font = (TextDrawable.Fonts.get(index)).id;
                styleEditText.setTypeface(TextDrawable.Font.getFontById(textData.font).typeface);
                TextView textView = findViewById(R.id.text_view);
                textView.setTypeface(styleEditText.getTypeface());
                textView.setText(styleEditText.getText());
                // Posted so that the hidden view has handled its new typeface and text before its
                // size is read back.
                textView.post(new Runnable() {
                    @Override
                    public void run() {
                        styleEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize());
                    }
                });
                fontDialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can't be requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_text_dialog);

        styleEditText = findViewById(R.id.edit_text);
        originalSize = (float) StickerView.convertPixelsToDp(80f, getContext());

        textData = new TextData(styleEditText);
        if (sticker != null) {
            // copy() overwrites every field, so editing keeps all of the sticker's settings and
            // does not change the sticker's own TextData.
            textData = sticker.getTextData().copy(styleEditText);
        }
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        styleEditText.setTypeface(TextDrawable.Font.getFontById(textData.font).typeface);
        styleEditText.setTextData(textData);

        // Waits 100 ms after showing before it works with the keyboard. The keyboard is forced up
        // only for empty text, where the user is expected to type right away. The caret is always
        // moved to the end of the text.
        setOnShowListener(dialog -> {
            styleEditText.requestFocus();
            styleEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (styleEditText.getText().length() == 0) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(styleEditText, InputMethodManager.SHOW_FORCED);
                    }
                    styleEditText.setSelection(styleEditText.getText().length());
                }
            }, 100);
        });

        LinearLayout buttonAlign = findViewById(R.id.button_align);
        buttonAlign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the edit text's live data back first, so the alignment change is made on
                // the same object that setTextData then pushes.
                textData = styleEditText.getTextData();
                // Cycle: center -> right -> left -> center
                switch (styleEditText.getGravity()) {
                    case Gravity.CENTER:
                        styleEditText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        textData.alignment = Layout.Alignment.ALIGN_OPPOSITE;
                        break;
                    case Gravity.CENTER_VERTICAL | Gravity.RIGHT:
                        styleEditText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        textData.alignment = Layout.Alignment.ALIGN_NORMAL;
                        break;
                    default:
                        styleEditText.setGravity(Gravity.CENTER);
                        textData.alignment = Layout.Alignment.ALIGN_CENTER;
                        break;
                }
                styleEditText.setTextData(textData);
            }
        });

        LinearLayout buttonColor = findViewById(R.id.button_color);
        buttonColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current main colour. Cancelling leaves everything as it
                // was, and OK reapplies the current style with the picked colour.
                int color = textData.mainColor;
                AmbilWarnaDialog dlg = new AmbilWarnaDialog(
                        activity,
                        color,
                        false,
                        new AmbilWarnaDialog.OnAmbilWarnaListener() {
                            @Override
                            public void onCancel(AmbilWarnaDialog dialog) {}

                            @Override
                            public void onOk(AmbilWarnaDialog dialog, int color) {
                                styleEditText.setStyle(textData.style, color);
                            }
                        });
                dlg.show();
            }
        });

        TextView textStyle = findViewById(R.id.text_style);
        LinearLayout buttonStyle = findViewById(R.id.button_style);
        buttonStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null style, as left by the no-argument TextData constructor, is treated as
                // NONE so that the switch has a case to match.
                if (styleEditText.getTextData().style == null) {
                    styleEditText.getTextData().style = Style.NONE;
                }
                // Each tap moves one step through the seven styles in declaration order, and
                // PARALLEL wraps back to NONE.
                switch (styleEditText.getTextData().style) {
                    case NONE:
                        styleEditText.setStyle(Style.BACKGROUND_ROUND_ALPHA);
                        break;
                    case BACKGROUND_ROUND_ALPHA:
                        styleEditText.setStyle(Style.BACKGROUND_ROUND_OPAQUE);
                        break;
                    case BACKGROUND_ROUND_OPAQUE:
                        styleEditText.setStyle(Style.BACKGROUND_BOX_ALPHA);
                        break;
                    case BACKGROUND_BOX_ALPHA:
                        styleEditText.setStyle(Style.BACKGROUND_BOX_OPAQUE);
                        break;
                    case BACKGROUND_BOX_OPAQUE:
                        styleEditText.setStyle(Style.BACKGROUND_GLOW);
                        break;
                    case BACKGROUND_GLOW:
                        styleEditText.setStyle(Style.BACKGROUND_PARALLEL);
                        break;
                    case BACKGROUND_PARALLEL:
                        styleEditText.setStyle(Style.NONE);
                        break;
                    default:
                        styleEditText.setStyle(Style.BACKGROUND_ROUND_ALPHA);
                        break;
                }
                // The label shows the style's 1-based code out of the number of styles. For
                // example, going from BACKGROUND_GLOW leads to BACKGROUND_PARALLEL, which shows
                // "7/7".
                textStyle.setText(getContext().getString(R.string.style) + " " + styleEditText.getTextData().style.getCode() + "/" + Style.values().length);
            }
        });

        LinearLayout buttonFont = findViewById(R.id.button_font);
        buttonFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                int numFonts = TextDrawable.Fonts.size();
                CharSequence[] items = new CharSequence[numFonts];
                for (int i=0; i<numFonts; i++) {
                    items[i] = TextDrawable.Fonts.get(i).name;
                }
                // A hand-built adapter, used so that each row can show its font name in that font.
                // Every row reports itself as disabled, so the dialog's own item click does
                // nothing, and the rows' TextViews handle the selection instead.
                ListAdapter adapter = new ListAdapter() {
                    @Override
                    public void unregisterDataSetObserver(DataSetObserver observer) {

                    }

                    @Override
                    public void registerDataSetObserver(DataSetObserver observer) {

                    }

                    @Override
                    public int getCount() {
                        return items.length;
                    }

                    @Override
                    public Object getItem(int position) {
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    @Override
                    public boolean hasStableIds() {
                        return false;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextDrawable.Font font = TextDrawable.Fonts.get(position);

                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // A new row view is inflated for every call and convertView is never
                        // reused, so each row gets its own click listener bound to its own
                        // position.
                        View view = inflater.inflate(R.layout.font_list_item, null, false);

                        TextView tv = view.findViewById(R.id.font_text);
                        tv.setText(font.name);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                        tv.setTypeface(font.typeface);

                        ImageView vipImage = view.findViewById(R.id.font_vip);
                        // The badge shows only for a VIP font when the user has no VIP purchase.
                        vipImage.setVisibility(font.isVIP && !activity.frameworkAppsPurchase.isVIP() ? View.VISIBLE : View.GONE);

                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A locked font is applied only if the purchase succeeds.
                                // Cancelling or failing the purchase leaves the current font and
                                // keeps the picker open.
                                if (font.isVIP && !activity.frameworkAppsPurchase.isVIP()) {
                                    activity.showSubscriptionDialog(new OnPurchaseListener() {
                                        @Override
                                        public void onPurchaseSuccess(String sku) {
                                            selectFont(position);
                                        }
                                        @Override
                                        public void onPurchaseCancel(String sku) {}
                                        @Override
                                        public void onPurchaseFailure(String sku, int errorCode) {}
                                    });
                                } else {
                                    selectFont(position);
                                }
                            }
                        });

                        return view;
                    }

                    @Override
                    public int getViewTypeCount() {
                        return 1;
                    }

                    @Override
                    public boolean isEmpty() {
                        return false;
                    }

                    @Override
                    public boolean areAllItemsEnabled() {
                        return false;
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        return false;
                    }

                    @Override
                    public int getItemViewType(int position) {
                        return 0;
                    }
                };
                // A null click listener is passed here, because selection is handled inside each
                // row view.
                builder.setAdapter(adapter, null);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setTitle(R.string.font);
                fontDialog = builder.show();
            }
        });

        LinearLayout buttonCancel = findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel(EditTextDialog.this);
                    // Clearing the listener keeps the dismiss handler from also reporting a
                    // cancel.
                    listener = null;
                }
                dismiss();
            }
        });
        LinearLayout buttonDone = findViewById(R.id.button_save);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onOk(EditTextDialog.this, styleEditText.getTextData());
                    // This clears the listener for the same reason as in cancel, so dismissing
                    // after onOk does not also send onCancel.
                    listener = null;
                }
                dismiss();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard state that was left from editing.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                // This catches dismissals that came from neither button, such as back or an
                // outside tap, and reports them as cancels.
                if (listener != null) {
                    listener.onCancel(EditTextDialog.this);
                    listener = null;
                }
            }
        });

        LinearLayout titleBar = findViewById(R.id.title_bar);
        LinearLayout bottomBar = findViewById(R.id.bottom_bar);
        TextView titleText = findViewById(R.id.title_text);

        // An undefined night mode is treated as day. Any other value leaves the bars with their
        // layout colours.
        int nightMode = getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightMode) {
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            case Configuration.UI_MODE_NIGHT_NO: {
                titleBar.setBackgroundColor(Color.WHITE);
                bottomBar.setBackgroundColor(Color.WHITE);
                titleText.setTextColor(Color.BLACK);
                break;
            }
            case Configuration.UI_MODE_NIGHT_YES: {
                titleBar.setBackgroundColor(Color.BLACK);
                bottomBar.setBackgroundColor(Color.BLACK);
                titleText.setTextColor(Color.WHITE);
                break;
            }
        }

        styleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-measures the text after every edit, so that the size tracks the content as it
                // is typed.
                calculateTextSize();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * A plain holder for sticker text settings, shared between this dialog, the edit text and the
     * sticker.
     */
    public static class TextData {
        public String text;
        public boolean hires = false;
        public Layout.Alignment alignment;
        public int mainColor;
        public Style style;
        public float textSize;
        public int font;

        public int textWidth;
        public int textHeight;
        public float textPadding;

        public boolean shadow;
        public double shadowRadius;
        public double shadowDx;
        public double shadowDy;
        public int shadowColor;

        /**
         * Leaves every field at its Java default, which means null alignment and style, zero sizes
         * and a colour of 0.
         */
        public TextData() {}

        public TextData(StyleEditText editText) {
            // The padding is half of the edit text's left padding, converted with
            // convertPixelsToDp. Text size gets the same conversion applied to 80.
            textPadding = (float) StickerView.convertPixelsToDp(editText.getPaddingLeft() * 0.5f, editText.getContext());
            alignment = Layout.Alignment.ALIGN_NORMAL;
            textSize = (float) StickerView.convertPixelsToDp(80f, editText.getContext());
            mainColor = Color.WHITE;
            font = 0;
            style = Style.BACKGROUND_ROUND_ALPHA;
            hires = true;
        }

        public TextData copy(StyleEditText editText) {
            // The new object is built from defaults and then has all fifteen fields overwritten.
            // Because of this, the result matches the source whether or not an edit text is given.
            TextData t = editText != null ? new TextData(editText) : new TextData();
            t.hires = hires;
            t.text = text;
            t.alignment = alignment;
            t.mainColor = mainColor;
            t.style = style;
            t.textSize = textSize;
            t.font = font;

            t.textWidth = textWidth;
            t.textHeight = textHeight;
            t.textPadding = textPadding;

            t.shadow = shadow;
            t.shadowRadius = shadowRadius;
            t.shadowDx = shadowDx;
            t.shadowDy = shadowDy;
            t.shadowColor = shadowColor;
            return t;
        }
    }

    /**
     * Codes run from 1 to 7 in declaration order. The style label uses them as a 1-based position.
     */
    public enum Style {
        NONE(1),
        BACKGROUND_ROUND_ALPHA(2),
        BACKGROUND_ROUND_OPAQUE(3),
        BACKGROUND_BOX_ALPHA(4),
        BACKGROUND_BOX_OPAQUE(5),
        BACKGROUND_GLOW(6),
        BACKGROUND_PARALLEL(7);

        private final int code;

        Style(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    };

    public interface OnEditTextDialogListener {
        void onCancel(EditTextDialog dialog);
        /**
         * Receives the edit text's live TextData, not a copy.
         */
        void onOk(EditTextDialog dialog, TextData text);
    }
}
