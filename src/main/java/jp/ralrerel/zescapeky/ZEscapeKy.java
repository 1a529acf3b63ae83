/*
 * Hosts the game. onCreate ensures the config and soft save files exist and lets GameView load its
 * config to pick a landscape (mode 1) or portrait layout. It then sets the window flags, sizes a
 * banner ad and adds it over the game view, and starts loading an interstitial when the platform
 * is Gingerbread or newer. Lifecycle callbacks pause and resume the ads, recreate the ad update
 * handler on each resume, stop sound on stop and reset input after a stop. Exiting goes through
 * exitApp, which finishes the activity and marks it so onDestroy kills the process.
 */
package jp.ralrerel.zescapeky;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class ZEscapeKy extends Activity {
	public static int adWidth;
	public static int adHeight;
	public static String androidId = null;
	public static boolean tabletMode = false;	// タブレットモード
	private boolean wasStopped;
	private GameView gameView;
	private float screenDiagonal;
	AdUpdateHandler adUpdater;
	/**
	 * Volatile so that waitThenExit's polling loop sees the value set by onStop and onResume.
	 */
	private volatile boolean stopped;
	private boolean exiting;
	boolean adsAllowed;
	boolean adsUnavailable;
	boolean adShown;
	boolean adRequested;
	/**
	 * Set while an interstitial is requested, so that leaving the app for the ad is not treated as
	 * an exit in onUserLeaveHint; cleared on each resume.
	 */
	boolean adInterNow;
	int pendingCount, adCount;
	AdView adView;	// banner ad
	InterstitialAd interstitialAd;	// interstitial ad
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		androidId = android.provider.Settings.System.getString(this.getContentResolver(), android.provider.Settings.System.ANDROID_ID);
		gameView = new GameView(this);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Each save file is created with 100 zero bytes only if it does not exist yet.
		SaveStore.createFile("config", 100);
		SaveStore.createFile("soft", 100);
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		screenDiagonal = gameView.computeDiagonal(dm.xdpi, dm.ydpi, display.getWidth(), display.getHeight());
		int mode = gameView.loadConfig();
		int displayWidth, displayHeight;

		if (mode == 1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			displayWidth = display.getWidth();
			displayHeight = display.getHeight();
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			displayWidth = display.getWidth();
			displayHeight = display.getHeight();
			// Tall portrait screens enter tabletMode when the diagonal is at most 17 and an
			// ANDROID_ID was found: 1080x1920 gives 1.78, which is at least 1.64. Otherwise
			// fullscreen is used when width*5/3 reaches the height: 720x1080 gives 1200, which is
			// at least 1080.
			if ((float)displayHeight / displayWidth >= 1.64f && !(screenDiagonal > 17f) && androidId != null ) {
				tabletMode = true;
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				displayHeight = display.getHeight();
			} else if (displayWidth * 5 / 3 >= displayHeight) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				displayHeight = display.getHeight();
			}
		}

		if (gameView.screenSleepMode == 1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		setContentView(gameView);
		gameView.setOwner(this);
		gameView.setLayout(mode, displayWidth, displayHeight);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// GooglePlayServices is Available
			AdSize adSize = AdSize.BANNER;
			// Large screens get a wider banner. Landscape with a side of 1280 or more switches to
			// tabletMode and keeps the standard banner, both sides at least 728 use LEADERBOARD,
			// and both sides at least 600 use FULL_BANNER.
			if (screenDiagonal > 17f) {
				if (mode == 1 && (displayWidth >= 1280 || displayHeight >= 1280)) {
					tabletMode = true;
				} else if (displayWidth >= 728 && displayHeight >= 728) {
					adSize = AdSize.LEADERBOARD;
				} else if (displayWidth >= 600 && displayHeight >= 600) {
					adSize = AdSize.FULL_BANNER;
				}
			}
			adWidth = adSize.getWidthInPixels(this);
			adHeight = adSize.getHeightInPixels(this);
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
			adView.setAdSize(adSize);
			LinearLayout adLayout = new LinearLayout(this);
			adLayout.setPadding(0, 0, 0, 0);
			adLayout.addView(adView);
			LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			// The ad layout is added on top of the game view and fills the window.
			addContentView(adLayout, adParams);
		} else {
			Log.i("MyTrace", "GooglePlayServices is not Available Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
			// GooglePlayServices is unavailable.
			adsUnavailable = true;
		}
		if (!adsUnavailable) {
			// Create an ad.
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/ZZZZZZZZZZ");

			// Create an ad request and begin loading the interstitial.
			interstitialAd.loadAd(new AdRequest.Builder().build());
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (exiting) {
			// The process is killed only when exitApp set exiting before this destroy.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
		adUpdater = null;
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		adInterNow = false;
		if (wasStopped) {
			gameView.resetInput();
		}
		stopped = false;
		adUpdater = new AdUpdateHandler(this);
		// A fresh handler is made on every resume; onPause drops the previous reference.
		adUpdater.scheduleUpdate();
	}

	@Override
	public void onStop() {
		super.onStop();
		stopped = true;
		gameView.stopSound();
		wasStopped = true;
	}

	@Override
	public void onUserLeaveHint() {
		// Leaving the app from the idle screen ends it, unless an interstitial is under way.
		if (!adInterNow && gameView.isIdleScreen()) {
			exitApp();
		}
	}

	private void exitApp() {
		finish();
		exiting = true;
	}
	
////////////////////////////

	public final void showInterstitial() {
		if (!adsUnavailable) {
			Log.i("MyTrace", "isAdInterNow = " + adInterNow);
			// Only sets flags and counts the request; the interstitial is not shown here.
			adRequested = true;
			adInterNow = true;
			adCount++;
		}
	}

	/** Ends an interstitial request that is not shown now. */
	public final void endInterstitialRequest() {
		adRequested = false;
		adInterNow = false;
	}

	public final void showAdView() {
		adShown = true;
		adView.setVisibility(View.VISIBLE);
	}

	public final void hideAdView() {
		if (adView != null) {
			adView.setVisibility(View.INVISIBLE);
		}
	}

	public final void setAdsAllowed(boolean allowed) {
		adsAllowed = allowed;
	}

////////////////////////////

	public final void exit() {
		exitApp();
	}

	public final void waitThenExit() {
		int count = 0;

		// Waits while the activity is stopped, checking every 500 ms, and exits the app after 1800
		// checks, about 900 seconds. Returns at once, without exiting, if the activity is not
		// stopped.
		while (true) {
			if (!stopped) {
				break;
			}
			if (count++ < 1800) {
				try {
					Thread.sleep(500);
				} catch (Exception exception) {}
			} else {
				exitApp();
				break;
			}
		}
	}

}
