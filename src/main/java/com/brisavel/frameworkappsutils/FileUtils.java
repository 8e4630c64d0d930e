/*
 * Turns a Uri into a readable file path: file Uris and bare paths are returned as they are,
 * content Uris first try the MediaStore DATA column, and if that gives nothing readable they are
 * copied into the cache folder by copy.
 */
package com.brisavel.frameworkappsutils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for images handed to the app as Uris.
 */
public class FileUtils {

    /**
     * The file path behind a file or content Uri. A content Uri with no readable file behind it
     * is copied into the cache folder and that copy's path is returned; null if it cannot be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The provider may lack the DATA column or point at a file this app cannot read; its
        // errors are logged and the copy path is tried instead.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            Log.d("FileUtils", "No file column for " + uri + ": " + e);
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            // The name comes from the Uri's hash, so asking again for the same Uri overwrites the
            // same cache file.
            File file = new File(context.getCacheDir(), "shared-" + Math.abs(uri.toString().hashCode()));
            copy(in, file);
            return file.getPath();
        } catch (FileNotFoundException e) {
            Log.e("FileUtils", "Cannot open " + uri + ": " + e);
            return null;
        }
    }

    /**
     * Copies the stream into the file and closes the stream. Failures are logged.
     */
    public static void copy(InputStream in, File file) {
        // Declaring in as a resource closes the caller's stream even when the output file cannot
        // be created.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e("FileUtils", "Cannot copy into " + file + ": " + e);
        }
    }
}
