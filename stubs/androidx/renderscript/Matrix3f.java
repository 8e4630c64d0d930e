// Stand-in for androidx.renderscript, which no registry serves and which cannot run on a JVM:
// a 3x3 float matrix stored column-major, set(x, y) addressing column x, row y.
package androidx.renderscript;

public class Matrix3f {

    final float[] mMat = new float[9];

    public Matrix3f() {
        mMat[0] = mMat[4] = mMat[8] = 1f;
    }

    public Matrix3f(float[] dataArray) {
        System.arraycopy(dataArray, 0, mMat, 0, 9);
    }

    public void set(int x, int y, float v) {
        mMat[x * 3 + y] = v;
    }

    public float[] getArray() {
        return mMat;
    }
}
