// Stand-in for androidx.renderscript, which no registry serves and which cannot run on a JVM.
// An allocation holds one int per cell: for RGBA_8888 the bytes R, G, B, A packed little-endian
// (R in the low byte); for U32 the value itself. Pixel bytes come and go in the order that
// Bitmap.copyPixelsToBuffer uses here, which on a host's Skia is B, G, R, A: they are turned at
// the copy, as the real runtime binds RGBA_8888 to the bitmap's own layout.
package androidx.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Allocation {

    public static final int USAGE_SCRIPT = 0x0001;
    public static final int USAGE_GRAPHICS_TEXTURE = 0x0002;

    /**
     * Only MIPMAP_NONE exists here; the real enum also has MIPMAP_FULL and
     * MIPMAP_ON_SYNC_TO_TEXTURE.
     */
    public enum MipmapControl {
        MIPMAP_NONE
    }

    /** True where copyPixelsToBuffer writes B, G, R, A rather than R, G, B, A. */
    private static final boolean BGRA = bgra();

    private final Type type;
    private int[] data;

    private Allocation(Type type) {
        this.type = type;
        this.data = new int[type.count()];
    }

    /**
     * The context, the mipmap control and the usage flags are ignored. The real call allocates
     * within the given RenderScript context.
     */
    public static Allocation createTyped(RenderScript rs, Type type, MipmapControl mips, int usage) {
        return new Allocation(type);
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    /**
     * Usage is ignored, and the count becomes a count x 1 type.
     */
    public static Allocation createSized(RenderScript rs, Element e, int count, int usage) {
        return new Allocation(new Type(e, count, 1));
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
        // Only ARGB_8888 is accepted here. The real createFromBitmap also takes ALPHA_8, RGB_565
        // and ARGB_4444 bitmaps.
        if (b.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new RSIllegalArgumentException("only ARGB_8888 bitmaps are supported");
        }
        Allocation a = new Allocation(new Type(Element.RGBA_8888(rs), b.getWidth(), b.getHeight()));
        ByteBuffer bytes = ByteBuffer.allocate(a.data.length * 4);
        b.copyPixelsToBuffer(bytes);
        bytes.rewind();
        bytes.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(a.data);
        swapRB(a.data, 0, a.data.length);
        return a;
    }

    public Type getType() {
        return type;
    }

    int[] data() {
        if (data == null) throw new RSRuntimeException("allocation used after destroy()");
        return data;
    }

    public void destroy() {
        data = null;
    }

    public void copyFrom(int[] d) {
        if (d.length < data().length) throw new RSIllegalArgumentException("array too small");
        System.arraycopy(d, 0, data, 0, data.length);
    }

    public void copyFrom(Allocation a) {
        if (a.data().length != data().length) throw new RSIllegalArgumentException("type mismatch");
        System.arraycopy(a.data, 0, data, 0, data.length);
    }

    /** Writes a w x h block of 4-byte cells, given row after row, at (xoff, yoff). */
    public void copy2DRangeFrom(int xoff, int yoff, int w, int h, byte[] d) {
        checkRange(xoff, yoff, w, h);
        if (d.length < w * h * 4) throw new RSIllegalArgumentException("array too small");
        java.nio.IntBuffer src = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        for (int row = 0; row < h; row++) {
            src.position(row * w);
            src.get(data, (yoff + row) * type.x + xoff, w);
            swapRB(data, (yoff + row) * type.x + xoff, w);
        }
    }

    public void copy2DRangeFrom(int xoff, int yoff, int w, int h, Allocation src, int srcXoff, int srcYoff) {
        checkRange(xoff, yoff, w, h);
        src.checkRange(srcXoff, srcYoff, w, h);
        for (int row = 0; row < h; row++) {
            System.arraycopy(src.data, (srcYoff + row) * src.type.x + srcXoff,
                    data, (yoff + row) * type.x + xoff, w);
        }
    }

    public void copyTo(byte[] d) {
        if (d.length < data().length * 4) throw new RSIllegalArgumentException("array too small");
        ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(pixelBytes());
    }

    /** Writes the pixels into b; like the real runtime it ignores whether b is mutable. */
    public void copyTo(Bitmap b) {
        if (b.getConfig() != Bitmap.Config.ARGB_8888 || b.getWidth() != type.x || b.getHeight() != type.y) {
            throw new RSIllegalArgumentException("bitmap does not match the allocation");
        }
        ByteBuffer bytes = ByteBuffer.allocate(data().length * 4).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asIntBuffer().put(pixelBytes());
        b.copyPixelsFromBuffer(bytes);
    }

    /** The cells as the platform lays out pixel bytes (U32 cells are left alone). */
    private int[] pixelBytes() {
        int[] d = data().clone();
        if (type.element == Element.RGBA_8888(null)) swapRB(d, 0, d.length);
        return d;
    }

    private static void swapRB(int[] d, int from, int n) {
        for (int i = from; BGRA && i < from + n; i++) {
            d[i] = d[i] & 0xff00ff00 | d[i] >> 16 & 0xff | (d[i] & 0xff) << 16;
        }
    }

    private static boolean bgra() {
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.eraseColor(0xff0000ff);
        ByteBuffer bytes = ByteBuffer.allocate(4);
        probe.copyPixelsToBuffer(bytes);
        return bytes.get(0) != 0;
    }

    private void checkRange(int xoff, int yoff, int w, int h) {
        data();
        if (xoff < 0 || yoff < 0 || w < 0 || h < 0 || xoff + w > type.x || yoff + h > type.y) {
            throw new RSIllegalArgumentException("range outside the allocation");
        }
    }
}
