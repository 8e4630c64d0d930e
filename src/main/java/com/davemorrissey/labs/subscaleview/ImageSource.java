/*
 * Holds one Uri, made only through the static uri factories and read back by setImage through
 * getUri.
 */
package com.davemorrissey.labs.subscaleview;

import android.net.Uri;

import java.io.File;

/**
 * Where SubsamplingScaleImageView reads its image from: a content or file Uri.
 */
public final class ImageSource {

    private final Uri uri;

    private ImageSource(Uri uri) {
        this.uri = uri;
    }

    /**
     * The Uri is kept as given, null included.
     */
    public static ImageSource uri(Uri uri) {
        return new ImageSource(uri);
    }

    /**
     * A plain path such as "/sdcard/a.jpg" is read as a file; anything else is parsed as a Uri.
     */
    public static ImageSource uri(String uri) {
        return new ImageSource(uri.startsWith("/") ? Uri.fromFile(new File(uri)) : Uri.parse(uri));
    }

    public Uri getUri() {
        return uri;
    }
}
