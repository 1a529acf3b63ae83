package jp.ralrerel.zescapeky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 10 (exit dialog and settings), 11 (touch calibration) and 16 (layouts and input). */
@RunWith(RobolectricTestRunner.class)
public class ExitCalibrationInputTest {
	/** The nine calibration squares, in tapping order. */
	private static final int[][] SQUARES = { {40, 40}, {120, 40}, {200, 40}, {40, 120}, {120, 120}, {200, 120},
			{40, 200}, {120, 200}, {200, 200}};

	/** Waits until the exit dialog is drawn and its six choices take touches. */
	private static void dialog(GameHost host) {
		// Screen state -4 is the exit dialog.
		assertTrue("dialog", host.waitFor(-4, 5000));
		// Taps are made only after all six choices are registered and the canvas is no longer
		// busy; earlier taps could miss.
		for (long end = System.currentTimeMillis() + 5000; ((Integer) host.field("choiceCount") != 6 || ScreenCanvas.getCanvasBusyA())
				&& System.currentTimeMillis() < end;)
			host.idle(20);
	}

	/** A point of the pad given as addButton gives it (game x plus scrollOffset). */
	private static float[] pad(GameHost host, float px, float py) {
		// screenOf adds scrollOffset again, so it is taken off here to count it only once.
		return host.screenOf(px - (Integer) host.field("scrollOffset"), py);
	}

	private static void tapPad(GameHost host, float px, float py) {
		float[] p = pad(host, px, py);
		host.tap(p[0], p[1]);
	}

