/*
 * Produces a new bitmap of fixed size _outW x _outH by running the cropcenter kernel. The kernel
 * gets a crop rectangle of the input, an offset that centers a rectangle of the crop's size on the
 * output, a color, and an optional background bitmap. createFilter computes and sets the crop and
 * offset globals, and prepare builds the input, output and background allocations. runFilter
 * launches the kernel over the output, and update copies the result into _outBMP, which apply
 * returns.
 */
package com.brisavel.instafilters.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.Float4;
import androidx.renderscript.Type;

import com.brisavel.rsfilterslib.ImageFilterRS;

@SuppressWarnings("unused")
public class ImageFilterCropCenter extends ImageFilterRS {

    private static final String LOGTAG = ImageFilterCropCenter.class.getSimpleName();

    private final int    _cropX;
    private final int    _cropY;
    private final int    _cropW;
    private final int    _cropH;
    private final int    _outW;
    private final int    _outH;
    private final Float4 _color;
    private final Bitmap _background;
    /**
     * Replaced by a new bitmap on each update; apply hands it back to the caller.
     */
    private       Bitmap _outBMP;

    public ImageFilterCropCenter(
            int cropX,
            int cropY,
            int cropW,
            int cropH,
            int outputWidth,
            int outputHeight,
            float colorRed,
            float colorGreen,
            float colorBlue,
            float colorAlpha,
            Bitmap background) {

        filterName  = "Crop and center";
        _cropX      = cropX;
        _cropY      = cropY;
        _cropW      = cropW;
        _cropH      = cropH;
        _outW       = outputWidth;
        _outH       = outputHeight;
        _color      = new Float4(colorRed, colorGreen, colorBlue, colorAlpha);
        _background = background;
    }

    @Override
    public Bitmap apply(Bitmap image) {
        super.apply(image);
        return _outBMP;
    }

    @Override
    public void createFilter(final Resources res) {

        _filtersLib.set_cropcenter_x(_cropX);
        _filtersLib.set_cropcenter_y(_cropY);
        _filtersLib.set_cropcenter_w(_cropW);
        _filtersLib.set_cropcenter_h(_cropH);

        // Integer division centers the crop on the output. An output 1000 wide with a crop of 600
        // gives 200, and an output of 1001 gives 200 as well. A crop wider than the output gives a
        // negative offset: 500 and 600 give -50.
        final int x = (_outW - _cropW) / 2;
        final int y = (_outH - _cropH) / 2;

        _filtersLib.set_cropcenter_source_x(x);
        _filtersLib.set_cropcenter_source_y(y);
        _filtersLib.set_cropcenter_color(_color);
    }

    @Override
    public void prepare(Bitmap image) {

        _inData = Allocation.createFromBitmap(
            getRenderScriptContext(),
            image,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_GRAPHICS_TEXTURE
        );

        // Sized from the output dimensions, not the input's, so crop and output sizes are
        // independent of the image size.
        Type.Builder iTypeBuilder = new Type.Builder(
            getRenderScriptContext(), Element.RGBA_8888(getRenderScriptContext()));
        iTypeBuilder.setX(_outW);
        iTypeBuilder.setY(_outH);
        iTypeBuilder.setZ(1);
        iTypeBuilder.setMipmaps(false);
        iTypeBuilder.setFaces(false);

        final int USAGE_FLAGS = Allocation.USAGE_SCRIPT;

        _outData = Allocation.createTyped(
            getRenderScriptContext(),
            iTypeBuilder.create(),
            Allocation.MipmapControl.MIPMAP_NONE,
            USAGE_FLAGS
        );

        // use_bg tells the kernel whether the bg, bg_w and bg_h globals apply; they are only
        // assigned when a background bitmap was given.
        if (_background != null) {
            final Allocation background =
                Allocation.createFromBitmap(getRenderScriptContext(), _background, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            _filtersLib.set_cropcenter_bg(background);
            _filtersLib.set_cropcenter_use_bg(1);
            _filtersLib.set_cropcenter_bg_w(_background.getWidth());
            _filtersLib.set_cropcenter_bg_h(_background.getHeight());
        } else {
            _filtersLib.set_cropcenter_use_bg(0);
        }

        w = image.getWidth();
        h = image.getHeight();

        _filtersLib.set_gIn(_inData);
        _filtersLib.set_gOut(_outData);
        _filtersLib.set_width(w);
        _filtersLib.set_height(h);
    }

    @Override
    public void runFilter() {
        // Launched over _outData, so the kernel runs once per output pixel and reads the source
        // through gIn.
        _filtersLib.forEach_cropcenter(_outData, _outData);
    }

    @Override
    public void update(Bitmap image) {

        // Recycles the caller's bitmap, so it must not be used after apply; null or already
        // recycled bitmaps are left alone.
        if ((image != null) && !image.isRecycled()) {
            image.recycle();
        }

        _outBMP = Bitmap.createBitmap(_outW, _outH, Bitmap.Config.ARGB_8888);
        _outData.copyTo(_outBMP);
    }
}
