/*
 * Shows a confirmation dialog that, when accepted, opens the store's app search for the developer
 * name, which is also filled into the dialog message. The one static method builds the dialog,
 * wires the key and button handlers, and shows it only while the hosting activity is not
 * finishing.
 */
package com.brisavel.frameworkapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

public class AppMore {

	private static final String DEVELOPER_COMPANY = "Example Studio";

	/**
	 * Store search URI; String.format puts the developer name into the query.
	 */
	private static final String SERVER_MORE = "market://search?q=\"%1s\"&c=apps";

	public static void more(final Context context) {
		AlertDialog alertDialogMore = new AlertDialog.Builder(context).create();
		alertDialogMore.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes every key, so Back dismisses the dialog and all other
				// keys do nothing.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return true;
			}
		});
		alertDialogMore.setTitle(context.getString(R.string.moreTitle));
		alertDialogMore.setMessage(context.getString(R.string.moreMessage, DEVELOPER_COMPANY));

		alertDialogMore.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.gotoGooglePlayOK), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// If no app can handle the market URI, the exception is swallowed and the dialog
				// still closes.
				try {
					context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(String.format(SERVER_MORE,DEVELOPER_COMPANY))));
				} catch (Exception e) {
				}
				dialog.dismiss();
			}
		});

		alertDialogMore.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.gotoGooglePlayCancel), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// The context is cast to Activity, so callers must pass one; nothing is shown while that
		// activity is finishing.
		if (context != null && !((Activity) context).isFinishing()) {
			alertDialogMore.show();
			// Buttons exist only after show(), so their all-caps styling is turned off afterwards.
			alertDialogMore.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
			alertDialogMore.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
		}

	}

}