	/** A touch event for the fingers with the given ids at the given points. */
	private static MotionEvent fingers(int action, int[] ids, float[]... points) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		long now = SystemClock.uptimeMillis();
		// The pointer ids are kept apart from the pointer indexes, so a lifted finger can drop out
		// while the others keep their ids.
		return MotionEvent.obtain(now, now, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void touch(GameHost host, int action, int[] ids, float[]... points) {
		host.view.dispatchTouchEvent(fingers(action, ids, points));
		// The pause lets the game thread take in the new touch state before the caller reads it.
		host.idle(100);
	}

	/** Waits (at most 5 s) until the GameView field holds the value. */
	private static void waitField(GameHost host, String name, Object value) {
		long end = System.currentTimeMillis() + 5000;
		while (!value.equals(host.field(name)) && System.currentTimeMillis() < end)
			host.idle(50);
		assertEquals(name, value, host.field(name));
	}

	private static int pixel(GameHost host, float[] p) {
		return host.screen().getPixel((int) p[0], (int) p[1]);
	}

	/** Waits (at most 5 s) until the screen shows the colour at p. */
	private static void waitPixel(GameHost host, String what, float[] p, int color) {
		long end = System.currentTimeMillis() + 5000;
		while (pixel(host, p) != color && System.currentTimeMillis() < end)
			host.idle(50);
		assertEquals(what, color, pixel(host, p));
	}

	private static int heldKeys(GameHost host) {
		return (Integer) host.field("heldKeyMask");
	}

	/** Light pixels of the landscape clock, drawn at the bottom of the right panel. */
	private static int clockPixels(GameHost host) {
		Bitmap screen = host.screen();
		float[] from = host.screenOf(244, 222);
		float[] to = host.screenOf(290, 236);
		int count = 0;
		for (int x = (int) from[0]; x < (int) to[0]; x++)
			for (int y = (int) from[1]; y < (int) to[1]; y++)
				if (Color.red(screen.getPixel(x, y)) > 180 && Color.blue(screen.getPixel(x, y)) > 180)
					count++;
		return count;
	}

	/** Job 10: the dialog's settings are saved, no returns, yes ends the app, and the settings apply at the next start. */
	@Test
	public void exitDialogSettingsApplyAfterRestart() throws Exception {
		GameHost host = new GameHost().start().title();
		float[] spot = host.screenOf(20, 100);
		// The title pixel is sampled before the dialog opens, so a match later shows the title was
		// drawn again.
		int titlePixel = pixel(host, spot);
		tapPad(host, 370, 84); // 終了
		dialog(host);
		host.tapAt(160, 133); // 時計(横画面): 無し -> 有り
		host.tapAt(160, 155); // 画面スリープ: 端末設定 -> しない
		host.tapAt(150, 74); // いいえ
		assertTrue("back on the title", host.waitFor(0, 5000));
		waitPixel(host, "title redrawn", spot, titlePixel);

		host = host.restart().title();
		// Only the clock and screen sleep changed, so the orientation is still landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
		assertTrue("keep screen on", (host.activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The clock is found by light pixels with red and blue both above 180. More than 10 of
		// them count as drawn.
		for (long end = System.currentTimeMillis() + 5000; clockPixels(host) <= 10 && System.currentTimeMillis() < end;)
			host.idle(50);
		assertTrue("clock drawn", clockPixels(host) > 10);
		// Key 4 (Back) on the title opens the exit dialog.
		host.key(4); // Back on the title
		dialog(host);
		host.tapAt(160, 111); // 画面の向き: 横向き -> 縦向き
		// The thread is read before はい so the join waits on the one that was running, whatever the
		// field holds afterwards.
		Thread game = (Thread) host.field("gameThread");
		host.tapAt(92, 74); // はい
		game.join(10000);
		assertTrue("app ends", host.activity.isFinishing());

		host = host.restart().title();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
		assertEquals(true, host.field("portrait"));
		// In portrait the pad sits below the game area, at y 344.
		tapPad(host, 80, 344); // the pad's down button, below the game area
		waitField(host, "menuIndex", 2);
	}

	private static GameHost openCalibration(GameHost host) {
		host.key(4);
		dialog(host);
		host.tapAt(160, 177); // タッチ位置: 調整する
		// Screen state -10340 is the touch calibration screen.
		assertTrue("calibration", host.waitFor(-10340, 5000));
		return host;
	}

	private static void tapSquares(GameHost host, int[] dx, int[] dy) {
		for (int i = 0; i < 9; i++)
			host.tapAt(SQUARES[i][0] + dx[i], SQUARES[i][1] + dy[i]);
		long end = System.currentTimeMillis() + 5000;
		while ((Integer) host.field("calibrationCount") < 9 && System.currentTimeMillis() < end)
			host.idle(50);
		assertEquals(9, host.field("calibrationCount"));
	}

	/** Job 11: 設定 stores the offsets, which shift later touches and survive a restart; 初期化 clears them; 戻る returns. */
	@Test
	public void touchCalibrationShiftsTouches() {
		GameHost host = openCalibration(new GameHost().start().title());
		int[] six = {6, 6, 6, 6, 6, 6, 6, 6, 6};
		int[] four = {4, 4, 4, 4, 4, 4, 4, 4, 4};
		// Every tap lands 6 right of and 4 below its square, so every band's offset becomes (6,
		// 4).
		tapSquares(host, six, four);
		tapPad(host, 370, 34); // 設定
		dialog(host);
		assertArrayEquals(new int[] {6, 6, 6}, (int[]) host.field("touchOffsetX"));
		assertArrayEquals(new int[] {4, 4, 4}, (int[]) host.field("touchOffsetY"));
		// A finger at (26, 234) is taken as (20, 230) once the offsets are subtracted.
		host.tapAt(20 + 6, 230 + 4);
		assertEquals("shifted x", 20, ((int[]) host.field("pointerPosX"))[0]);
		assertEquals("shifted y", 230, ((int[]) host.field("pointerPosY"))[0]);
		host.tapAt(150 + 6, 74 + 4); // いいえ, where the finger lands
		assertTrue(host.waitFor(0, 5000));

		host = host.restart().title();
		assertArrayEquals(new int[] {6, 6, 6}, (int[]) host.field("touchOffsetX"));
		openCalibration(host);
		// 初期化 clears the offsets even with no square tapped, and the screen stays on calibration.
		tapPad(host, 370, 34); // 初期化 before any tap
		waitField(host, "calibrationCleared", true);
		assertArrayEquals(new int[] {0, 0, 0}, (int[]) host.field("touchOffsetX"));
		assertArrayEquals(new int[] {0, 0, 0}, (int[]) host.field("touchOffsetY"));
		assertEquals(-10340, host.field("screenState"));
		tapPad(host, 370, 84); // 戻る
		dialog(host);
	}

	/** Calibration: taps over 32 units off are ignored, each band's three offsets are averaged and clamped to ±16. */
	@Test
	public void calibrationAveragesAndClamps() {
		GameHost host = openCalibration(new GameHost().start().title());
		// 33 units off is past the 32-unit limit, so the tap is not counted.
		host.tapAt(40 + 33, 40);
		assertEquals("far tap ignored", 0, host.field("calibrationCount"));
		// x by column (squares 0,3,6 | 1,4,7 | 2,5,8), y by row (0,1,2 | 3,4,5 | 6,7,8)
		tapSquares(host, new int[] {2, 20, -20, 5, 20, -20, 8, 20, -20}, new int[] {3, 6, 9, 30, 30, 30, -1, -2, -4});
		tapPad(host, 370, 34); // 設定
		dialog(host);
		assertArrayEquals(new int[] {5, 16, -16}, (int[]) host.field("touchOffsetX"));
		assertArrayEquals(new int[] {6, 16, -2}, (int[]) host.field("touchOffsetY"));
	}

	/** Offsets apply in three bands: below 40 and from 200 the edge offset, between them a linear blend. */
	@Test
	public void touchOffsetBlendsBetweenBands() {
		GameHost host = new GameHost().start().title();
		host.key(4);
		dialog(host);
		int[] first = (int[]) host.field("touchOffsetX");
		int[] second = (int[]) host.field("touchOffsetY");
		// The game's own arrays are written in place, so the new offsets apply at once without a
		// save.
		System.arraycopy(new int[] {4, 8, 12}, 0, first, 0, 3);
		System.arraycopy(new int[] {2, 6, 10}, 0, second, 0, 3);
		// points away from the dialog's choices: {tap x, tap y, x seen, y seen}
		int[][] cases = { {20, 230, 16, 220}, {80, 230, 74, 220}, {160, 230, 150, 220}, {230, 20, 218, 18},
				{230, 80, 218, 76}, {230, 160, 218, 152}};
		for (int[] c : cases) {
			host.tapAt(c[0], c[1]);
			assertEquals("x at " + c[0], c[2], ((int[]) host.field("pointerPosX"))[0]);
			assertEquals("y at " + c[1], c[3], ((int[]) host.field("pointerPosY"))[0]);
		}
	}

	private static void trackball(GameHost host, int action, float x, float y) {
		host.view.dispatchTrackballEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
		host.idle(100);
	}

	/** From the title, a trackball click starts a new game and Enter turns the two intro pages. */
	private static GameHost enterRoom(GameHost host) {
		// A trackball press and release selects, like the centre key.
		trackball(host, MotionEvent.ACTION_DOWN, 0, 0);
		trackball(host, MotionEvent.ACTION_UP, 0, 0);
		assertTrue("intro", host.waitFor(100, 10000));
		waitField(host, "countdown", 0);
		// Each intro page ignores keys until its countdown is 0, so the countdown is awaited
		// before each Enter (66).
		host.key(66);
		waitField(host, "storyPage", 1);
		waitField(host, "countdown", 0);
		host.key(66);
		assertTrue("room", host.waitFor(101, 10000));
		return host;
	}

	/** No from the pause menu's 保存して終了 returns to the pause menu over the room as it was. */
	@Test
	public void noReturnsToThePauseMenu() {
		GameHost host = enterRoom(new GameHost().start().title());
		host.key(82); // menu
		assertTrue("pause menu", host.waitFor(107, 5000));
		// Up from the first item wraps to the last one, index 4.
		host.key(19); // up wraps to 保存して終了
		waitField(host, "menuSelection", 4);
		float[] spot = host.screenOf(20, 20);
		// The room pixel is sampled with the menu up, so a match after いいえ shows the room was
		// drawn again behind the menu.
		int room = pixel(host, spot);
		host.key(23);
		dialog(host);
		host.tapAt(150, 74); // いいえ
		assertTrue(host.waitFor(107, 5000));
		waitPixel(host, "room behind the menu", spot, room);
	}

	/** Job 16: in landscape the pad (several fingers), hardware keys, trackball and number pad drive the room. */
	@Test
	public void padKeysAndTrackballDriveTheRoom() {
		GameHost host = new GameHost().start().title();
		assertEquals(false, host.field("portrait"));
		enterRoom(host);

		int x = (Integer) host.field("cursorX");
		// The key is held with no release until the cursor moves, so this checks movement while
		// the key is held.
		host.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 22)); // d-pad right, held
		for (long end = System.currentTimeMillis() + 5000; host.field("cursorX").equals(x) && System.currentTimeMillis() < end;)
			host.idle(50);
		host.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 22));
		assertTrue("d-pad moves the cursor", (Integer) host.field("cursorX") > x);
		int y = (Integer) host.field("cursorY");
		trackball(host, MotionEvent.ACTION_MOVE, 0, 1);
		assertTrue("trackball moves the cursor", (Integer) host.field("cursorY") > y);
		y = (Integer) host.field("cursorY");
		// A (4, 1) roll moves y by exactly 25; the small vertical part is not dropped for the
		// larger sideways one.
		trackball(host, MotionEvent.ACTION_MOVE, 4, 1);
		assertEquals("a mostly sideways roll keeps its slope", y + 25, host.field("cursorY"));

