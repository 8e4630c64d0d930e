// Stand-in for androidx.renderscript, which no registry serves and which cannot run on a JVM:
// thrown when a copy or a kernel gets an allocation of the wrong size or type.
package androidx.renderscript;

public class RSIllegalArgumentException extends RSRuntimeException {

    public RSIllegalArgumentException(String message) {
        super(message);
    }
}
