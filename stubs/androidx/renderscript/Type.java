// Stand-in for androidx.renderscript, which no registry serves and which cannot run on a JVM:
// the shape of an allocation (element and X by Y cells; Z, mipmaps and faces are not kept).
package androidx.renderscript;

public class Type {

    final Element element;
    final int x;
    final int y;

    Type(Element element, int x, int y) {
        this.element = element;
        this.x = x;
        this.y = Math.max(1, y);
    }

    int count() {
        return x * y;
    }

    public static class Builder {

        private final Element element;
        private int x;
        private int y;

        public Builder(RenderScript rs, Element element) {
            this.element = element;
        }

        public Builder setX(int value) {
            x = value;
            return this;
        }

        /**
         * Accepts 0, kept as one row; the library rejects below 1.
         */
        public Builder setY(int value) {
            y = value;
            return this;
        }

        public Builder setZ(int value) {
            if (value > 1) throw new RSIllegalArgumentException("3-D types are not supported");
            return this;
        }

        /**
         * Ignored here; the library adds mipmap levels.
         */
        public Builder setMipmaps(boolean value) {
            return this;
        }

        public Builder setFaces(boolean value) {
            return this;
        }

        public Type create() {
            if (x < 1 || y < 0) throw new RSIllegalArgumentException("bad type size " + x + "x" + y);
            return new Type(element, x, y);
        }
    }
}
