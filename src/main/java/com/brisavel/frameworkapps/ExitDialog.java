/*
 * Full-screen dialog that asks whether to leave the app, naming the app, and shows a rectangle ad
 * view when one is passed. Yes finishes the owning activity; either button closes the dialog.
 */
package com.brisavel.frameworkapps;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.frameworkapps.ads.R;
import com.google.android.gms.ads.AdView;

public class ExitDialog extends Dialog implements android.view.View.OnClickListener {

  public Activity c;
  public Dialog d;
  public Button yes, no;
  private String appName;
  private TextView textView;
  private AdView rectangleAdView;

  public ExitDialog(Activity activity, AdView rectangleAdView, String appName) {
    super(activity);
    this.c = activity;
    this.rectangleAdView = rectangleAdView;
    this.appName = appName;
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // Yes finishes the owning activity before the dialog is dismissed; no only dismisses it.
    if (id == R.id.btn_yes) {
      c.finish();
    } else if (id == R.id.btn_no) {
      dismiss();
    }
    dismiss();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.exit_dialog);
    textView = (TextView) findViewById(R.id.txt_dia);
    // The app name fills the placeholder of the really_exit format string.
    textView.setText(c.getString(R.string.really_exit, appName));
    yes = (Button) findViewById(R.id.btn_yes);
    no = (Button) findViewById(R.id.btn_no);
    yes.setOnClickListener(this);
    no.setOnClickListener(this);
    // Applied after setContentView so the dialog window fills the screen instead of wrapping its
    // content.
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    FrameLayout layout = ((FrameLayout) findViewById(R.id.rectangleAdView));
    // With no ad view, the rectangleAdView container stays empty.
    if (rectangleAdView != null) {
      // The ad view may still be attached to a previous dialog
      if (rectangleAdView.getParent() != null)
        ((ViewGroup) rectangleAdView.getParent()).removeView(rectangleAdView);

      layout.addView(rectangleAdView);
    }
  }
}
