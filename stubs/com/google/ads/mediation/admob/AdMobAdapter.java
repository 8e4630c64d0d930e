// Stand-in for the Google Mobile Ads SDK's AdMob adapter (not served by any registry): only names the network that ad request extras are meant for.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
