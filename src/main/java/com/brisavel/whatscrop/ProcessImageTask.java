/*
 * Renders the editor's views into a square ARGB bitmap and saves it as a full-quality JPEG,
 * handing the resulting Uri to a listener. doInBackground runs task() off the UI thread. task()
 * opens an output target (a new album entry on Android Q and later, or a file exposed through
 * FileProvider before that), then asks the UI thread to draw through generateBitmapOnUiThread and
 * waits. If drawing or writing fails, it retries at half the size until it has failed at 640
 * pixels. generateBitmap temporarily changes the StickerView's shape, stickers, frame, border,
 * shadow and alpha according to the without flags, and restores them after drawing. The context
 * must be an Activity, because it is cast to one to reach the UI thread.
 */
package com.brisavel.whatscrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.brisavel.frameworkappsutils.AlbumUtils;
import com.brisavel.imageviewmask.ImageViewMask;
import com.evlalor.StickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ProcessImageTask extends AsyncTask< String, Void, Uri > {

    /**
     * Smallest side length in pixels that the retry loop will try; a failure at this size ends the
     * loop.
     */
    public static final float pixelSizeMin = 640;

    private Context context;

    /**
     * Captured on the constructing thread; if it is null, task() returns null without creating any
     * output.
     */
    Drawable drawable;

    private StickerView imageView;

    private ImageView backgroundView, frameView;

    /**
     * Set only on the pre-Q path and used to register the picture with the gallery; every failed
     * attempt resets it to null.
     */
    private File imageFile = null;

    public OnFinalizedProcessImageListener onFinalizedProcessImageListener;

    private boolean
            withoutImage        = false;
    private boolean
            withoutShape        = false;
    private boolean
            withoutStickers     = false;
    private boolean
            withoutBackground   = false;
    private boolean
            withoutFrame        = false;

    public ProcessImageTask( Context context, StickerView imageView, ImageView backgroundView, ImageView frameView, boolean withoutImage, boolean withoutShape, boolean withoutStickers, boolean withoutBackground, boolean withoutFrame ) {
        onFinalizedProcessImageListener = null;

        this.context = context;
        this.backgroundView = backgroundView;
        this.imageView = imageView;
        this.frameView = frameView;

        drawable = imageView.getDrawable();

        this.withoutImage = withoutImage;

        this.withoutShape = withoutShape;

        this.withoutStickers = withoutStickers;

        this.withoutBackground = withoutBackground;

        this.withoutFrame = withoutFrame;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Uri doInBackground( String... strings ) {
        return task();
    }

    /**
     * Draws the views into the bitmap on the UI thread while this thread waits for it. A bitmap
     * too large for memory, or a failed drawing, gives null, so the caller retries smaller.
     */
    private Bitmap generateBitmapOnUiThread( final float pixelSize ) {
        // Atomic holders let the anonymous Runnables hand results to this polling thread, since
        // they can only capture effectively final locals.
        final AtomicBoolean done = new AtomicBoolean( false );
        final AtomicReference< Bitmap > bitmap = new AtomicReference<>();

        ( (Activity) context ).runOnUiThread( new Runnable() {
            public void run() {
                try {
                    bitmap.set( generateBitmap( pixelSize ) );
                } catch( Exception | OutOfMemoryError e ) { }
                // Set outside the try, so the waiting thread is released even when drawing throws.
                done.set( true );
            }
        });

        // Polls every 100 ms until the UI-thread drawing sets the flag. Nothing calls notify, so the
        // timeout is what wakes the wait, and interrupts are ignored.
        do {
            synchronized( this ) {
                try {
                    this.wait( 100 );
                } catch( InterruptedException e ) { }
            }
        } while( !done.get() );

        return bitmap.get();
    }

    /**
     * Loops over attempts, and each attempt creates a fresh output entry or file before drawing,
     * so every retry writes to a new target.
     */
    private Uri task() {
        Bitmap bitmap = null;

        ContentResolver contentResolver = context.getContentResolver();

        Uri mediaImage = null;

        boolean success = false;

        OutputStream ostream = null;

        if( drawable == null ) {
            return mediaImage;
        }

        // With a background view the size is the drawable's larger intrinsic dimension (3000x2000
        // gives 3000); without one it is the image view's on-screen width.
        float pixelSize = backgroundView != null ? Math.max( drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() ) : imageView.getWidth();

        // The size is then raised to at least 640.
        pixelSize = Math.max( pixelSizeMin, pixelSize );

        while( !success ) {
            try {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {

                    String name = AlbumUtils.newFileName( ".jpg" );

                    mediaImage = AlbumUtils.createPhotoAlbum(
                            context,
                            name,
                            context.getString( R.string.app_name )
                    );

                    ostream = contentResolver.openOutputStream( mediaImage );
                }
                else {
                    imageFile = AlbumUtils.createImageFile( context, context.getString( R.string.app_name ), null, ".jpg" );

                    ostream = new FileOutputStream( imageFile );

                    // The authority is the package name plus ".provider", which must match the
                    // FileProvider that the app declares.
                    mediaImage = FileProvider.getUriForFile( context, context.getPackageName() + ".provider", imageFile );
                }

                bitmap = generateBitmapOnUiThread( pixelSize );

                if( bitmap != null ) {
                    // Quality 100 is the highest JPEG quality setting.
                    bitmap.compress( Bitmap.CompressFormat.JPEG, 100, ostream );

                    if( ostream != null ) {
                        ostream.close();
                    }
                    if( imageFile != null ) {
                        AlbumUtils.galleryAddPic( context, imageFile );
                    }

                    success = true;
                }
                else {
                    imageFile = null;
                }
            }
            catch( Exception e ) {
                imageFile = null;
            }
            finally {
                // Recycled here because the pixels are already compressed into the stream and the
                // bitmap is never returned.
                if( bitmap != null && !bitmap.isRecycled() ) {
                    bitmap.recycle();
                }
            }

            // Retry with half the size, down to the minimum; give up after failing at the minimum
            if( !success ) {
                // Exact comparison works because the clamp below assigns the constant itself.
                // Trace: 3000 fails, then 1500, then 750, then 375 is clamped to 640, and a
                // failure at 640 stops the loop.
                if( pixelSize == pixelSizeMin ) {
                    imageFile = null;
                    success = true;
                }
                else {
                    pixelSize /= 2;

                    if( pixelSize < pixelSizeMin ) {
                        pixelSize = pixelSizeMin;
                    }
                }
            }
        }

        return mediaImage;
    }

    /**
     * Must run on the UI thread, because it draws live views and temporarily changes the image
     * view's state; the result is pixels by pixels, truncated to int.
     */
    public Bitmap generateBitmap( float pixels ) {
        int width   = (int) pixels;
        int height  = (int) pixels;

        Bitmap cropped = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );

        if( cropped == null ) {
            return null;
        }

        Canvas canvas = new Canvas( cropped );
        Paint paint = new Paint();
        paint.setDither( false );
        paint.setFilterBitmap( true );

        Matrix matrix = new Matrix();

        if( backgroundView != null && !withoutBackground ) {

            // Maps view coordinates onto the bitmap with separate scales, so a 1080x1080 view
            // drawn at 2160 pixels is scaled by 2 on each axis.
            matrix.setScale( pixels / backgroundView.getWidth(), pixels / backgroundView.getHeight() );

            canvas.setMatrix( matrix );

            if( backgroundView.getBackground() instanceof ColorDrawable ) {
                int color = ( (ColorDrawable) backgroundView.getBackground() ).getColor();

                // A plain color fills the whole canvas; any other background lets the view draw
                // itself, including its drawable.
                canvas.drawRGB( Color.red( color ), Color.green( color ), Color.blue( color ) );
            }
            else {
                backgroundView.draw( canvas );
            }

            BitmapDrawable bitmapDrawable = ( (BitmapDrawable) backgroundView.getDrawable() );
            if( bitmapDrawable != null ) {
                Bitmap bitmapBack = bitmapDrawable.getBitmap();

                if( bitmapBack != null ) {
                    int bitmapWidth     = backgroundView.getDrawable().getIntrinsicWidth();
                    int bitmapHeight    = backgroundView.getDrawable().getIntrinsicHeight();

                    int backgroundWidth     = backgroundView.getWidth();
                    int backgroundHeight    = backgroundView.getHeight();

                    float x = 0;
                    float y = 0;
                    float dx = 0;
                    float dy = 0;

                    // Compares aspect ratios by cross-multiplying, which avoids division. Example:
                    // bitmap 2000x1000 in a 1000x1000 view gives a scale of 1 and dx = (1000 -
                    // 2000) / 2 = -500, cropping 500 pixels from each side.
                    if( bitmapWidth * backgroundHeight > backgroundWidth * bitmapHeight ) {
                        x = (float) backgroundHeight / (float) bitmapHeight;
                        dx = ( backgroundWidth - bitmapWidth * x ) * 0.5f;
                        y = x;
                    } else {
                        x = (float) backgroundWidth / (float) bitmapWidth;
                        y = x;
                        dy = ( backgroundHeight - bitmapHeight * y ) * 0.5f;
                    }

                    // Replaces the earlier scale in this matrix; the canvas keeps the
                    // view-to-bitmap mapping, and this matrix maps the bitmap into view
                    // coordinates.
                    matrix.setScale( x, y );
                    matrix.postTranslate( Math.round( dx ), Math.round( dy ) );

                    backgroundView.setScaleType( ImageView.ScaleType.CENTER_CROP );
                    canvas.drawBitmap( bitmapBack, matrix, new Paint() );
                }
            }
        }

        // The image view gets its own scale, since its size can differ from the background view's.
        Matrix viewMatrix  = new Matrix();
        viewMatrix.setScale( pixels / imageView.getWidth(), pixels / imageView.getHeight() );
        canvas.setMatrix( viewMatrix );

        canvas.save();

        // The current settings are saved so the on-screen editor looks unchanged after the export
        // draw.
        ImageViewMask.Shape shape               = imageView.shape;
        boolean             bShowStickerV       = imageView.getShowStickers();
        boolean             bShowFrameV         = imageView.getShowFrame();
        boolean             bBorderV            = imageView.isBorder;
        boolean             bShadowV            = imageView.isShadow;

        if( withoutImage ) {
            // Alpha 0 hides only the picture, so stickers and the frame are still drawn unless
            // their own flags are set.
            imageView.setImageAlpha( 0 );
            imageView.isBorder = false;
            imageView.isShadow = false;
        }
        if( withoutShape ) {
            imageView.shape = null;
        }
        if( withoutStickers ) {
            imageView.setShowStickers( false );
        }
        if( withoutFrame ) {
            imageView.setShowFrame( false );
            imageView.isBorder = false;
            imageView.isShadow = false;
        }

        // Draw the View into the bitmap.
        imageView.draw( canvas );

        imageView.shape = shape;
        imageView.setShowStickers( bShowStickerV );
        // Alpha is set to 255 whatever it was before drawing.
        imageView.setImageAlpha( 255 );
        imageView.isBorder = bBorderV;
        imageView.isShadow = bShadowV;
        imageView.setShowFrame( bShowFrameV );

        // Restore the canvas.
        canvas.restore();

        return cropped;
    }

    /**
     * Runs on the UI thread with the Uri from task(); the Uri is null when there was no drawable.
     */
    protected void onPostExecute( Uri uri ) {
        if( onFinalizedProcessImageListener != null ) {
            onFinalizedProcessImageListener.onFinalizedProcessImage( uri );
        }
    }

    public interface OnFinalizedProcessImageListener {
        void onFinalizedProcessImage( Uri uri );
    }

    /**
     * The listener only needs to be set before the task finishes, because onPostExecute reads the
     * field at that point.
     */
    public void setOnFinalizedProcessImageListener( OnFinalizedProcessImageListener onFinalizedProcessImageListener ) {
        this.onFinalizedProcessImageListener = onFinalizedProcessImageListener;
    }
}
