/*
 * Draws the input bitmap into a new bitmap of fixed size _outW x _outH by running the bicubicimgbg
 * script kernel. The image's offset, scale and rotation, a color, and an optional background
 * bitmap with its scale are handed to the script as globals. createFilter sets the placement
 * globals, and prepare builds the input and output allocations and the background globals.
 * runFilter launches the kernel over the output allocation, and update copies the result into
 * _outBMP, which apply returns.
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
public class ImageFilterBicubicImageAndBG extends ImageFilterRS {

    private static final String LOGTAG = ImageFilterBicubicImageAndBG.class.getSimpleName();

    private final int      _imageX;
    private final int      _imageY;
    private final float    _imageScale;
    private final int      _imageRotation;
    private final int      _outW;
    private final int      _outH;
    private final Float4   _color;
    private final Bitmap   _background;
    private final float    _backgroundScale;
    /**
     * The only mutable field: update replaces it with a freshly allocated bitmap each time, so
     * each call to apply returns a new bitmap.
     */
    private       Bitmap   _outBMP;

    public ImageFilterBicubicImageAndBG(int x,
                                        int y,
                                        float imgScale,
                                        int imageRotation,
                                        int outputWidth,
                                        int outputHeight,
                                        float colorRed,
                                        float colorGreen,
                                        float colorBlue,
                                        float colorAlpha,
                                        Bitmap background,
                                        float backgroundScale) {

        filterName = "Bicubic Image & Background";

        _imageX          = x;
        _imageY          = y;
        _imageScale      = imgScale;
        _imageRotation   = imageRotation;
        _outW            = outputWidth;
        _outH            = outputHeight;
        _color           = new Float4(colorRed, colorGreen, colorBlue, colorAlpha);
        _background      = background;
        _backgroundScale = backgroundScale;
    }

    @Override
    public Bitmap apply(Bitmap image) {
        // Returns _outBMP rather than what the base apply returns, because the result has the
        // output size and sits in the bitmap update creates.
        super.apply(image);
        return _outBMP;
    }

    @Override
    public void createFilter(final Resources res) {
        _filtersLib.set_bicubicimgbg_source_x(_imageX);
        _filtersLib.set_bicubicimgbg_source_y(_imageY);
        _filtersLib.set_bicubicimgbg_img_scale(_imageScale);
        _filtersLib.set_bicubicimgbg_img_rotation(_imageRotation);
        _filtersLib.set_bicubicimgbg_color(_color);
        _filtersLib.set_bicubicimgbg_bg_scale(_backgroundScale);
    }

    @Override
    public void prepare(Bitmap image) {

        _inData = Allocation.createFromBitmap(
            getRenderScriptContext(),
            image,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_GRAPHICS_TEXTURE
        );

        // The output allocation is sized from _outW and _outH, not from the input, so the result
        // can differ in size from image.
        Type.Builder iTypeBuilder = new Type.Builder(
            getRenderScriptContext(), Element.RGBA_8888(getRenderScriptContext()));
        iTypeBuilder.setX(_outW);
        iTypeBuilder.setY(_outH);
        iTypeBuilder.setZ(1);
        iTypeBuilder.setMipmaps(false);
        iTypeBuilder.setFaces(false);

        final int USAGE_FLAGS = 0;

        _outData = Allocation.createTyped(
            getRenderScriptContext(),
            iTypeBuilder.create(),
            Allocation.MipmapControl.MIPMAP_NONE,
            USAGE_FLAGS
        );

        // use_bg tells the kernel whether to read the bg, bg_w and bg_h globals; those are only
        // assigned when a background bitmap was given.
        if (_background != null) {
            final Allocation background =
                Allocation.createFromBitmap(getRenderScriptContext(), _background, Allocation.MipmapControl.MIPMAP_NONE, 0);
            _filtersLib.set_bicubicimgbg_bg(background);
            _filtersLib.set_bicubicimgbg_use_bg(1);
            _filtersLib.set_bicubicimgbg_bg_w(_background.getWidth());
            _filtersLib.set_bicubicimgbg_bg_h(_background.getHeight());
        } else {
            _filtersLib.set_bicubicimgbg_use_bg(0);
        }

        // w, h and the width and height globals hold the input image's size; the output size
        // reaches the script only through the gOut allocation.
        w = image.getWidth();
        h = image.getHeight();

        _filtersLib.set_gIn(_inData);
        _filtersLib.set_gOut(_outData);
        _filtersLib.set_width(w);
        _filtersLib.set_height(h);
    }

    @Override
    public void runFilter() {
        // Launched over _outData, so the kernel runs once per output pixel, _outW x _outH times,
        // and reaches the source image through the gIn global set in prepare.
        _filtersLib.forEach_bicubicimgbg(_outData, _outData);
    }

    @Override
    public void update(Bitmap image) {

        // The bitmap passed in is recycled here, so the caller must not use it after apply; null
        // or already recycled bitmaps are skipped.
        if ((image != null) && !image.isRecycled()) {
            image.recycle();
        }

        // A new ARGB_8888 bitmap of the output size matches the size and RGBA_8888 element of
        // _outData, which copyTo needs.
        _outBMP = Bitmap.createBitmap(_outW, _outH, Bitmap.Config.ARGB_8888);
        _outData.copyTo(_outBMP);
    }
}
