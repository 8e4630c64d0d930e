/*
 * Wraps an AlertDialog whose view is built in code: a horizontal row holding an indeterminate
 * spinner and a message TextView. The constructor builds the dialog once; setMessage changes the
 * text in place, and show displays it and then shrinks the window to fit its content.
 */
package com.brisavel.frameworkappsutils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog
{
    AlertDialog dialog;
    TextView tvText;
    
	@SuppressWarnings("deprecation")
	public ProgressDialog(Context c)
    {
        final LinearLayout linearLayout = new LinearLayout(c);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Padding values are in pixels, so the spacing does not scale with screen density.
        linearLayout.setPadding(30, 30, 30, 30);
        linearLayout.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        linearLayout.setLayoutParams(params);

        final ProgressBar progressBar = new ProgressBar(c);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, 30, 0);
        // Reuses the row's own params, so the spinner is also centred with wrap-content size.
        progressBar.setLayoutParams(params);
        
        LinearLayout.LayoutParams textViewParams;
        textViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = Gravity.CENTER;

        tvText = new TextView(c);
        tvText.setLayoutParams(textViewParams);

        linearLayout.addView(progressBar);
        linearLayout.addView(tvText);

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setCancelable(true);
        builder.setView(linearLayout);
        dialog = builder.create();
    }

    public void dismiss()
    {
        dialog.dismiss();
    }

    public void hide()
    {
        // Unlike dismiss, hide keeps the dialog alive so it can be shown again.
        dialog.hide();
    }

    public boolean isShowing()
    {
        return dialog.isShowing();
    }

    public void setCancelable(boolean cancelable)
    {
        dialog.setCancelable(cancelable);
    }

    public void setMessage(CharSequence message)
    {
        tvText.setText(message);
    }

    public void show(DialogInterface.OnShowListener osl)
    {
    	try
    	{
	        dialog.setOnShowListener(osl);
	        dialog.show();
	        
	        // Copies the window's current attributes and overrides only width and height to
	        // WRAP_CONTENT, so the dialog shrinks to the spinner and text instead of the default
	        // dialog width.
	        if(dialog.getWindow() != null)
	        {
		        Window window = dialog.getWindow();
		        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
		        wlp.copyFrom(window.getAttributes());
		        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		        dialog.getWindow().setAttributes(wlp);
	        }
    	}
    	catch(Exception e)
    	{
    		// If showing fails, the error is logged and the listener is called directly, so
    		// callers waiting on onShow still go on.
    		Log.e("ProgressDialog", String.valueOf(e.getMessage()));
    		osl.onShow(dialog);
    	}
    }
}
