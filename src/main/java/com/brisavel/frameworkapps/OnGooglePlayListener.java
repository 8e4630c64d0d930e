/*
 * Callback for a successful Google Play step; it takes no arguments.
 */
package com.brisavel.frameworkapps;

public interface OnGooglePlayListener {

	public void onGooglePlaySuccess();

}
