// Stand-in for androidx.renderscript, which no registry serves and which cannot run on a JVM:
// a 4x4 float matrix stored column-major (element at column c, row r is mMat[c * 4 + r]).
package androidx.renderscript;

public class Matrix4f {

    final float[] mMat = new float[16];

    public Matrix4f() {
        mMat[0] = mMat[5] = mMat[10] = mMat[15] = 1f;
    }

    public Matrix4f(float[] dataArray) {
        System.arraycopy(dataArray, 0, mMat, 0, 16);
    }

    public float[] getArray() {
        return mMat;
    }

    /** Replaces this matrix with the 3x3 one, widened with an identity fourth row and column. */
    public void load(Matrix3f src) {
        java.util.Arrays.fill(mMat, 0f);
        for (int c = 0; c < 3; c++) System.arraycopy(src.mMat, c * 3, mMat, c * 4, 3);
        mMat[15] = 1f;
    }

    /** this = this * rhs */
    public void multiply(Matrix4f rhs) {
        float[] res = new float[16];
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++)
                for (int k = 0; k < 4; k++) res[c * 4 + r] += mMat[k * 4 + r] * rhs.mMat[c * 4 + k];
        System.arraycopy(res, 0, mMat, 0, 16);
    }
}
