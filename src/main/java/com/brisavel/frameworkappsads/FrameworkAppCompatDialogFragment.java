/*
 * Base dialog fragment that borrows the host AdActivity's ad view while it is open and puts it
 * back when dismissed. init moves the ad into the given frame and remembers the ad's previous
 * parent. onDismiss detaches the ad, reattaches it to that parent and then hands the stored result
 * to the listener. The dialog fills the screen on a white background without dimming. setResult
 * replaces the result sent, which defaults to cancelled with an empty intent.
 */
package com.brisavel.frameworkappsads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

public class FrameworkAppCompatDialogFragment extends AppCompatDialogFragment {
        ActivityResult result = new ActivityResult(Activity.RESULT_CANCELED,new Intent());
        OnResultListener resultListener = null;
        /**
         * Parent the ad view had before init moved it, used by onDismiss to return the ad. It
         * stays null if the ad had no parent.
         */
        ViewParent parentAdView;

        public void init(View view, FrameLayout adLayout){
            final ViewGroup adView;

            adView = ((AdActivity)getActivity()).getAdView();
            if (adView != null) {
                if (adView.getParent() != null) {
                    parentAdView = adView.getParent();
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                adLayout.addView(adView);
            }

            // For premium users the frame is hidden, even though the ad has already been moved
            // into it.
            adLayout.setVisibility(((AdActivity)getActivity()).frameworkAppsPurchase.isPremium() ? View.GONE : View.VISIBLE);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().getDecorView().setElevation(0);

            return dialog;
        }


        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            super.onDismiss(dialog);

            // The restore and the callback run on the UI thread. The ad is removed from this
            // dialog's frame before being re-added, because a view that already has a parent
            // cannot be added elsewhere.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ViewGroup adView;

                    adView = ((AdActivity) getActivity()).getAdView();

                    if (adView != null && adView.getParent() != null)
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    if (parentAdView != null && adView != null)
                        ((ViewGroup) parentAdView).addView(adView);

                    if (resultListener != null)
                        resultListener.onResult(result);
                }
            });
        }

        @Override
        public void onStart() {
            super.onStart();

            Dialog dialog = getDialog();

            if (dialog != null)
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        public void setOnResultListener(OnResultListener listener) {
            resultListener = listener;
        }

        public void setResult(int resultCode, Intent data) {
            result = new ActivityResult(resultCode,data);
        }

        public interface OnResultListener {
            void onResult(ActivityResult result);
        }
    }
