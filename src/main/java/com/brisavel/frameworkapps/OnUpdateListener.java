package com.brisavel.frameworkapps;

/**
 * FrameworkAppsActivity implements this; its onUpdateSuccessful finishes app setup.
 */
public interface OnUpdateListener {

	public void onUpdateSuccessful(String usageWeb, String usageReleaseNotes, String usageReleaseNotesTitle, String usageNewRelease, String usageUpdate, String versionName, String license, String terms);

}
