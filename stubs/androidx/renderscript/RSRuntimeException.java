// Stand-in for androidx.renderscript, which no registry serves and which cannot run on a JVM:
// the runtime's base exception.
package androidx.renderscript;

public class RSRuntimeException extends RuntimeException {

    public RSRuntimeException(String message) {
        super(message);
    }
}
