package jp.ralrerel.zescapeky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** Jobs 14 (ads, with the ad stand-in) and 15 (sound). */
@RunWith(RobolectricTestRunner.class)
public class AdsAndSoundTest {
	private GameHost host;

	@After
	public void end() {
		// tabletMode is static and the tablet-qualifier test turns it on, so it is reset here or
		// later tests would start in tablet mode.
		ZEscapeKy.tabletMode = false;
	}

	/** Job 14: from the third start the title, once its notice is gone and it stood a second untouched, shows the banner; other screens hide it. */
	@Test
	public void bannerOnTitle() {
		host = new GameHost().start();
		host.title();
		host.idle(2000);
		assertEquals("no banner on the first start", 0, host.activity.adView.loads);
		// Each restart adds one start, so two restarts after the first give the launch count of 3
		// checked below.
		host = host.restart();
		host.title();
		host = host.restart();
		host.title();
		assertEquals(3, host.field("launchCount"));
		host.idle(3000);
		assertTrue("the mini notice is up", (Boolean) host.field("noticeDone"));
		assertEquals("no banner over the notice", 0, host.activity.adView.loads);
		assertTrue("banner after the notice", waitBanner(host, View.VISIBLE, 15000));
		assertEquals(1, host.activity.adView.loads);
		// Key 20 (d-pad down) and then 23 (centre) on the title open the help pages, screen state
		// 12.
		host.key(20).key(23);
		assertTrue(host.waitFor(12, 5000));
		assertTrue("hidden on the help pages", waitBanner(host, View.INVISIBLE, 3000));
	}

	/** The banner waits for the title to stand a whole second untouched: a held finger hides it. */
	@Test
	public void bannerWaitsForAnUntouchedSecond() throws IOException {
		// A stored launch count of 2 makes this start the third, the first one that shows the
		// banner.
		config(2);
		host = new GameHost().start();
		host.title();
		assertTrue(waitBanner(host, View.VISIBLE, 20000));
		float[] p = host.screenOf(120, 20);
		float x = p[0], y = p[1];
		long down = SystemClock.uptimeMillis();
		touch(host, MotionEvent.ACTION_DOWN, x, y, down);
		assertTrue("hidden while touched", waitBanner(host, View.INVISIBLE, 3000));
		host.idle(1500);
		assertEquals(View.INVISIBLE, host.activity.adView.getVisibility());
		touch(host, MotionEvent.ACTION_UP, x, y, down);
		// The wall clock is read right after the finger lifts, so the check below holds the banner
		// to a full untouched second.
		long up = System.currentTimeMillis();
		assertTrue(waitBanner(host, View.VISIBLE, 5000));
		assertTrue("a second untouched", System.currentTimeMillis() - up >= 1000);
		// The touch at (120, 20) must leave the title where it was.
		assertEquals(0, host.field("screenState"));
	}

	/** In tablet mode the banner shows at once, on every screen, from the first start. */
	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void bannerAlwaysInTabletMode() {
		host = new GameHost().start();
		assertTrue("tablet mode", ZEscapeKy.tabletMode);
		assertTrue(waitBanner(host, View.VISIBLE, 5000));
		assertEquals(1, host.activity.adView.loads);
		host.title();
		host.key(20).key(23);
		assertTrue(host.waitFor(12, 5000));
		host.idle(1500);
		assertEquals(View.VISIBLE, host.activity.adView.getVisibility());
	}

