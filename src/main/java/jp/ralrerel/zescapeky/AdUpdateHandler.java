package jp.ralrerel.zescapeky;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;

/**
 * Runs ad refresh work on the thread of the looper it was created on. While the adUpdater field
 * of the game is set, each message schedules the next one, giving a repeating tick.
 */
public final class AdUpdateHandler extends Handler {
    final ZEscapeKy game;

    public AdUpdateHandler(ZEscapeKy activity) {
        game = activity;
    }

    /**
     * Removing pending messages first keeps at most one tick queued, so repeated calls do not
     * stack up several timers. The next tick runs 500 ms later.
     */
    public final void scheduleUpdate() {
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), 500L);
    }

    @Override
    public final void handleMessage(Message msg) {
        if (!game.adsUnavailable) {
            if (game.adRequested) {
                // If the interstitial is loaded it is shown only on some requests. With adCount 1,
                // 4, 7 or 10, (adCount - 1) % 3 is 0 and it is shown; with 2, 3 or 5 the request
                // is just ended.
                if (game.interstitialAd.isLoaded()) {
                    Log.i("MyTrace", "interstitial now isLoaded! adInterCnt=" + game.adCount + ",ANDROID_ADMOB_INTER=1");
                    // Show on the first request and on every third one after it
                    if (game.adCount == 1 || (game.adCount - 1) % 3 == 0) {
                        game.interstitialAd.show();
                    } else {
                        game.endInterstitialRequest();
                    }
                } else {
                    Log.i("MyTrace", "interstitial.loadAd");
                    // If the interstitial is not loaded yet, a load is started and the request is
                    // ended, so it is only shown on a later request.
                    game.interstitialAd.loadAd(new AdRequest.Builder().build());
                    game.endInterstitialRequest();
                }
                game.hideAdView();
            } else if (game.adsAllowed || ZEscapeKy.tabletMode) {
                if (!game.adShown) {
                    game.showAdView();
                    // The background is set to opaque black only while the banner load call is
                    // made, then reset to transparent.
                    game.adView.setBackgroundColor(Color.BLACK);
                    game.adView.loadAd(new AdRequest.Builder().build());
                    game.adView.setBackgroundColor(Color.TRANSPARENT);
                }
                game.adView.setVisibility(View.VISIBLE);
                // pendingCount stops at 5, so repeated ticks cannot grow it further.
                if (game.pendingCount < 5)
                    ++game.pendingCount;
            } else if (game.adShown) {
                game.adView.setVisibility(View.INVISIBLE);
            }

        }
        // The tick only continues while this field is non-null, so setting it to null stops the
        // loop after the current message.
        if (game.adUpdater != null) {
            game.adUpdater.scheduleUpdate();
        }
    }
}
