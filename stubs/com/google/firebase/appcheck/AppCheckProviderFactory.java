// Stand-in for Firebase App Check (not served by any registry): makes the provider that attests this app.
package com.google.firebase.appcheck;

public interface AppCheckProviderFactory {
}