	/** Job 14: after the ending the ranking offer's enter key goes to the title with the interstitial; leaving then does not end the app. */
	@Test
	public void interstitialAfterRanking() throws IOException {
		save(24, 3);
		room();
		host.tapAt(15, 225);
		assertEquals("item selected", 0, host.field("selectedSlot"));
		host.tapAt(162, 66);
		assertTrue("ending", host.waitFor(104, 5000));
		// Two centre presses lead from the ending (104) to the ranking offer (105).
		host.key(23).key(23);
		assertTrue("ranking offer", host.waitFor(105, 5000));
		host.key(23);
		assertTrue(host.waitFor(0, 5000));
		com.google.android.gms.ads.InterstitialAd ad = host.activity.interstitialAd;
		// The interstitial shows only on a later tick of the ad handler, so the count is polled.
		for (long end = System.currentTimeMillis() + 5000; ad.shows == 0 && System.currentTimeMillis() < end;)
			host.idle(20);
		assertEquals(1, ad.shows);
		host.controller.userLeaving();
		assertFalse("the app stays while the interstitial shows", host.activity.isFinishing());
	}

	/** Requests 1, 4, 7 ... show the loaded interstitial; the others end, and a used-up one is loaded again. */
	@Test
	public void interstitialOnFirstAndEveryThirdRequest() {
		host = new GameHost().start();
		ZEscapeKy app = host.activity;
		StringBuilder shown = new StringBuilder();
		for (int request = 1; request <= 7; request++) {
			int shows = app.interstitialAd.shows;
			app.showInterstitial();
			// adRequested clears once the ad handler has taken the request, so the counts below
			// are read only after it has run.
			for (long end = System.currentTimeMillis() + 5000; app.adRequested && System.currentTimeMillis() < end;)
				host.idle(50);
			assertFalse(app.adRequested);
			assertTrue("loaded again", app.interstitialAd.isLoaded());
			shown.append(app.interstitialAd.shows > shows ? 'S' : '-');
		}
		// Only the first request and every third one after it show. Four loads mean one before the
		// first request and one more after each of the three shows.
		assertEquals("S--S--S", shown.toString());
		assertEquals(4, app.interstitialAd.loads);
	}

	/** The ad handler ticks only while the app is in front. */
	@Test
	public void adTicksOnlyInFront() {
		host = new GameHost().start();
		ZEscapeKy app = host.activity;
		host.controller.pause();
		// While paused, the request below must stay pending; after the resume it shows within 1.5
		// s.
		host.idle(600);
		app.showInterstitial();
		host.idle(1500);
		assertEquals("no tick in the background", 0, app.interstitialAd.shows);
		host.controller.resume();
		host.idle(1500);
		assertEquals(1, app.interstitialAd.shows);
	}

	/** Job 15: finding something plays Hakken at the title's volume (5 = full); going to the background pauses it. */
	@Test
	public void soundOnFindPausesInBackground() throws IOException {
		save(8, -1);
		room();
		ShadowMediaPlayer player = findAmulet(host);
		assertTrue(started(host, player));
		// Volume 5 is full, so the left volume is 1.0.
		assertEquals(1f, player.getLeftVolume(), 0.001f);
		host.controller.pause().stop();
		assertEquals(State.PAUSED, player.getState());
	}

	/** The title's ♪ key sets the effect's volume: N plays at N x 20 %, 0 is silent. */
	@Test
	public void volumeScale() throws IOException {
		save(8, -1);
		host = new GameHost().start();
		host.title();
		// Key 82 (menu) steps the volume, and from 5 one press gives ♪0. Four presses go 5 → 0 → 1
		// → 2 → 3.
		host.key(82);
		assertEquals("♪0", host.field("field1Text"));
		ShadowMediaPlayer player = findAmulet(enter(host));
		host.idle(500);
		// At volume 0 the effect is never started, so the player stays PREPARED.
		assertEquals("silent", State.PREPARED, player.getState());
		host.controller.userLeaving().pause().stop().destroy();
		host.end();
		// 0.dat is written again so the second run also starts in view 8 with the amulet still to
		// be found.
		save(8, -1);
		host = new GameHost().start();
		host.title();
		host.key(82).key(82).key(82).key(82);
		assertEquals("♪3", host.field("field1Text"));
		player = findAmulet(enter(host));
		assertTrue(started(host, player));
		// ♪3 plays at 3 × 20 % = 0.6.
		assertEquals(0.6f, player.getLeftVolume(), 0.001f);
	}

