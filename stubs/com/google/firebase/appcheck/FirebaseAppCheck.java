// Stand-in for Firebase App Check (not served by any registry): keeps the installed provider factory; with no Play Integrity here every token request fails.
package com.google.firebase.appcheck;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAppCheck {
    private static final FirebaseAppCheck instance = new FirebaseAppCheck();
    private AppCheckProviderFactory providerFactory;

    private FirebaseAppCheck() {
    }

    public static FirebaseAppCheck getInstance() {
        return instance;
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        providerFactory = factory;
    }

    public Task<AppCheckToken> getAppCheckToken(boolean forceRefresh) {
        // Always fails and ignores forceRefresh, unlike the SDK, which attests through the
        // installed provider.
        return Tasks.forException(new IllegalStateException(providerFactory == null
                ? "No App Check provider is installed."
                : "The App Check provider cannot attest this device: Play Integrity is not available."));
    }
}
