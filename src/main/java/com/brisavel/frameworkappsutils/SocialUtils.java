/*
 * Builds profile and image-sharing intents aimed at one app package, each first asking the
 * PackageManager whether that package is installed. All image intents come from one ACTION_SEND
 * builder, either with a target package set or wrapped in the system chooser.
 */
package com.brisavel.frameworkappsutils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Intents that open a social app on a profile or hand it an image. When the app is not installed,
 * the image intents fall back to the system chooser and the profile intent to the web page, so
 * every result can be started.
 */
public class SocialUtils {
	/**
	 * Package names checked by isInstalled and set on the intents.
	 */
	private static final String INSTAGRAM_PACKAGE = "com.instagram.android";
	private static final String WHATSAPP_PACKAGE = "com.whatsapp";
	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	/**
	 * Opens the profile of username in the app, or on the web without the app.
	 */
	public static Intent newInstagramIntent(PackageManager packageManager, String username) {
		if (isInstalled(packageManager, INSTAGRAM_PACKAGE)) {
			// The /_u/ link, pinned to the app by setPackage, is used only when the app is
			// installed; otherwise the plain profile URL opens in whatever handles web links.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/" + username));
			intent.setPackage(INSTAGRAM_PACKAGE);
			return intent;
		}
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/" + username));
	}

	public static Intent newPhotoInstagramIntent(PackageManager packageManager, Uri uri) {
		return newPhotoIntent(packageManager, uri, INSTAGRAM_PACKAGE);
	}

	public static Intent newPhotoWhatsAppIntent(PackageManager packageManager, Uri uri) {
		return newPhotoIntent(packageManager, uri, WHATSAPP_PACKAGE);
	}

	public static Intent newPhotoFacebookIntent(PackageManager packageManager, Uri uri) {
		return newPhotoIntent(packageManager, uri, FACEBOOK_PACKAGE);
	}

	/**
	 * Lets the user pick any app that takes an image.
	 */
	public static Intent newPhotoIntent(PackageManager packageManager, Uri uri) {
		Intent chooser = Intent.createChooser(newSendIntent(uri), null);
		// The chooser carries the read grant as well as the send intent it wraps.
		chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return chooser;
	}

	private static Intent newPhotoIntent(PackageManager packageManager, Uri uri, String packageName) {
		// A missing app falls back to the chooser, so the caller always gets an intent some
		// activity can take.
		if (!isInstalled(packageManager, packageName)) {
			return newPhotoIntent(packageManager, uri);
		}
		Intent intent = newSendIntent(uri);
		intent.setPackage(packageName);
		return intent;
	}

	/**
	 * ACTION_SEND of one image, with read access to the Uri granted to the receiver.
	 */
	private static Intent newSendIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	private static boolean isInstalled(PackageManager packageManager, String packageName) {
		try {
			// Flags 0: only presence matters, and NameNotFoundException means not installed.
			packageManager.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
