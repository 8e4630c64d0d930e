/*
 * Resolves and caches per-app storage directories in a static map. getStorage(context) picks the
 * external app files directory when media is mounted writable and otherwise falls back to internal
 * files; getStorage(context, TAG) builds named subdirectories under that root. Both create missing
 * directories and return cached File objects on later calls.
 */
package com.brisavel.frameworkappsutils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Storage
{
	private static String ROOT = "";
	/**
	 * Cache keyed by ROOT for the base directory and by TAG for subdirectories; it lives for the
	 * whole process.
	 */
	private static Map<String, File> storageDir = new HashMap<String, File>();

	public static File getStorage(Context context)
	{
		File storageDirectory = storageDir.get(ROOT);
		if(storageDirectory != null)
			return storageDirectory;
		
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable;
		boolean mExternalStorageWriteable;

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}
		else
		{
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		// A read-only mount counts as unavailable, so it also falls back to internal storage.
		if(mExternalStorageAvailable && mExternalStorageWriteable)
			storageDirectory = context.getExternalFilesDir(null);

		// getExternalFilesDir can return null, for example when the media is not ready, and
		// internal storage covers that case as well.
		if(storageDirectory == null)
			storageDirectory = context.getFilesDir();
	
		if(!storageDirectory.exists())
			storageDirectory.mkdirs();
		
		storageDir.put(ROOT, storageDirectory);
		
		return storageDirectory;
	}
	
	public static File getStorage(Context context, String TAG)
	{
		// A null TAG, or one equal to ROOT, means the base directory itself.
		if(TAG == null || TAG.equals(ROOT))
			return getStorage(context);
	
		File storageDirectory = storageDir.get(TAG);
		if(storageDirectory != null)
			return storageDirectory;
		
		// Makes sure the root is resolved and cached before a subdirectory is built under it.
		if(storageDir.get(ROOT) == null)
			getStorage(context);
		
		storageDirectory = new File(storageDir.get(ROOT), TAG);
	
		if(!storageDirectory.exists())
			storageDirectory.mkdirs();
		
		storageDir.put(TAG, storageDirectory);
		
		return storageDirectory;
	}
}