	private static boolean waitBanner(GameHost host, int visibility, long timeoutMs) {
		ZEscapeKy app = host.activity;
		for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; host.idle(50)) {
			// loads > 0 is required so a view that is invisible only because nothing has loaded
			// yet does not count as hidden.
			if (app.adView.loads > 0 && app.adView.getVisibility() == visibility)
				return true;
		}
		return false;
	}

	/** Touches the amulet of view 8 and waits until the find has run; returns the effect's player. */
	private static ShadowMediaPlayer findAmulet(GameHost host) {
		ShadowMediaPlayer player = shadowOf(((SoundPlayer) host.field("soundPlayer")).player);
		assertEquals("Hakken loaded at boot", State.PREPARED, player.getState());
		float[] p = host.screenOf(80, 68);
		float x = p[0], y = p[1];
		long down = SystemClock.uptimeMillis();
		// The down and up events share one down time so they form one gesture; the finger is held
		// 40 ms between them.
		touch(host, MotionEvent.ACTION_DOWN, x, y, down);
		host.idle(40);
		touch(host, MotionEvent.ACTION_UP, x, y, down);
		// Phase 8 lasts until the find has run; phase 10 follows it.
		for (long end = System.currentTimeMillis() + 5000; (Integer) host.field("phase") == 8 && System.currentTimeMillis() < end;)
			host.idle(20);
		assertEquals("found", 10, host.field("phase"));
		return player;
	}

	private static boolean started(GameHost host, ShadowMediaPlayer player) {
		for (long end = System.currentTimeMillis() + 5000; player.getState() != State.STARTED && System.currentTimeMillis() < end;)
			host.idle(20);
		return player.getState() == State.STARTED;
	}

	/** From the title, continues the saved game (the cursor stands on 続きから) and waits until the room takes input (countdown 0). */
	private static GameHost enter(GameHost host) {
		host.key(23);
		assertTrue(host.waitFor(101, 5000));
		// The room drops input while the countdown runs, so callers get it only after the
		// countdown reaches 0.
		for (long end = System.currentTimeMillis() + 5000; (Integer) host.field("countdown") > 0 && System.currentTimeMillis() < end;)
			host.idle(50);
		return host;
	}

	private GameHost room() {
		host = new GameHost().start();
		host.title();
		return enter(host);
	}

	private static void touch(GameHost host, int action, float x, float y, long downTime) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		host.view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Writes the progress file 0.dat as the game saves it: continuable in view `view` with `item` in the first slot, volume 5. */
	private static void save(int view, int item) throws IOException {
		try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("0.dat", 0))) {
			// The fields are written byte for byte in the order the game reads them; one shifted
			// field misplaces every later one.
			out.write(new byte[] {1, 1, 8, 1});
			for (int i = 0; i < 22; i++)
				out.writeInt(i == 1 || i >= 12 ? 300 : 200);	// positions as a new save has them
			// The volume, 5 (full).
			out.writeInt(5);
			for (int i = 0; i < 3; i++)
				out.writeInt(0);
			out.writeInt(view);
			out.writeInt(-1);	// no item selected
			out.writeInt(0);
			// Eight item slots: the first holds `item`, and -1 marks the others empty.
			for (int i = 0; i < 8; i++)
				out.writeInt(i == 0 ? item : -1);
			out.write(new byte[33 + 8]);	// flags, then choices
			out.write(new byte[] {0, 0, 0, 1, 0, 0, 0});	// canContinue
			out.writeInt(0);
			out.writeUTF("");
			out.write(new byte[16]);	// both boards unreported
			for (int i = 0; i < 20; i++)
				out.writeUTF("");
		}
	}

	/** Writes the settings file config.dat with the given launch count. */
	private static void config(int launches) throws IOException {
		try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("config.dat", 0))) {
			// Twelve bytes come before the launch count and 32 after it, so the count is the int
			// at offset 12.
			out.write(new byte[12]);
			out.writeInt(launches);
			out.write(new byte[32]);
		}
	}
}
