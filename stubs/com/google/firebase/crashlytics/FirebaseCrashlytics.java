// Stand-in for Firebase Crashlytics: the served 19.x needs its sessions service bound, which
// Robolectric does not do, and then ends the JVM; this one keeps the user id and reports nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Kept only; the SDK attaches it to reports.
     */
    public void setUserId(String identifier) {
        userId = identifier;
    }
}
