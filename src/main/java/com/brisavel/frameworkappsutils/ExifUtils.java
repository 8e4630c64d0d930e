/*
 * Reads and writes a photo's rotation in degrees. Uri lookups pick a route by scheme. File paths
 * and scheme-less Uris read EXIF directly, while content Uris query MediaStore for the stored
 * orientation and the file path and then read EXIF from that path. Each failure along the way
 * yields 0 rather than an exception, and setExifOrientation writes the tag back in place.
 */
package com.brisavel.frameworkappsutils;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

public class ExifUtils {

  /**
   * Schemes other than file and content, such as http, return 0 without reading anything.
   */
  public static int getExifOrientation(Context contexto, Uri uriFoto) {
    int rotation = 0;

    String scheme = uriFoto.getScheme();
    if (scheme == null || "file".equals(scheme)) {
      rotation = getExifOrientation(uriFoto.getPath());
    } else if (scheme.equals("content")) {

      ContentProviderClient client;
      try {
        ContentResolver contentResolver = contexto.getContentResolver();
        // From here on each exit releases the client, and the finally block closes the cursor
        // together with it.
        client = contentResolver.acquireContentProviderClient(uriFoto);
        if (client == null) {
          return 0;
        }
      } catch (Exception e) {
        return 0;
      }
      Cursor cursor;
      try {
        cursor = client.query(uriFoto, new String[] {MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (cursor == null) {
          client.release();
          return 0;
        }
      } catch (Exception e) {
        e.printStackTrace();
        client.release();
        return 0;
      }

      // getColumnIndex gives -1 for a column the provider did not return, and that column is then
      // skipped; only the first row is read.
      int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
      int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
      try {
        if (cursor.getCount() > 0) {
          cursor.moveToFirst();
          rotation = orientationColumnIndex > -1 ? cursor.getInt(orientationColumnIndex) : 0;
          if (dataColumnIndex > -1) {
            rotation = rotation | getExifOrientation(cursor.getString(dataColumnIndex));
          }
        }
      } finally {
        cursor.close();
        client.release();
      }
    }

    return rotation;
  }


  /**
   * Only the three rotation tags map to degrees. Normal, flipped, transposed and unknown values
   * give 0, and so does any exception, including a stream without a readable orientation tag.
   */
  public static int getExifOrientation(InputStream photo) {
    ExifInterface exif;
    int exifRotation = 0;
    try {
      // read exif part from jpeg
      exif = new ExifInterface(photo);
      String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
      if (exifOrientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
        exifRotation = 90;
      } else if (exifOrientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
        exifRotation = 180;
      } else if (exifOrientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
        exifRotation = 270;
      }
    } catch (Exception io) {
    }
    return exifRotation;
  }

  /**
   * Same mapping as the stream version, reading from a file path; an unreadable or non-image file
   * gives 0.
   */
  public static int getExifOrientation(String path) {
    ExifInterface exif;
    int exifRotation = 0;
    try {
      // read exif part from jpeg
      exif = new ExifInterface(path);
      String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
      if (exifOrientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
        exifRotation = 90;
      } else if (exifOrientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
        exifRotation = 180;
      } else if (exifOrientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
        exifRotation = 270;
      }
    } catch (Exception io) {

    }
    return exifRotation;
  }

  /**
   * Any degrees other than 90, 180 or 270, e.g. 45 or -90, write ORIENTATION_NORMAL.
   * saveAttributes rewrites the file in place, and a failed read or write is dropped with no
   * signal to the caller.
   */
  public static void setExifOrientation(String path, int degrees) {
    ExifInterface exif;

    String orientationString = String.valueOf(ExifInterface.ORIENTATION_NORMAL);
    if (degrees == 90) {
      orientationString = String.valueOf(ExifInterface.ORIENTATION_ROTATE_90);
    }
    if (degrees == 180) {
      orientationString = String.valueOf(ExifInterface.ORIENTATION_ROTATE_180);
    }
    if (degrees == 270) {
      orientationString = String.valueOf(ExifInterface.ORIENTATION_ROTATE_270);
    }

    try {
      // read exif part from jpeg
      exif = new ExifInterface(path);
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientationString);
      exif.saveAttributes();
    } catch (Exception io) {

    }
  }
}
