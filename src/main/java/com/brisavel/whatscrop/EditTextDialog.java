/*
 * A full-screen dialog for writing or editing one text sticker. It edits a TextData record through
 * a StyleEditText and reports the result through OnEditTextDialogListener. The record is copied
 * from the sticker when one is given, and defaults are used otherwise. Toolbar buttons cycle
 * through alignment and style, pick a colour, and pick a font, writing each change into both the
 * record and the edit view. Save and Cancel null the listener after calling it, and the dismiss
 * handler does the same, so each dialog reports onOk or onCancel at most once.
 */
package com.brisavel.whatscrop;

import android.app.Activity;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.xiaopo.flying.stickerview.sticker.StickerView;
import com.xiaopo.flying.stickerview.sticker.TextDrawable;
import com.xiaopo.flying.stickerview.sticker.TextDrawableSticker;

import yuku.ambilwarna.AmbilWarnaDialog;

public class EditTextDialog extends Dialog {
    /**
     * Serves as the parent of the colour picker and is the source of the input-method service that
     * the dismiss handler uses.
     */
    public Activity activity;
    public Dialog d;
    OnEditTextDialogListener listener;
    /**
     * When null, the dialog starts from a fresh TextData. Otherwise it starts from a copy of this
     * sticker's data, so cancelling leaves the sticker's own record untouched.
     */
    TextDrawableSticker sticker;
    StickerView imageView;
    private StyleEditText styleEditText;
    private AlertDialog fontDialog;
    private TextPaint mTextPaint;
    private float originalSize;
    /**
     * Starts as the same object handed to styleEditText.setTextData, so changes made through
     * either reference reach the other until one of them replaces it.
     */
    private TextData textData;

    public EditTextDialog(Activity activity, StickerView imageView, TextDrawableSticker sticker, OnEditTextDialogListener listener) {
        super(activity, R.style.EditTextDialog);
        this.activity = activity;
        this.listener = listener;
        this.sticker = sticker;
        this.imageView = imageView;
        // Runs before onCreate, which looks up typefaces in TextDrawable.Fonts by index.
        TextDrawable.Font.init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_text_dialog);

        Window window = getWindow();
        styleEditText = findViewById(R.id.edit_text);

        originalSize = (float) StickerView.convertPixelsToDp(80, getContext());

