package jp.ralrerel.zescapeky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 8: playing the room, the two endings and dying, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
	/**
	 * These are Android key codes. Digits 1 to 9 are 8 to 16, so key(13) types 6.
	 */
	private static final int KEY_ENTER = 66, KEY_BACK = 4, KEY_DIGIT_0 = 7;
	/** Pad buttons: the arrows, the down arrow and ｱｲﾃﾑ調査. */
	private static final int TURN_LEFT = 7, TURN_RIGHT = 8, DOWN = 9, EXAMINE_ITEM = 10;
	/** The cells of the holy water in the bar and the flags set when it is made and the devil was seen. */
	private static final int[] LATE_CELLS = {16, 3, 16, 16, 16, 16, 16, 13};
	private static final int[] LATE_FLAGS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23,
			24, 26, 27, 28};

	/** Saves the room as given through 0.dat, the file the game reads, then starts again and continues it. */
	private static GameHost continueRoom(int phase, int[] cells, int... flags) throws Exception {
		GameHost host = new GameHost().start().title();
		// Only the first 8 cells are copied, so cells needs at least 8 entries.
		System.arraycopy(cells, 0, (int[]) host.field("cellContents"), 0, 8);
		for (int f : flags)
			((boolean[]) host.field("flags"))[f] = true;
		set(host, "phase", phase);
		set(host, "canContinue", true);
		Method save = GameView.class.getDeclaredMethod("saveGame");
		save.setAccessible(true);
		save.invoke(host.view);
		// The restart makes the game read everything back from 0.dat rather than from memory.
		host = host.restart().title();
		host.key(KEY_ENTER); // 続きから, offered now that a game is saved
		assertTrue(host.waitFor(101, 10000));
		// The wait lets the room settle so the next input is taken.
		host.idle(500);
		return host;
	}

	private static void set(GameHost host, String name, Object value) throws Exception {
		java.lang.reflect.Field field = GameView.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(host.view, value);
	}

	private static boolean flag(GameHost host, int i) {
		return ((boolean[]) host.field("flags"))[i];
	}

	private static int cell(GameHost host, int i) {
		return ((int[]) host.field("cellContents"))[i];
	}

	/** Job 7: cursor, examining, turning, zooming, picking up, selecting and using an item on another. */
	@Test
	public void playsTheRoom() {
		GameHost host = new GameHost().start().newGame();
		// The cursor sits 35 above the finger, at 100 units per pixel. The end point (60, 150)
		// gives 6000 and (150 - 35) * 100 = 11500.
		host.idle(500).dragAt(120, 100, 60, 150); // the cursor follows 35 above the finger
		assertEquals(6000, host.field("cursorX"));
		assertEquals(11500, host.field("cursorY"));
		host.key(22); // the d-pad moves the cursor too
		assertTrue((Integer) host.field("cursorX") > 6000);
		host.tapButton(TURN_RIGHT).tapButton(TURN_RIGHT);
		assertEquals(2, host.field("phase"));
		host.tapAt(59, 176); // the lighter
		assertEquals("ライターを手に入れた！", host.field("messageText"));
		host.key(KEY_ENTER);
		assertEquals(0, cell(host, 0));
		host.tapButton(TURN_RIGHT).tapAt(102, 167);
		assertEquals(28, host.field("phase"));
		host.tapAt(205, 160).key(KEY_ENTER).tapButton(DOWN); // the wire, and back out of the view
		assertEquals(3, host.field("phase"));
		assertEquals(6, cell(host, 3));
		// Digit keys select cells: 8 is the 1 key, for cell 0.
		host.key(8); // digit 1 selects the first cell
		assertEquals(0, host.field("selectedSlot"));
		// Item cells sit 30 apart along y = 225, so 105 is cell 3. That holds the wire, used here
		// as the second item.
		host.tapButton(EXAMINE_ITEM).tapAt(105, 225).tapAt(114, 77); // the wire on the lighter's picture
		// The three presses close the messages of the combination.
		host.key(KEY_ENTER).key(KEY_ENTER).key(KEY_ENTER);
		assertTrue("lighter cleaned", flag(host, 15));
		assertEquals(16, cell(host, 3));
		assertFalse((Boolean) host.field("usingItem"));
		assertEquals(3, host.field("phase"));
	}

	/** Job 8: dying before the devil saves and returns to the title; the holy water then gives the normal ending. */
	@Test
	public void dyingThenTheNormalEnding() throws Exception {
		GameHost host = continueRoom(24, LATE_CELLS, LATE_FLAGS);
		// Touching the devil with no item selected is the death path.
		host.tapAt(120, 180).idle(2000).key(KEY_ENTER); // the devil, with nothing selected
		assertTrue("back at the title", host.waitFor(0, 20000));
		assertEquals(true, host.field("canContinue"));
		host.idle(300).key(KEY_ENTER);
		assertTrue(host.waitFor(101, 10000));
		// 45 is cell 1, which LATE_CELLS fills with item 3.
		host.idle(500).tapAt(45, 225).tapAt(162, 67); // the holy water on the devil's eye
		assertTrue(host.waitFor(104, 10000));
		host.idle(800).key(KEY_ENTER).idle(800).key(KEY_ENTER);
		assertTrue("escape report offered", host.waitFor(105, 10000));
		host.key(KEY_BACK);
		assertTrue(host.waitFor(0, 10000));
		assertTrue(host.activity.adRequested);
	}

	/** Job 8: the doll's hint and the code 666 before the holy water give the happy ending. */
	@Test
	public void theHappyEnding() throws Exception {
		GameHost host = continueRoom(1, LATE_CELLS, LATE_FLAGS);
		host.tapAt(86, 104).tapAt(120, 110).key(KEY_ENTER); // the doll, after the window
		assertTrue(flag(host, 31));
		host.tapButton(DOWN).tapButton(TURN_LEFT).tapButton(TURN_LEFT).tapAt(185, 162);
		assertEquals(29, host.field("phase"));
		// Key 13 is the 6 key.
		host.key(13).key(13).key(13).tapAt(105, 106); // 666 on the box
		assertTrue(flag(host, 32));
		host.tapButton(DOWN).tapButton(TURN_LEFT).tapAt(145, 78).tapAt(120, 90);
		assertEquals(24, host.field("phase"));
		host.tapAt(45, 225).tapAt(162, 67);
		assertTrue(host.waitFor(104, 10000));
		host.idle(800).key(KEY_ENTER).idle(800).key(KEY_ENTER);
		assertTrue(host.waitFor(105, 10000));
	}

	/** Examining looks up to 8 units straight and 5 diagonally around the cursor, and no further. */
	@Test
	public void hitSearchAroundTheCursor() throws Exception {
		// All cells are empty (-1) and no flags are set.
		GameHost host = continueRoom(0, new int[] {-1, -1, -1, -1, -1, -1, -1, -1});
		host.tapAt(95, 160); // 5 right of the bucket
		assertEquals("バケツに水が入っている…", host.field("messageText"));
		// This is 14 right of the bucket, past the 8 reached straight.
		host.tapAt(104, 160);
		assertEquals("", host.field("messageText"));
		host.tapAt(94, 136); // 4 right of and above its corner
		assertEquals("バケツに水が入っている…", host.field("messageText"));
	}

	/** While an item is examined, only the right second item on the right spot acts; the corner spot cancels. */
	@Test
	public void itemUseNeedsTheRightItemAndSpot() throws Exception {
		// Flags 0 and 6 are set, with item 0 in cell 0 and item 6 in cell 3.
		GameHost host = continueRoom(3, new int[] {0, -1, -1, 6, -1, -1, -1, -1}, 0, 6);
		host.key(8).tapButton(EXAMINE_ITEM);
		assertTrue((Boolean) host.field("usingItem"));
		host.tapAt(114, 77); // the lighter's own picture, with the lighter still selected
		assertFalse(flag(host, 15));
		assertTrue((Boolean) host.field("usingItem"));
		// The right second item is used on the wrong spot.
		host.tapAt(105, 225).tapAt(40, 100); // the wire, off the spot
		assertFalse(flag(host, 15));
		host.tapAt(204, 152); // the corner spot
		assertFalse((Boolean) host.field("usingItem"));
	}

	/** The box keeps four digits, a fifth starts a new code, and a code needs its hint first. */
	@Test
	public void codeEntryKeepsFourDigits() throws Exception {
		GameHost host = continueRoom(29, new int[] {-1, -1, -1, -1, -1, -1, -1, -1}, 18);
		// The fifth digit starts a new code rather than being dropped.
		host.key(8).key(9).key(10).key(11).key(12); // 1 2 3 4 5
		assertEquals("5", host.field("codeText"));
		// The earlier 5 plus 2, 9 and 8 make 5298. Its hint is flag 18, set above.
		host.key(9).key(16).key(15).tapAt(105, 106); // 5298, whose hint was read
		assertTrue(flag(host, 22));
		// A code refused for lack of its hint still clears the entry.
		host.key(8).key(12).key(11).key(13).tapAt(105, 106); // 1546 before the doll's hint
		assertFalse(flag(host, 23));
		assertEquals("", host.field("codeText"));
		host.key(KEY_DIGIT_0);
		assertEquals("0", host.field("codeText"));
	}
}
