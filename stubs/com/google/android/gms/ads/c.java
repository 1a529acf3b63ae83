// Stand-in for the Google Play Services ads SDK (its ad request builder), which no registry here serves.
package com.google.android.gms.ads;

/** Ad request builder. */
public final class c {
    /** Builds an empty request. */
    public AdRequest a() {
        return new AdRequest();
    }
}
