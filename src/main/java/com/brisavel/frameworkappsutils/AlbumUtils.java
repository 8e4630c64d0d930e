/*
 * Builds locations for pictures and videos: File objects in the shared Pictures directory or in
 * the app's own external Pictures directory, MediaStore entries under Pictures/<album>, and
 * timestamped names. createImageFile and createVideoFile pick a directory through the two private
 * helpers, which create missing folders. newFileName supplies the generated image names.
 * galleryAddPic asks the media scanner to index a file written at a public path.
 */
package com.brisavel.frameworkappsutils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlbumUtils {
	private static final String JPEG_FILE_PREFIX = "IMG_";
	public final static String JPEG_FILE_SUFFIX = ".jpg";
	public	final static String WEBP_FILE_SUFFIX = ".webp";
	public	final static String PNG_FILE_SUFFIX = ".png";
	private final static String MPEG_FILE_SUFFIX = ".mp4";
	private static final String MPEG_FILE_PREFIX = "MP4_";

	/**
	 * A null fileName selects the public album and a generated name, so the suffix follows the
	 * timestamp. A given name goes to the private album as fileName+fileSuffix, e.g. "cover" and
	 * ".png" give cover.png. Only the directory is created, not the file.
	 */
	public static File createImageFile(Context context, String albumName, String fileName, String fileSuffix)
			throws IOException {
		File image;
		if (fileName == null) {
			File albumF = getPublicAlbumDir(context, albumName);
			String fileName2 = newFileName(fileSuffix);
			image = new File(albumF, fileName2);
		} else {

			File albumF = getPrivateAlbumDir(context, albumName);
			image = new File(albumF, fileName+fileSuffix);
		}
		return image;
	}

	public static Uri createPhotoAlbum(Context context, String fileName, String albumName)
			throws FileNotFoundException {
		ContentValues values = new ContentValues(3);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
		// A concrete type, taken from the name: MediaStore rejects "image/*".
		values.put(MediaStore.Images.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
		// Places the new entry in Pictures/<albumName> of shared storage; the returned Uri is the
		// row the caller opens to write the image bytes.
		values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES+ File.separator+albumName);
		return context.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	public static File createVideoFile(Context context, String albumName) throws IOException {
		// Create an mpeg file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String videoFileName = MPEG_FILE_PREFIX + timeStamp + "_";
		File storageDir = getPrivateAlbumDir(context, albumName);
		// createTempFile creates the empty file at once and puts random characters between prefix
		// and suffix, so two calls in the same second still get different names.
		File mage = File.createTempFile(
				videoFileName,  /* prefix */
				MPEG_FILE_SUFFIX,         /* suffix */
				storageDir      /* directory */
		);
		return mage;
	}



	public static void galleryAddPic(Context context, File file) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		context.sendBroadcast(mediaScanIntent);
	}

	private static File getPrivateAlbumDir(Context context, String fileName) {
		File storageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				fileName);
		storageDir.mkdirs();
		return storageDir;
	}

	public static String newFileName(String fileSuffix) {

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		imageFileName = imageFileName + fileSuffix;
		return imageFileName;
	}

	private static File getPublicAlbumDir(Context context, String fileName) {
		File storageDir = new File(
				android.os.Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				fileName);

		storageDir.mkdirs();
		return storageDir;
	}

}
