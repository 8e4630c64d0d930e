/*
 * Single-method callback for the end of an activity's start-up.
 */
package com.brisavel.frameworkapps;

/**
 * Told once when a FrameworkAppsActivityAds has finished its start-up and shown its layout.
 */
public interface OnInitListener {
    void onInitSuccessful();
}
