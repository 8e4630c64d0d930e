// Stand-in for androidx.renderscript, which no registry serves and which cannot run on a JVM:
// the context object that the allocations and scripts are created from.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context ctx) {
        // Ignores ctx; opens no native context.
        return new RenderScript();
    }
}
