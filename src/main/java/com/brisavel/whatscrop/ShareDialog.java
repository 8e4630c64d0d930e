/*
 * Shows a full-screen dialog that previews the image at the given Uri and offers buttons that send
 * that same Uri to Instagram, WhatsApp, Facebook or a generic share intent, each built by
 * SocialUtils and started from the activity. The yes button reports a share to MainActivity and
 * closes the dialog. An ad view passed in by the caller is moved into the dialog's ad slot, after
 * being detached from any earlier parent.
 */
package com.brisavel.whatscrop;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisavel.frameworkappsutils.SocialUtils;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.ads.AdView;

public class ShareDialog extends Dialog implements View.OnClickListener {

    /**
     * Serves as the dialog's context, formats strings and launches every share intent.
     */
    public MainActivity activity;
    public Dialog dialog;
    private final AdView rectangleAdView;
    private final Uri uri;

    public ShareDialog(MainActivity activity, AdView rectangleAdView, Uri uri) {
        super(activity);
        this.activity = activity;
        this.rectangleAdView = rectangleAdView;
        this.uri = uri;
    }

    @Override
    public void onClick(View v) {
        // Only btn_yes uses this listener; the share buttons have their own anonymous listeners.
        switch (v.getId()) {
            case R.id.btn_yes: {
                // The count is recorded before dismiss(), while the activity reference is still in
                // use.
                MainActivity.addShareCount(activity);
                dismiss();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws when the window feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_dialog);

        SubsamplingScaleImageView shareImage = findViewById(R.id.share_image);
        shareImage.setImage(ImageSource.uri(uri));
        // Touch, zoom and clicks are disabled so the preview acts as a static thumbnail.
        shareImage.setEnabled(false);
        shareImage.setZoomEnabled(false);
        shareImage.setClickable(false);

        TextView saved = findViewById(R.id.saved);
        // R.string.save is a format string that takes the app name as its argument.
        saved.setText(activity.getString(R.string.save, activity.getString(R.string.app_name)));

        LinearLayout btnInstagram = findViewById(R.id.btn_instagram);
        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = SocialUtils.newPhotoInstagramIntent(activity.getPackageManager(), uri);
                activity.startActivity(sendIntent);
            }
        });

        LinearLayout btnWhatsApp = findViewById(R.id.btn_whatsapp);
        btnWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = SocialUtils.newPhotoWhatsAppIntent(activity.getPackageManager(), uri);
                activity.startActivity(sendIntent);
            }
        });

        LinearLayout btnFacebook = findViewById(R.id.btn_facebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = SocialUtils.newPhotoFacebookIntent(activity.getPackageManager(), uri);
                activity.startActivity(sendIntent);
            }
        });

        LinearLayout btnMore = findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = SocialUtils.newPhotoIntent(activity.getPackageManager(), uri);
                activity.startActivity(sendIntent);
            }
        });

        Button btnYes = findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(this);

        // Called after setContentView so the dialog window fills the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Move the shared ad view from any previous parent into this dialog
        FrameLayout rectangleAdLayout = findViewById(R.id.rectangleAdView);
        // With a null ad view the ad slot keeps whatever visibility the layout gives it.
        if (rectangleAdView != null) {
            // A view can have only one parent, and addView throws if it still has one, for example
            // when the same ad view was shown in an earlier dialog.
            if (rectangleAdView.getParent() != null) {
                ((ViewGroup)rectangleAdView.getParent()).removeView(rectangleAdView);
            }
            rectangleAdLayout.addView(rectangleAdView);
            rectangleAdLayout.setVisibility(View.VISIBLE);
        }
    }
}
