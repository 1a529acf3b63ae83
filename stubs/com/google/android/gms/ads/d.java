// Stand-in for the Google Play Services ads SDK (its ad size), which no registry here serves.
package com.google.android.gms.ads;

import android.content.Context;

/** Ad size in dp. */
public final class d {
    /** 320x50 banner. */
    public static final d a = new d(320, 50);
    /** 468x60 full banner. */
    public static final d b = new d(468, 60);
    /** 728x90 leaderboard. */
    public static final d d = new d(728, 90);

    public final int widthDp;
    public final int heightDp;

    public d(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** Height in pixels. */
    public int a(Context context) {
        return toPixels(context, heightDp);
    }

    /** Width in pixels. */
    public int b(Context context) {
        return toPixels(context, widthDp);
    }

    private static int toPixels(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
