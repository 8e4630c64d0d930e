// Stand-in for androidx.renderscript, which no registry serves and which cannot run on a JVM:
// the base class of the project's compiled scripts, whose kernels are written in Java here.
package androidx.renderscript;

public class ScriptC extends Script {

    protected ScriptC(RenderScript rs) {
        super(rs);
    }
}
