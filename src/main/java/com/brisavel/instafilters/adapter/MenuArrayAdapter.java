/*
 * Turns each main-menu position into a button with a label and a white-tinted icon. Both are
 * picked from the MENU constant at that position, not from the item's data. The "soon" marker is
 * hidden on every row.
 */
package com.brisavel.instafilters.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.brisavel.instafilters.MainListDialogFragment;
import com.brisavel.instafilters.R;

import java.util.List;

/**
 * Array adapter that renders a button with label and icon for each main menu entry.
 */
public class MenuArrayAdapter extends ArrayAdapter<MainListDialogFragment.MenuValue> {

   public MenuArrayAdapter(Context context, List<MainListDialogFragment.MenuValue> data) {
      // getView inflates row_main_layout itself rather than the resource passed here.
      super(context, R.layout.row_filter_layout, data);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {

      // First let's verify the convertView is not null
      if (convertView == null)
      {
         // This a new view we inflate the new layout
         LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // Only a null convertView is inflated; a reused view is taken to already have the button
         // and soon views.
         convertView = inflater.inflate(R.layout.row_main_layout, parent, false);
      }
      // Get the MenuValue object from the ArrayAdapter position
      MainListDialogFragment.MenuValue data = getItem(position);
      // Now let's add the texts
      Button button = convertView.findViewById(R.id.button);
      String label = "";
      Drawable dr = null;
      // The position indexes MENU.values(), so position 2 picks the third declared constant. The
      // list must follow the enum order, and a position past the last constant throws
      // ArrayIndexOutOfBoundsException.
      switch (MainListDialogFragment.MENU.values()[position]){
         case BASIC:
            label = getContext().getString(R.string.basic);
            dr = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_basic, null);
            break;
         case COLOR:
            label = getContext().getString(R.string.color);
            dr = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_color, null);
            break;
         case ARTISTIC:
            label = getContext().getString(R.string.artistic);
            dr = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_artistic, null);
            break;
         case PROFESSIONAL:
            label = getContext().getString(R.string.professional);
            dr = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_professional, null);
            break;
         case SPECIAL_EFFECTS:
            label = getContext().getString(R.string.special_effects);
            dr = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_special_effects, null);
            break;
         default:
      }
      button.setText(label);
      // Tinted white, then placed at the left of the button at its intrinsic size.
      DrawableCompat.setTint(dr, Color.WHITE);
      button.setCompoundDrawablesWithIntrinsicBounds(dr,null,null,null);
      TextView soon = convertView.findViewById(R.id.soon);
      // Set on every call, so reused rows are hidden too.
      soon.setVisibility(View.GONE);
      //Return the completed view to render on screen
      return convertView;
   }
}
