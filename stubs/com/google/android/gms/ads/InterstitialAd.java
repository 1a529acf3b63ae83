// Stand-in for the Google Play Services ads SDK (its InterstitialAd), which no registry here serves.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Interstitial ad. A load request makes it loaded at once; showing it only counts the show and
 * uses up the loaded ad. It reaches no server and shows nothing.
 */
public final class InterstitialAd {
    public final Context context;
    public String adUnitId;
    public int loads;
    public int shows;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /** Sets the ad unit id. */
    public void setAdUnitId(String unitId) {
        adUnitId = unitId;
    }

    /** Loads an ad. */
    public void loadAd(AdRequest request) {
        loads++;
        loaded = true;
    }

    /** Whether an ad is loaded. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the ad: counts the show; the ad is then used up. */
    public void show() {
        // This counts a show even when nothing is loaded, where the SDK shows no ad.
        shows++;
        loaded = false;
    }
}
