// Stand-in for androidx.renderscript, which no registry serves and which cannot run on a JVM:
// the element kinds the project uses, both four bytes wide.
package androidx.renderscript;

public class Element {

    private static final Element RGBA_8888 = new Element();
    private static final Element U32 = new Element();

    private Element() {
    }

    /**
     * Ignores rs; the library caches one per context.
     */
    public static Element RGBA_8888(RenderScript rs) {
        return RGBA_8888;
    }

    public static Element U32(RenderScript rs) {
        return U32;
    }
}