		float[] up = pad(host, 48, 151);
		float[] right = pad(host, 73, 179);
		touch(host, MotionEvent.ACTION_DOWN, new int[] {0}, up);
		// The pointer index 1 is carried in the action bits. This is the second finger, on the
		// right arrow.
		touch(host, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, new int[] {0, 1}, up, right);
		// heldKeyMask has one bit per game key: bit 2 is up and bit 5 is right, so 4 | 32 = 36.
		assertEquals("up and right held", 1 << 2 | 1 << 5, heldKeys(host));
		// With no index in the action bits this lifts pointer 0, the finger on up.
		touch(host, MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, up, right);
		assertEquals("right still held", 1 << 5, heldKeys(host));
		touch(host, MotionEvent.ACTION_UP, new int[] {1}, right);
		assertEquals(0, heldKeys(host));

		host.key(82); // menu
		assertTrue("pause menu", host.waitFor(107, 5000));
		host.key(82);
		assertTrue(host.waitFor(101, 5000));
		// The pad's ← button turns the room to wall 3.
		tapPad(host, 51, 87); // ← turns to wall 3
		waitField(host, "phase", 3);
		host.tapAt(185, 162); // the box: the code view
		waitField(host, "phase", 29);
		waitField(host, "numberPadShown", true); // the number pad is shown
		tapPad(host, 17, 27); // number pad 1
		tapPad(host, 49, 27); // 2
		tapPad(host, 81, 27); // 3
		waitField(host, "codeText", "123");
	}

	/** The pad's corners between the arrows press two keys at once. */
	@Test
	public void padDiagonalsPressTwoKeys() {
		GameHost host = new GameHost().start().title();
		// up-left, up-right, down-left, down-right (keys 2 up, 3 down, 4 left, 5 right)
		float[][] corners = { {20, 150}, {80, 150}, {20, 205}, {80, 205}};
		// Each corner holds one vertical and one horizontal bit, using the same key numbers as
		// mapKeyCode.
		int[] keys = {1 << 2 | 1 << 4, 1 << 2 | 1 << 5, 1 << 3 | 1 << 4, 1 << 3 | 1 << 5};
		for (int i = 0; i < 4; i++) {
			float[] p = pad(host, corners[i][0], corners[i][1]);
			touch(host, MotionEvent.ACTION_DOWN, new int[] {0}, p);
			assertEquals("corner " + i, keys[i], heldKeys(host));
			touch(host, MotionEvent.ACTION_UP, new int[] {0}, p);
			assertEquals(0, heldKeys(host));
		}
	}

	private static int call(Object target, String name, int arg) throws Exception {
		// mapKeyCode and remapKey are private, so they are reached by reflection.
		Method m = GameView.class.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		return (Integer) m.invoke(target, arg);
	}

	/** Android key codes to game keys (mapKeyCode), and the exit dialog's folding of keys (remapKey). */
	@Test
	public void keyMap() throws Exception {
		GameView view = new GameView(RuntimeEnvironment.getApplication());
		// Digits map to their code plus one: 7 gives 8, 8 gives 9 and 16 gives 17. The shoulder
		// buttons 102 and 103 map to left and right. -1 means the key is not used.
		int[][] map = {
				{19, 2}, {20, 3}, {21, 4}, {22, 5}, // d-pad
				{23, 1}, {62, 1}, {66, 1}, // centre, space, enter: select
				{82, 6}, {1, 6}, {4, 7}, {2, 7}, // menu / soft left, back / soft right
				{7, 8}, {8, 9}, {16, 17}, {17, 18}, {18, 19}, // digits 0, 1, 9, star, pound
				{96, 20}, {97, 21}, {98, 22}, {101, 23}, {102, 4}, {103, 5}, // gamepad
				{24, -1}, {25, -1}, {27, -1}}; // volume, camera: ignored
		for (int[] m : map)
			assertEquals("key code " + m[0], m[1], call(view, "mapKeyCode", m[0]));

		java.lang.reflect.Field state = GameView.class.getDeclaredField("screenState");
		state.setAccessible(true);
		// Only in the exit dialog (-4) are keys folded: back (7) becomes select (1) and 20 becomes
		// menu (6). On the title (0) they pass through unchanged.
		state.set(view, -4);
		assertEquals(1, call(view, "remapKey", 7));
		assertEquals(6, call(view, "remapKey", 20));
		assertEquals(2, call(view, "remapKey", 2));
		state.set(view, 0);
		assertEquals(7, call(view, "remapKey", 7));
		assertEquals(20, call(view, "remapKey", 20));
	}

	/** TouchTracker keeps each finger in the first free of four slots until it lifts. */
	@Test
	public void touchTrackerSlots() {
		TouchTracker tracker = new TouchTracker();
		float[] a = {10, 20}, b = {30, 40}, c = {50, 60};
		float[] xs = new float[4], ys = new float[4];
		// Any finger coming down is reported as ACTION_DOWN and any finger lifting as ACTION_UP.
		assertEquals(MotionEvent.ACTION_DOWN, tracker.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, new int[] {5}, a)));
		assertEquals(0, tracker.findSlot());
		tracker.readPositions(xs, ys);
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		assertEquals(MotionEvent.ACTION_DOWN, tracker.onTouchEvent(fingers(secondDown, new int[] {5, 7}, a, b)));
		assertEquals(1, tracker.findSlot());
		assertEquals(2, tracker.getPointerCount());
		tracker.readPositions(xs, ys);
		assertEquals(30f, xs[1], 0f);
		assertEquals(40f, ys[1], 0f);
		// the first finger lifts: its slot is freed after its last position is read
		assertEquals(MotionEvent.ACTION_UP, tracker.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, new int[] {5, 7}, a, b)));
		// The lifted finger's slot still reads its last position until readPositions runs.
		assertEquals(0, tracker.findSlot());
		tracker.readPositions(xs, ys);
		assertEquals(10f, xs[0], 0f);
		// a new finger takes the free slot 0
		tracker.onTouchEvent(fingers(secondDown, new int[] {7, 9}, b, c));
		assertEquals(0, tracker.findSlot());
		tracker.readPositions(xs, ys);
		assertEquals(50f, xs[0], 0f);
		assertEquals(30f, xs[1], 0f);
		// five fingers are refused without changing the tracked ones
		assertEquals(3, tracker.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, new int[] {1, 2, 3, 4, 7}, a, a, a, a, b)));
		assertEquals(2, tracker.getPointerCount());
	}
}
