package com.brisavel.instafilters.presets;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.brisavel.rsfilterslib.RSFilters;

/**
 * Runs applyFilter() on a background thread, then shows _previewImage in _previewImageView on the
 * main thread. Subclasses only supply applyFilter().
 */
public abstract class ImagePresetsController
{

   private OnPreviewListener _onPreviewListener = null;
   protected Bitmap _previewImage;
   protected ImageView _previewImageView;
   private boolean isRunning = false;
   private boolean lastRunning = false;
   /**
    * Width relative to a 640 px reference, in float: 1920 wide gives 3.0, 640 gives 1.0 and 320
    * gives 0.5.
    */
   public static float getScaleDefaultFactor(Bitmap image)
   {
      return image.getWidth() / 640.0f;
   }//end getScaleDefaultFactor()

   public static float getScaleDefaultFactor(RSFilters filter)
   {
      return filter.getWidth() / 640.0f;
   }//end getScaleDefaultFactor()

   /**
    * Call only after any pending preview has finished, since the posted main-thread callback reads
    * _previewImage.
    */
   public void destroy()
   {
      _previewImage = null;
      _onPreviewListener = null;
   }//end destroy()

   /**
    * At most one preview thread at a time. Calls made during a run only set lastRunning, so any
    * number of them collapse into one rerun. Synchronized with the thread's end, so none is lost.
    */
   public synchronized void runFilter()
   {
      if(!isRunning)
      {
         //Asynchronously generate the preview to prevent the main thread from stalling
         Thread previewThread = new FilterThread();
         isRunning = true;



         // Daemon, so this thread does not keep the process alive.
         previewThread.setDaemon(true);
         previewThread.start();

      }//end if

      else
      {
         lastRunning = true;
      }//end else

   }//end runFilter()


   public void setOnPreviewListener(final OnPreviewListener onPreviewListener)
   {
      this._onPreviewListener = onPreviewListener;
   }//end setOnPreviewListener


   abstract void applyFilter();

   public enum PRESETS
   {
      VINTAGE,
      OLD_PHOTO,
      GREY_SCALE,
      SEPIA,
      RETRO,
      SUNSHINE,
      DOWNLIGHT,
      BLUE_WASH,
      NOSTALGIA,
      YELLOW_GLOW,
      FADED_COLORS,
      INVERT,
      SHARPEN,
      SOFT_GLOW,
      MAGIC_PEN,
      POSTERIZE,
      SKETCH,
      BLUR,
      EMBOSS
   }//end filter type


   //Internal helper thread
   class FilterThread extends Thread
   {
      @Override
      public void run()
      {
         // The listener hears started=true on the main thread before filtering, and false after
         // the preview is shown.
         new Handler(Looper.getMainLooper()).post(new Runnable()
         {
            @Override
            public void run()
            {
               if(_onPreviewListener != null)
                  _onPreviewListener.OnPreview(true);
            }//end run

         });//end post()

         //Apply the image filter
         applyFilter();

         new Handler(Looper.getMainLooper()).post(new Runnable()
         {
            @Override
            public void run()
            {
               //Only preview when not recycled
               if (!_previewImage.isRecycled())
               {
                  // The drawable is cast to BitmapDrawable. The old bitmap is recycled only if it
                  // is not the one about to be shown.
                  if(_previewImageView.getDrawable() != null)
                  {
                     //Recycle previous bitmap
                     Bitmap previmage = ((BitmapDrawable) _previewImageView.getDrawable()).getBitmap();
                     if (previmage != null && !previmage.isRecycled() && !previmage.equals(_previewImage))
                     {
                        previmage.recycle();
                     }//end if
                  }//end if

                  //Show the preview image
                  _previewImageView.setImageBitmap(_previewImage);
               }//end if

               if(_onPreviewListener != null)
                  _onPreviewListener.OnPreview(false);

            }//end run()
         });//end post()

         // Cleared before the posted preview has run, so a rerun can start filtering while the
         // previous result is still queued for display.
         synchronized (ImagePresetsController.this)
         {
            isRunning = false;

            if(lastRunning)
            {
               lastRunning = false;
               runFilter();
            }//end if
         }//end synchronized

      }//end run()
   }//end FilterThread


   public interface OnPreviewListener
   {
      public void OnPreview(boolean started);
   }//end OnPreviewListener

}//end class
