/*
 * Wraps one app-private SharedPreferences file named by the caller with typed getters and setters.
 * Reads go straight to the preferences. Every write, remove and clearAll goes through a single
 * editor created in the constructor and is committed with apply, which updates the in-memory
 * values at once and writes to disk in the background.
 */
package com.brisavel.frameworkappsutils;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigurationManager {
	private final SharedPreferences config;
	/**
	 * Reused for every change; each method calls apply right after its one edit, so no change is
	 * left pending between calls.
	 */
	private final SharedPreferences.Editor configEditor;

	public ConfigurationManager(Context context, String preferencesFile) {
		config = context.getSharedPreferences(preferencesFile,
				Context.MODE_PRIVATE);
		configEditor = config.edit();
	}

	/**
	 * Removes every key in this preferences file, not just the keys set through this object.
	 */
	public void clearAll() {
		configEditor.clear();
		configEditor.apply();
	}

	public boolean contains(String key) {
		return config.contains(key);
	}

	public boolean getBoolean(String booleanName) {
		return config.getBoolean(booleanName, false);
	}

	public boolean getBoolean(String booleanName, boolean defaultValue) {
		return config.getBoolean(booleanName, defaultValue);
	}


	public float getFloat(String floatName, float defaultValue) {
		return config.getFloat(floatName, defaultValue);
	}

	public int getInt(String intName) {
		return config.getInt(intName, 0);
	}

	public int getInt(String intName, int defaultValue) {
		return config.getInt(intName, defaultValue);
	}


	public long getLong(String longName) {
		return config.getLong(longName, 0L);
	}

	public long getLong(String longName, long defaultValue) {
		return config.getLong(longName, defaultValue);
	}

	/**
	 * A missing key reads as the empty string here, and as false, 0 or 0L in the other
	 * one-argument getters.
	 */
	public String getString(String stringName) {
		return config.getString(stringName, "");
	}

	public String getString(String stringName, String defaultValue) {
		return config.getString(stringName, defaultValue);
	}

	public void putBoolean(String booleanName, boolean newValue) {
		configEditor.putBoolean(booleanName, newValue);
		configEditor.apply();
	}


	public void putFloat(String floatName, float newValue) {
		configEditor.putFloat(floatName, newValue);
		configEditor.apply();
	}

	public void putInt(String intName, int newValue) {
		configEditor.putInt(intName, newValue);
		configEditor.apply();
	}


	public void putLong(String longName, long newValue) {
		configEditor.putLong(longName, newValue);
		configEditor.apply();
	}

	public void putString(String stringName, String newValue) {
		configEditor.putString(stringName, newValue);
		configEditor.apply();
	}

	public void remove(String valueName) {
		configEditor.remove(valueName);
		configEditor.apply();
	}



}
