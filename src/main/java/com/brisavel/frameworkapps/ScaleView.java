/*
 * Fits a layout drawn at a fixed pixel size onto the current screen. scaleContents reads the root
 * view's width and height from its layout params and divides the screen size by them. It takes the
 * smaller of the two ratios and passes it to scaleViewAndChildren, which walks the view tree
 * depth-first and multiplies sizes, margins, padding and text sizes by that factor. Spinner items
 * are rebuilt through SpinnerAdapter so that their text scales as well. Finally the root is
 * stretched to MATCH_PARENT along the axis that still has room.
 */
package com.brisavel.frameworkapps;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class ScaleView {
	/**
	 * Looks the platform dimension up by name and returns 0 when the lookup gives no resource id.
	 */
	private static int getStatusBarHeight(Activity a) {
		int result = 0;
		int resourceId = a.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = a.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static void scaleContents(View rootView, Activity a) {
		// Algoritmo de escalado
		DisplayMetrics metrics = a.getResources().getDisplayMetrics();
		int displayWidth = metrics.widthPixels;
		int displayHeight = metrics.heightPixels;

		ViewGroup.LayoutParams rootParams = rootView.getLayoutParams();

		int rootWidth  = rootParams.width;
		int rootHeight = rootParams.height;

		// The root's width and height must be explicit pixel sizes for these ratios to mean
		// anything. Example: a 1080x1920 screen and a 720x1000 root give widthScale 1.5 and
		// heightScale 1.92.
		float widthScale  = (float) displayWidth / (float) rootWidth;
		float heightScale = (float) displayHeight / (float) rootHeight;

		// The smaller factor keeps the aspect ratio and makes the scaled layout fit on both axes,
		// so in the example every size is multiplied by 1.5.
		float scale = Math.min(widthScale,heightScale);

		scaleViewAndChildren(a, rootView, scale);

        // Ahora establecemos el vista principal el tamaño de la pantalla para que el
        // el diseño alinee todo aparte.
        if (widthScale < heightScale) {
            // The axis with the smaller factor already fills the screen. The other axis has
            // leftover room, so it is stretched to the parent. In the example 1.5 < 1.92, so the
            // height becomes MATCH_PARENT.
            rootParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            rootParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

		rootView.setLayoutParams(rootParams);
	}

	private static void scaleViewAndChildren(Activity a, View root, float scale) {
		// Recibe los parámetros de diseño
		ViewGroup.LayoutParams layoutParams = root.getLayoutParams();

		// Cambia el diseño de tamaño y la celda si es necesario
		if (layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT && layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
			// Only explicit pixel sizes are multiplied, because MATCH_PARENT and WRAP_CONTENT are
			// negative sentinel values that must stay as they are. The compound assignment
			// truncates the result to int, so 33 * 1.5 = 49.5 is stored as 49.
			layoutParams.width *= scale;
		}

		if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT && layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
			layoutParams.height *= scale;
		}

		// Si este es un diseño de margen (CuadroDiseñoParams, LinearLayoutParams o RelativeLayoutParams)
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			// Margins are scaled for any params class derived from MarginLayoutParams.
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
			marginParams.leftMargin   *= scale;
			marginParams.rightMargin  *= scale;
			marginParams.topMargin    *= scale;
			marginParams.bottomMargin *= scale;
		}

		// Aplicar estos cambios
		root.setLayoutParams(layoutParams);

		// Ajuste el relleno
        root.setPadding((int) (root.getPaddingLeft() * scale), (int) (root.getPaddingTop() * scale), (int) (root.getPaddingRight() * scale), (int) (root.getPaddingBottom() * scale));

		// Ajuste el tamaño del texto según sea necesario
		if (root instanceof TextView) {
			TextView view = (TextView) root;
            // getTextSize returns pixels, and setting the size back in COMPLEX_UNIT_PX avoids
            // applying the density a second time. Example: 42px * 1.5 = 63px.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * scale);
		}

        if (root instanceof Spinner) {
            Spinner view = (Spinner) root;

            // Each item view is created once from the current adapter and kept. The new adapter
            // copies those views with scaled text. A Spinner is also a ViewGroup, so the child
            // loop below still runs for it.
            int newSize = view.getCount();
            TextView[] data = new TextView[newSize];
            for (int i = 0; i < newSize; i++) {
                data[i] = (TextView) view.getAdapter().getView(i, null, null);
            }
            SpinnerAdapter spinnerAdapter = new SpinnerAdapter(a, data, scale);
            view.setAdapter(spinnerAdapter);
        }
		// Si este grupo también contiene hijos, escala esos hijos también
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;

			for (int i = 0; i < group.getChildCount(); i++) {
				scaleViewAndChildren(a, group.getChildAt(i), scale);
			}
		}
	}
    /**
     * Serves copies of a fixed array of TextViews. The item id is the position. getView ignores
     * convertView and parent and builds a new TextView on each call, copying the colour and text
     * and multiplying the text size by scale.
     */
    public static class SpinnerAdapter extends BaseAdapter {
        private final Activity activity;
        private final TextView[] textViews;
        /**
         * Replaced by the constructor argument.
         */
        float scale = 1.0f;

        public SpinnerAdapter(Activity a, TextView[] data, float s) {
            textViews = data;
            activity = a;
            scale = s;
        }

        @Override
        public int getCount() {
            return textViews.length;
        }

        @Override
        public Object getItem(int position) {
            return textViews[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(activity);

            view.setTextColor(textViews[position].getTextColors());
            view.setText(textViews[position].getText());
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViews[position].getTextSize() * scale);

            return view;
        }
    }
}
