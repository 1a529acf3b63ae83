// Stand-in for the Google Play Services ads SDK (its AdSize), which no registry here serves.
package com.google.android.gms.ads;

import android.content.Context;

/** Ad size in dp. */
public final class AdSize {
    /** 320x50 banner. */
    public static final AdSize BANNER = new AdSize(320, 50);
    /** 468x60 full banner. */
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    /** 728x90 leaderboard. */
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    public final int widthDp;
    public final int heightDp;

    /**
     * Sizes are not checked, and negative values get no full-width or auto-height meaning, unlike
     * the SDK.
     */
    public AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** Height in pixels. */
    public int getHeightInPixels(Context context) {
        return toPixels(context, heightDp);
    }

    /** Width in pixels. */
    public int getWidthInPixels(Context context) {
        return toPixels(context, widthDp);
    }

    private static int toPixels(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
