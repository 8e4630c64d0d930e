/*
 * Shows a title-less dialog asking whether to leave the app, with the app name filled into the
 * message, and can host a rectangle ad view passed in by the caller. The yes button finishes the
 * owning activity, and the no button only closes the dialog.
 */
package com.brisavel.frameworkappsads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

public class ExitDialog extends Dialog implements View.OnClickListener {
    public Activity c;
    public Dialog d;
    public Button yes, no;
    private TextView textView;
    private final AdView rectangleAdView;
    private final String appName;

    public ExitDialog(Activity c, AdView rectangleAdView, String appName) {
        super(c);
        this.c = c;
        this.rectangleAdView = rectangleAdView;
        this.appName = appName;
    }

    @Override
    public void onClick(View v) {
        // Every click ends at the dismiss below, so either button closes the dialog, and yes also
        // finishes the activity first.
        switch (v.getId()) {
            case R.id.btn_yes:
                c.finish();
                break;
            case R.id.btn_no:
                dismiss();
                break;
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exit_dialog);
        textView = findViewById(R.id.txt_dia);
        textView.setText(c.getString(R.string.really_exit, appName));
        yes = findViewById(R.id.btn_yes);
        no = findViewById(R.id.btn_no);

        yes.setOnClickListener(this);
        no.setOnClickListener(this);

        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        FrameLayout adViewLayout = findViewById(R.id.rectangleAdView);

        // A view can have only one parent, so the ad is detached from wherever it was shown before
        // it is added to this frame. With a null ad the frame stays empty.
        if (rectangleAdView != null) {
            if (rectangleAdView.getParent() != null)
                ((ViewGroup) rectangleAdView.getParent()).removeView(rectangleAdView);
            adViewLayout.addView(rectangleAdView);
        }
    }
}
