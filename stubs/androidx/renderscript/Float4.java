// Stand-in for androidx.renderscript, which no registry serves and which cannot run on a JVM:
// a plain four-float value.
package androidx.renderscript;

public class Float4 {

    public float x;
    public float y;
    public float z;
    public float w;

    public Float4(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
