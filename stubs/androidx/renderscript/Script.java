// Stand-in for androidx.renderscript, which no registry serves and which cannot run on a JVM.
// A script runs its kernels on the calling thread, one call per cell of the allocation.
package androidx.renderscript;

public class Script {

    /** A kernel taking the input cell and its coordinates, returning the output cell. */
    protected interface Kernel {
        int run(int in, int x, int y);
    }

    /** A kernel with no output, called with each value of a 1-D index allocation. */
    protected interface VoidKernel {
        void run(int value);
    }

    protected Script(RenderScript rs) {
    }

    /** Runs k for every cell of aout; ain must have the same shape. ain may be aout. */
    protected void forEach(Allocation ain, Allocation aout, Kernel k) {
        int[] in = ain.data();
        int[] out = aout.data();
        Type t = aout.getType();
        if (ain.getType().x != t.x || in.length != out.length) {
            throw new RSIllegalArgumentException("input and output shapes differ");
        }
        // Cells run one at a time, row by row; the library may run them in parallel and in any
        // order.
        for (int y = 0, i = 0; y < t.y; y++) {
            for (int x = 0; x < t.x; x++, i++) out[i] = k.run(in[i], x, y);
        }
    }

    protected void forEach(Allocation ain, VoidKernel k) {
        for (int v : ain.data()) k.run(v);
    }

    /** The cells of a, for kernels that read or write a global allocation. */
    protected static int[] cells(Allocation a) {
        return a.data();
    }

    /** Width in cells of a. */
    protected static int width(Allocation a) {
        return a.getType().x;
    }
}