        // The fresh record is built first because it needs the edit view for its padding and size
        // defaults. It is replaced by a copy only when a sticker is being edited.
        textData = new TextData(styleEditText);
        if (sticker != null) {
            textData = sticker.getTextData().copy(styleEditText);
        }
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // The typeface is applied before setTextData, so the text size that setTextData sets
        // applies to the font already in place.
        styleEditText.setTypeface(TextDrawable.Fonts.get(textData.font).typeface);
        styleEditText.setTextData(textData);

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                styleEditText.requestFocus();
                // The delay gives the dialog time to finish showing before focus-dependent work
                // runs. The keyboard is forced only for empty text, which is the new-sticker case,
                // while the cursor always moves to the end.
                styleEditText.postDelayed(new Runnable() {
                    public void run() {
                        if (styleEditText.getText().length() == 0) {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(styleEditText, InputMethodManager.SHOW_FORCED);
                        }

                        styleEditText.setSelection(styleEditText.getText().length());
                    }
                }, 100);
            }
        });

        LinearLayout buttonAlign = findViewById(R.id.button_align);
        buttonAlign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes the shared record from the view first, so the alignment set below is
                // written onto current text and colour values.
                textData = styleEditText.getTextData();
                // Cycles the gravity centre, then right, then left, then back to centre. Any
                // gravity not matched, left included, falls to the default branch and becomes
                // centre, and each step keeps alignment in step with gravity.
                switch (styleEditText.getGravity()) {
                    case Gravity.CENTER:
                        styleEditText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        textData.alignment = Layout.Alignment.ALIGN_OPPOSITE;
                        break;
                    case Gravity.RIGHT | Gravity.CENTER_VERTICAL:
                        styleEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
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
            public void onClick(View v) {
                // Seeds the picker with the colour saved in the record, not with the colour now
                // drawn.
                int color = textData.mainColor;
                AmbilWarnaDialog.OnAmbilWarnaListener listener = new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // The picker's colour replaces the main colour, and the current style is
                        // kept, so setStyle recomputes text colour and shadow for the new colour.
                        styleEditText.setStyle(textData.style, color);
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }
                };
                AmbilWarnaDialog dialogColor = new AmbilWarnaDialog(activity, color, false, listener);
                dialogColor.show();
            }
        });

        LinearLayout buttonStyle = findViewById(R.id.button_style);
        TextView textStyle = findViewById(R.id.text_style);
        buttonStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A record with no style is treated as NONE, so the switch below cannot receive
                // null and NONE advances to BACKGROUND_ROUND_ALPHA through the default branch.
                if (styleEditText.getTextData().style == null) {
                    styleEditText.getTextData().style = Style.NONE;
                }
                // Advances one step through NONE, ROUND_ALPHA, ROUND_OPAQUE, BOX_ALPHA,
                // BOX_OPAQUE, GLOW, PARALLEL and back to NONE.
                switch (styleEditText.getTextData().style) {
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
                // Shows the position as code over count. For example, BACKGROUND_BOX_ALPHA has
                // code 4, and with seven styles the label reads "Style 4/7" when R.string.style is
                // "Style".
                textStyle.setText(getContext().getString(R.string.style) + " " + styleEditText.getTextData().style.getCode() + "/" + Style.values().length);
            }
        });

        LinearLayout buttonFont = findViewById(R.id.button_font);
        buttonFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String[] items;

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Builds the list of font names by index, so a row's position is also its index
                // into TextDrawable.Fonts and the value stored in textData.font.
                int size = TextDrawable.Fonts.size();
                items = new String[size];
                for (int i = 0; i < size; i++) {
                    items[i] = TextDrawable.Fonts.get(i).name;
                }
                // A hand-written adapter whose count is the number of fonts. Rows are not enabled
                // as list items, so a pick is handled by the click listener attached to each row's
                // TextView, not by the builder's item listener.
                ListAdapter adapter = new ListAdapter() {

                    @Override
                    public void unregisterDataSetObserver(DataSetObserver observer) {
                    }

                    @Override
                    public void registerDataSetObserver(DataSetObserver observer) {
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        return false;
                    }

                    @Override
                    public boolean isEmpty() {
                        return false;
                    }

                    @Override
                    public boolean hasStableIds() {
                        return false;
                    }

                    @Override
                    public int getViewTypeCount() {
                        return 1;
                    }

                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflates a new row on every call instead of reusing convertView. Each
                        // row shows its font name in that font at 30sp, as a preview.
                        View view = inflater.inflate(android.R.layout.simple_list_item_1, null, false);
                        TextView textView = view.findViewById(android.R.id.text1);
                        textView.setText(TextDrawable.Fonts.get(position).name);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f);
                        textView.setTypeface(TextDrawable.Fonts.get(position).typeface);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Stores the picked index, applies the typeface, and then resizes
                                // the text the same way calculateTextSize does, using the
                                // text_view measured with the new typeface.
                                textData.font = position;
                                styleEditText.setTypeface(TextDrawable.Fonts.get(textData.font).typeface);
                                final TextView textView = findViewById(R.id.text_view);
                                textView.setTypeface(styleEditText.getTypeface());
                                textView.setText(styleEditText.getText());
                                // Reading the size is posted to the view's queue rather than done
                                // at once, so it runs after this click handler returns.
                                textView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        styleEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize());
                                    }
                                });
                                // fontDialog holds the dialog returned by builder.show, so it is
                                // set before any row can be clicked.
                                fontDialog.dismiss();
                            }
                        });
                        return view;
                    }

                    @Override
                    public int getItemViewType(int position) {
                        return 0;
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    @Override
                    public Object getItem(int position) {
                        return null;
                    }

                    @Override
                    public int getCount() {
                        return items.length;
                    }

                    @Override
                    public boolean areAllItemsEnabled() {
                        return false;
                    }
                };
                // No item listener is given, because each row's click listener handles selection
                // and dismisses fontDialog itself.
                builder.setAdapter(adapter, null);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setTitle(R.string.font);
                fontDialog = builder.show();
            }
        });

        LinearLayout buttonCancel = findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is nulled before dismiss, because dismiss triggers the dismiss
                // handler, which would otherwise report onCancel a second time.
                if (listener != null) {
                    listener.onCancel(EditTextDialog.this);
                    listener = null;
                }
                dismiss();
            }
        });

        LinearLayout buttonOk = findViewById(R.id.button_save);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Hands over the record refreshed from the view's current text, alignment,
                    // colour, size, font and layout size.
                    listener.onOk(EditTextDialog.this, styleEditText.getTextData());
                    listener = null;
                }
                dismiss();
            }
        });

        // Also covers closing by back press or outside touch. onCancel is reported only if neither
        // button has already reported a result.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                if (listener != null) {
                    listener.onCancel(EditTextDialog.this);
                    listener = null;
                }
            }
        });

        LinearLayout titleBar = findViewById(R.id.title_bar);
        LinearLayout bottomBar = findViewById(R.id.bottom_bar);
        TextView textView = findViewById(R.id.title_text);

        // Masks the night bits out of uiMode so the bars match the system theme. In night mode the
        // bars are black with white title text, in day or undefined mode they are white with black
        // text, and any other value leaves the layout's colours.
        int nightModeFlags =
                getContext().getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                titleBar.setBackgroundColor(Color.BLACK);
                bottomBar.setBackgroundColor(Color.BLACK);
                textView.setTextColor(Color.WHITE);
                break;
            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                titleBar.setBackgroundColor(Color.WHITE);
                bottomBar.setBackgroundColor(Color.WHITE);
                textView.setTextColor(Color.BLACK);
                break;
        }

        styleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-measures, so the text size follows the text_view's size for the
                // new content.
                calculateTextSize();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Copies the current typeface and text into the text_view and adopts whatever pixel size that
     * view reports for them. The text_view acts as a measuring view, and its settings in the
     * layout decide the resulting size.
     */
    private void calculateTextSize() {
        final TextView textView = findViewById(R.id.text_view);
        textView.setTypeface(styleEditText.getTypeface());
        textView.setText(styleEditText.getText());
        styleEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize());
    }

    /**
     * Scales only the HSV value (brightness), keeping hue and saturation. For example,
     * RGB(200,100,50) has value 200/255 ≈ 0.78, and a factor of 0.8 gives ≈ 0.63, or about 160 on
     * the brightest channel. Color.HSVToColor returns an opaque colour, so the input's alpha is
     * not kept.
     */
    public static int getDarkerColor(int color, float factor) {
        float[] hsv = new float[3];

        Color.RGBToHSV(Color.red(color), Color.green(color),
                Color.blue(color), hsv);

        hsv[2] *= factor; // value component

        return Color.HSVToColor(hsv);
    }

    /**
     * Each code is its position plus one, which lets the style button label show a 1-based
     * position.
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
    }

    /**
     * An instance receives at most one of these two calls from a given dialog.
     */
    public interface OnEditTextDialogListener {
        public void onOk(EditTextDialog editTextDialog, TextData textData);
        public void onCancel(EditTextDialog editTextDialog);
    }

    public static class TextData {
        public String text;
        public Layout.Alignment alignment;
        public int font;
        public int mainColor;
        public float textSize;
        /**
         * Set from the view's width by StyleEditText.onDraw, and from the layout width by
         * getTextData. drawStyle uses it to centre the background.
         */
        public int textWidth;
        public int textHeight;
        /**
         * Kept in dp by the constructor but in pixels when refreshed by getTextData. drawStyle
         * uses it both to pad line rectangles and for corner radii.
         */
        public float textPadding;
        public EditTextDialog.Style style;
        public boolean shadow;
        public double shadowRadius, shadowDx, shadowDy;
        public int shadowColor;

        public TextData() {
        }

        public TextData(StyleEditText styleEditText) {
            // Defaults the padding to half the view's left padding, passed through
            // StickerView.convertPixelsToDp. The text size default of 80 goes through the same
            // conversion.
            this.textPadding = (float) StickerView.convertPixelsToDp(styleEditText.getPaddingLeft() * 0.5f, styleEditText.getContext());
            this.alignment = Layout.Alignment.ALIGN_NORMAL;
            this.textSize = (float) StickerView.convertPixelsToDp(80, styleEditText.getContext());
            this.mainColor = Color.WHITE;
            this.font = 0;
            this.style = EditTextDialog.Style.BACKGROUND_ROUND_ALPHA;
        }

        /**
         * Builds a new record whose fields all equal this one's. The edit view, when given, only
         * supplies the defaults that the assignments below then overwrite.
         */
        public TextData copy(StyleEditText styleEditText) {
            TextData textData;
            if (styleEditText != null) {
                textData = new TextData(styleEditText);
            } else {
                textData = new TextData();
            }
            textData.text = this.text;
            textData.alignment = this.alignment;
            textData.mainColor = this.mainColor;
            textData.style = this.style;
            textData.textSize = this.textSize;
            textData.font = this.font;
            textData.textWidth = this.textWidth;
            textData.textHeight = this.textHeight;
            textData.textPadding = this.textPadding;
            textData.shadow = this.shadow;
            textData.shadowRadius = this.shadowRadius;
            textData.shadowDx = this.shadowDx;
            textData.shadowDy = this.shadowDy;
            textData.shadowColor = this.shadowColor;
            return textData;
        }
    }

}
