/*
 * A sticker whose drawable is a TextDrawable. It keeps the text settings with the rest of the
 * sticker state by writing them as Gson JSON into the SharedPreferences file named by key, after
 * the superclass saves. load restores the base state first, then rebuilds the drawable from the
 * stored data. The casts assume mDrawable is a TextDrawable.
 */
package com.evlalor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;

import com.google.gson.Gson;

public class TextDrawableSticker extends DrawableSticker {

    private static final String STICKER_TEXT_DATA_KEY = "sticker_text_data_";
    protected static final String TAG = "DrawableSticker";

    public TextDrawableSticker(TextDrawable drawable, Matrix matrix) {
        super(drawable, matrix);
    }

    /**
     * Rebuilds the layout and bounds, so the size the sticker reports changes with the new data.
     */
    public void setTextData(EditTextDialog.TextData textData) {
        ((TextDrawable)mDrawable).setTextData(textData);
    }

    public EditTextDialog.TextData getTextData() {
        return ((TextDrawable)mDrawable).getTextData();
    }

    @Override
    public void save(Context context, String key, int id) {
        super.save(context, key, id);

        EditTextDialog.TextData textData = ((TextDrawable)mDrawable).getTextData();
        String json = new Gson().toJson(textData);
        SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // One entry per sticker id. For example, id 3 is stored as "sticker_text_data_3". apply
        // writes to disk asynchronously.
        editor.putString(STICKER_TEXT_DATA_KEY +id, json);
        editor.apply();
    }

    @Override
    public void load(Context context, String key, int id) {
        super.load(context, key, id);
        SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        // The empty default is used when nothing was saved under this id.
        String json = prefs.getString(STICKER_TEXT_DATA_KEY +id, "");
        EditTextDialog.TextData textData = new Gson().fromJson(json, EditTextDialog.TextData.class);
        // Goes through TextDrawable.setTextData, so the loaded data is copied and the layout is
        // rebuilt.
        setTextData(textData);
    }
}
