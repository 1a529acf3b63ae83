package jp.ralrerel.zescapeky;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_MENU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1-6 and 12 (start, title menu, new game, continue, how to play, site, saving). */
@RunWith(RobolectricTestRunner.class)
public class TitleNewGameContinueHelpSiteSavingTest {
	private static final int TIMEOUT = 30000;

	private GameHost host;

	private GameHost title() {
		return host = new GameHost().start().title();
	}

	/**
	 * The ints are written big-endian. Mode 0 is MODE_PRIVATE, which replaces any existing file.
	 */
	private static void write(String name, int... ints) throws IOException {
		try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput(name, 0))) {
			for (int v : ints)
				out.writeInt(v);
		}
	}

	private String startedUrl() {
		long end = System.currentTimeMillis() + TIMEOUT;
		Intent intent;
		// The idle gives the game loop time to start the activity.
		while ((intent = shadowOf(host.activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end)
			host.idle(50);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/** Job 1: with the orientation setting 縦向き saved, the app boots in portrait to the title. */
	@Test
	public void bootsInPortraitWhenSaved() throws IOException {
		// The first int, 2, is 縦向き, and all the other settings are 0.
		write("config.dat", 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		title();
		assertTrue((Boolean) host.field("portrait"));
		assertEquals("♪5", host.field("field1Text"));
		assertEquals("終了", host.field("field2Text"));
		assertEquals(4, host.field("entryCount"));
	}

	/** Job 2: up/down skip 続きから while nothing is saved, ♪ cycles 5 round to 0, touching a row picks it. */
	@Test
	public void titleMenuMovesAndPicksByTouch() {
		title();
		// With nothing saved, down from 新規ゲーム passes 続きから (index 1) and lands on 2.
		host.key(KEYCODE_DPAD_DOWN);
		assertTrue("down skips 続きから", host.waitForField("menuIndex", 2, TIMEOUT));
		host.key(KEYCODE_DPAD_UP);
		assertTrue(host.waitForField("menuIndex", 0, TIMEOUT));
		// On the title, soft key 5 is ♪. From 5 it wraps round to 0.
		host.tapButton(5);
		assertTrue("♪ soft key", host.waitForField("field1Text", "♪0", TIMEOUT));
		// Title rows are 16 high from 131. Row 2, 遊び方, is touched at 131 + 32 + 8 = 171.
		host.tapAt(110, 131 + 16 * 2 + 8);
		assertTrue("touching 遊び方", host.waitFor(12, TIMEOUT));
	}

	/** The title menu wraps around at both ends. */
	@Test
	public void titleMenuWraps() {
		title();
		host.key(KEYCODE_DPAD_UP);
		assertTrue("up from the top", host.waitForField("menuIndex", 3, TIMEOUT));
		host.key(KEYCODE_DPAD_DOWN);
		assertTrue("down from the bottom", host.waitForField("menuIndex", 0, TIMEOUT));
	}

	/** Job 3: with nothing saved 新規ゲーム starts at once; the two intro pages lead to the room. */
	@Test
	public void newGameStartsThroughIntro() {
		host = new GameHost().start().newGame();
		assertEquals(0, host.field("phase"));
		assertEquals("ﾒﾆｭｰ", host.field("field1Text"));
	}

	/** Job 4 and the question (14): a saved game is offered and resumed after a restart. */
	@Test
	public void continueResumesSavedRoomAndNewGameAsks() {
		host = new GameHost().start().newGame();
		// Button 8 turns right, and two turns reach the second wall.
		host.tapButton(8);
		host.tapButton(8);
		assertTrue("second wall", host.waitForField("phase", 2, TIMEOUT));
		host.tapAt(50, 172);
		assertTrue("lighter picked up", host.waitForField("inMessage", true, TIMEOUT));
		// This touch closes the pick-up message.
		host.tapAt(120, 100);
		host.key(KEYCODE_MENU);
		assertTrue(host.waitFor(107, TIMEOUT));
		// This is row 1 of the pause menu, 保存してタイトル, at 71 + 14 + 7 = 92.
		host.tapAt(100, 71 + 14 + 7);
		assertTrue("保存してタイトル", host.waitFor(0, TIMEOUT));

		host = host.restart().title();
		assertEquals("続きから offered first", 1, host.field("menuIndex"));
		host.key(KEYCODE_DPAD_CENTER);
		assertTrue(host.waitFor(101, TIMEOUT));
		assertEquals(2, host.field("phase"));
		assertEquals(0, ((int[]) host.field("cellContents"))[0]);
		assertTrue("lighter taken", ((boolean[]) host.field("flags"))[0]);
		// Keys are taken only once the room has settled.
		assertTrue(host.waitForField("countdown", 0, TIMEOUT));
		host.key(KEYCODE_MENU);
		assertTrue(host.waitFor(107, TIMEOUT));
		host.tapAt(100, 71 + 14 + 7);
		assertTrue(host.waitFor(0, TIMEOUT));

		// 新規ゲーム now asks first; left/right toggle the answer, back and いいえ return
		host.key(KEYCODE_DPAD_UP);
		host.key(KEYCODE_DPAD_CENTER);
		assertTrue("asks", host.waitFor(14, TIMEOUT));
		host.key(KEYCODE_DPAD_RIGHT);
		assertTrue(host.waitForField("confirmYes", true, TIMEOUT));
		host.key(KEYCODE_BACK);
		assertTrue("back", host.waitFor(0, TIMEOUT));
		host.key(KEYCODE_DPAD_CENTER);
		assertTrue(host.waitFor(14, TIMEOUT));
		// Both the touch and the right key answer はい.
		host.tapAt(92, 128);
		assertTrue("はい", host.waitFor(100, TIMEOUT));
	}

	/** Job 5: six pages turned by keys and the arrows, both ways round; page 6 opens the series page. */
	@Test
	public void howToPlayPagesAndSeriesPage() {
		title();
		host.key(KEYCODE_DPAD_DOWN);
		host.key(KEYCODE_DPAD_CENTER);
		assertTrue(host.waitFor(12, TIMEOUT));
		// The left arrow sits at (30, 16), and the right one at (210, 16).
		host.tapAt(30, 16);
		assertTrue("left arrow wraps to 6", host.waitForField("helpPage", 6, TIMEOUT));
		// On page 6, soft key 5 opens the series page.
		host.tapButton(5);
		assertEquals("http://developer.example/app/Escape.phtml", startedUrl());
		host.tapAt(210, 16);
		assertTrue("right arrow wraps to 1", host.waitForField("helpPage", 1, TIMEOUT));
		host.key(KEYCODE_DPAD_LEFT);
		assertTrue("left key wraps to 6", host.waitForField("helpPage", 6, TIMEOUT));
		host.key(KEYCODE_DPAD_RIGHT);
		assertTrue(host.waitForField("helpPage", 1, TIMEOUT));
		host.key(KEYCODE_BACK);
		assertTrue("back to the title", host.waitFor(0, TIMEOUT));
	}

	/** Job 6: サイト opens the developer's page with ACTION_VIEW. */
	@Test
	public void siteOpensDeveloperPage() {
		title();
		host.tapAt(110, 131 + 16 * 3 + 8);
		assertEquals("http://developer.example/", startedUrl());
		assertEquals(0, host.field("screenState"));
	}

	/** Job 12: the volume saved with the game and the launch count survive a restart. */
	@Test
	public void settingsAndLaunchCountSurviveRestart() {
		title();
		// A fresh install counts this first start as 1.
		assertEquals(1, host.field("launchCount"));
		// On the title, the menu key acts as ♪ too, moving 5 round to 0.
		host.key(KEYCODE_MENU);
		assertTrue(host.waitForField("field1Text", "♪0", TIMEOUT));
		// With nothing saved, 新規ゲーム starts at once and saves, and the volume is saved with it.
		host.key(KEYCODE_DPAD_CENTER);
		assertTrue("new game saves", host.waitFor(100, TIMEOUT));
		host = host.restart().title();
		assertEquals(2, host.field("launchCount"));
		assertEquals("♪0", host.field("field1Text"));
	}

	/** A save file that is not valid is reset to the defaults and written back. */
	@Test
	public void invalidSaveIsReset() throws IOException {
		// mark 2 instead of 1, then 22 ints of positions and the volume 3
		write("0.dat", 0x02000000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3);
		title();
		assertEquals("volume back to 5", "♪5", host.field("field1Text"));
		// The mark is the first byte. 0x02000000 was written as 02 00 00 00, so a 1 there shows
		// the file was written back.
		try (FileInputStream in = new FileInputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "0.dat"))) {
			assertEquals("valid mark written", 1, in.read());
		}
	}
}
