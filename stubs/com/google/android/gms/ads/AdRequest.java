// Stand-in for the Google Play Services ads SDK, which no registry here serves.
package com.google.android.gms.ads;

/** An ad request; it carries nothing. */
public final class AdRequest {

    /** Builds an empty request. */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
