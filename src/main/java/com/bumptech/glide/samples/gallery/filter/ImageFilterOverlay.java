/*
 * Blends an overlay image onto an input image with a RenderScript kernel from the filters library,
 * taking either Bitmaps or RSFilters buffers. Each apply call runs prepare, then createFilter,
 * runFilter and update in that order. prepare uploads the base image through the superclass,
 * creates the overlay allocation and hands the overlay size, scale factors and offsets to the
 * script as globals. createFilter sets the blend level and flare flag, runFilter runs the Overlay
 * kernel from _inData to _outData, and update writes the result back and releases the overlay
 * allocation. The overlay state is static, so it is shared by every instance, and each prepare
 * overwrites it.
 */
package com.bumptech.glide.samples.gallery.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.Type;

import com.brisavel.rsfilterslib.ImageFilterRS;
import com.brisavel.rsfilterslib.RSFilters;

public class ImageFilterOverlay extends ImageFilterRS {
    private static final String LOGTAG = "ImageFilterOverlay";

    private final float _level;
    private final int   _isFlare;
    private final int   _isRotable;

    public ImageFilterOverlay(final float level, boolean flare, boolean rotable) {
        super();

        filterName = "Overlay";

        _level = level;
        // The flags are kept as 1 or 0 because the script setters take ints, not booleans.
        _isFlare  = flare ? 1 : 0;
        _isRotable = rotable ? 1 : 0;
    }

    /**
     * Returns null for a null input. Any exception during the run is logged and swallowed, and the
     * same input Bitmap is returned, so callers cannot tell success from failure by the return
     * value.
     */
    public Bitmap apply(Bitmap bmpIN, Bitmap bmpOverlay) {
        if (bmpIN == null) {
            return bmpIN;
        }

        try {
            long time = System.currentTimeMillis();

            prepare(bmpIN, bmpOverlay);

            Log.i(LOGTAG, "Cargada imagen: " + w + "x" + h);

            createFilter(_resources);

            runFilter();

            update(bmpIN);

            Log.i(LOGTAG, "TIME: " + (System.currentTimeMillis() - time) + "ms");
        } catch (Exception e) {
            Log.e(LOGTAG, "RS runtime exception ? " + e);
        }

        return bmpIN;
    }

    /**
     * Same sequence as the Bitmap overload, but the result is written back into rsFilter, and a
     * null rsFilter is ignored.
     */
    public void apply(RSFilters rsFilter, RSFilters rsFilterOverlay) {
        if (rsFilter == null) {
            return;
        }

        try {
            long time = System.currentTimeMillis();

            prepare(rsFilter, rsFilterOverlay);

            Log.i(LOGTAG, "Cargada imagen: " + w + "x" + h);

            createFilter(_resources);

            runFilter();

            update(rsFilter);

            Log.i(LOGTAG, "TIME: " + (System.currentTimeMillis() - time) + "ms");
        } catch (Exception e) {
            Log.e(LOGTAG, "RS runtime exception ? " + e);
        }
    }

    /**
     * Runs after prepare, because _filtersLib is only used once prepare has been called in the
     * apply sequence.
     */
    @Override
    public void createFilter(Resources res) {
        _filtersLib.invoke_setOverlayLevel(_level);
        _filtersLib.invoke_setOverlayIsFlare(_isFlare);
    }

    /**
     * Static, so a second filter preparing at the same time would replace this allocation and
     * these values for the first one.
     */
    protected static Allocation _inDataOverlay;

    protected static int wOverlay;
    protected static int hOverlay;
    protected static float factorX;
    protected static float factorY;
    protected static int minX;
    protected static int minY;

    protected void prepare(final Bitmap bmpIN, Bitmap bmpOverlay) {
        super.prepare(bmpIN);

        _inDataOverlay  = Allocation.createFromBitmap(_renderScript, bmpOverlay, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE);

        wOverlay = bmpOverlay.getWidth();
        hOverlay = bmpOverlay.getHeight();

        // factorX and factorY scale overlay coordinates up to image coordinates.
        factorX = (float)w / (float)wOverlay;
        factorY = (float)h / (float)hOverlay;

        // The offsets are the overlay size minus the span that matches the image's aspect ratio,
        // halved. For a 1000x500 image and a 400x400 overlay, factorX=2.5 and factorY=1.25. That
        // gives minX=(400-800)/2=-200 and minY=(400-200)/2=100. The int cast truncates before the
        // integer division by 2.
        minX = (int)(wOverlay - w / factorY) / 2;
        minY = (int)(hOverlay - h / factorX) / 2;

        _filtersLib.set_gInOverlay(_inDataOverlay);

        _filtersLib.set_widthOverlay(wOverlay);
        _filtersLib.set_heightOverlay(hOverlay);
        _filtersLib.set_factorX(factorX);
        _filtersLib.set_factorY(factorY);
        _filtersLib.set_minX(minX);
        _filtersLib.set_minY(minY);
    }

    protected void prepare(final RSFilters rsFilter, final RSFilters rsFilterOverlay) {
        super.prepare(rsFilter);

        // The overlay buffer has no Bitmap, so a typed RGBA_8888 allocation of its size is built
        // by hand and the pixels are copied into it.
        final Type.Builder rgbaType = new Type.Builder(_renderScript, Element.RGBA_8888(_renderScript));
        rgbaType.setX(rsFilterOverlay.getWidth());
        rgbaType.setY(rsFilterOverlay.getHeight());
        rgbaType.setMipmaps(false); // We are using MipmapControl.MIPMAP_NONE
        rgbaType.setFaces(false);

        // Del buffer RGBA lo pasamos al allocation para aplicar el filtro
        _inDataOverlay = Allocation.createTyped(_renderScript, rgbaType.create(), Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE);
        copyRSFilterToAllocation(rsFilterOverlay, _inDataOverlay);

        wOverlay = rsFilterOverlay.getWidth();
        hOverlay = rsFilterOverlay.getHeight();

        factorX = (float)w / (float)wOverlay;
        factorY = (float)h / (float)hOverlay;

        minX = (int)(wOverlay - w / factorY) / 2;
        minY = (int)(hOverlay - h / factorX) / 2;

        _filtersLib.set_gInOverlay(_inDataOverlay);

        _filtersLib.set_widthOverlay(wOverlay);
        _filtersLib.set_heightOverlay(hOverlay);
        _filtersLib.set_factorX(factorX);
        _filtersLib.set_factorY(factorY);
        _filtersLib.set_minX(minX);
        _filtersLib.set_minY(minY);
    }

    @Override
    public void runFilter() {
        // Reads the base image from _inData and writes to _outData, while the overlay is reached
        // through the gInOverlay global set in prepare.
        _filtersLib.forEach_Overlay(_inData, _outData);
    }

    @Override
    protected void update(final Bitmap bmpIN) {
        super.update(bmpIN);

        // Each apply creates a new overlay allocation, so it is destroyed here to free its native
        // memory and nulled so that a stale one cannot be reused.
        _inDataOverlay.destroy();
        _inDataOverlay = null;
    }

    @Override
    protected void update(final RSFilters rsFilter) {
        super.update(rsFilter);

        _inDataOverlay.destroy();
        _inDataOverlay = null;
    }
}
