package jp.ralrerel.zescapeky;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_MENU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: the pause menu (107) and the memo (102, 103). */
@RunWith(RobolectricTestRunner.class)
public class PauseMenuMemoTest {
	/**
	 * All waits are in milliseconds and poll the running game loop.
	 */
	private static final int TIMEOUT = 30000;

	private GameHost host;

	/** Opens the pause menu with the メニュー soft key and touches entry row. */
	private void pick(int row) {
		host.tapButton(5);
		assertTrue("pause menu", host.waitFor(107, TIMEOUT));
		// Menu rows are 14 high starting at 71, and +7 aims at the middle of a row. Row 2 gives 71
		// + 28 + 7 = 106.
		host.tapAt(100, 71 + 14 * row + 7);
	}

	/** メモを書く, then the touch that opens the text dialog; returns the dialog. */
	private AlertDialog openMemoDialog() {
		pick(2);
		// The entry first shows a keyboard hint. The text dialog opens only on the touch that
		// follows.
		assertTrue("keyboard hint", host.waitForField("inputRequested", true, TIMEOUT));
		host.tapAt(120, 100);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private void answer(AlertDialog dialog, int which, String text) {
		// The text must be in the field before the button is clicked, because the click reads it.
		host.view.inputField.setText(text);
		dialog.getButton(which).performClick();
		// The idle gives the game loop time to take the dialog's result.
		host.idle(300);
	}

	/** Job 9: write a memo, read it, save and continue, save and go to the title, save and quit. */
	@Test
	public void pauseMenuEntries() {
		host = new GameHost().start().newGame();
		AlertDialog dialog = openMemoDialog();
		assertEquals("", host.view.inputField.getText().toString());
		answer(dialog, DialogInterface.BUTTON_POSITIVE, "箱の番号は 1234");
		assertTrue("room again", host.waitFor(101, TIMEOUT));
		assertEquals("箱の番号は 1234", host.field("memoText"));

		pick(3);
		assertTrue("memo shown", host.waitFor(103, TIMEOUT));
		host.key(KEYCODE_DPAD_UP);
		assertTrue("scrolled", host.waitForField("memoScroll", 14, TIMEOUT));
		host.tapButton(5);
		assertTrue("閉", host.waitFor(101, TIMEOUT));

		pick(0);
		assertTrue(host.waitForField("messageText", "保存しました", TIMEOUT));
		assertEquals(101, host.field("screenState"));

		pick(1);
		// 保存してタイトル leaves a save behind, so the title preselects 続きから.
		assertTrue(host.waitFor(0, TIMEOUT));
		assertEquals("続きから selected", 1, host.field("menuIndex"));

		host.title().key(KEYCODE_DPAD_CENTER);
		assertTrue(host.waitFor(101, TIMEOUT));
		// Keys are taken only once the room has settled.
		assertTrue(host.waitForField("countdown", 0, TIMEOUT));
		pick(4);
		assertTrue("exit dialog", host.waitFor(-4, TIMEOUT));
	}

	/** The pause menu wraps around at both ends. */
	@Test
	public void pauseMenuWraps() {
		host = new GameHost().start().newGame();
		host.key(KEYCODE_MENU);
		assertTrue(host.waitFor(107, TIMEOUT));
		host.key(KEYCODE_DPAD_UP);
		assertTrue("up from the top", host.waitForField("menuSelection", 4, TIMEOUT));
		host.key(KEYCODE_DPAD_DOWN);
		assertTrue("down from the bottom", host.waitForField("menuSelection", 0, TIMEOUT));
	}

	/**
	 * OK keeps the text cut at 500 characters, Cancel and a touch outside the dialog keep the old
	 * memo; once the dialog has closed the next touch is an ordinary one in the room.
	 */
	@Test
	public void memoDialogResults() {
		host = new GameHost().start().newGame();
		StringBuilder text = new StringBuilder();
		// Each appended index makes the text non-repeating past 600 characters. A cut anywhere
		// other than 500 would then fail the comparison.
		while (text.length() < 600)
			text.append("メモ").append(text.length()).append('。');
		answer(openMemoDialog(), DialogInterface.BUTTON_POSITIVE, text.toString());
		assertEquals("OK cuts at 500", text.substring(0, 500), host.field("memoText"));

		AlertDialog dialog = openMemoDialog();
		assertEquals("the dialog starts with the memo", text.substring(0, 500), host.view.inputField.getText().toString());
		answer(dialog, DialogInterface.BUTTON_NEGATIVE, "捨てる");
		assertTrue(host.waitFor(101, TIMEOUT));
		assertEquals("Cancel keeps it", text.substring(0, 500), host.field("memoText"));

		dialog = openMemoDialog();
		host.view.inputField.setText("捨てる");
		long now = SystemClock.uptimeMillis();
		// The point (-200, -200) lies outside the dialog window. The down and up, 50 ms apart,
		// make one touch.
		dialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -200, -200, 0));
		dialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, -200, -200, 0));
		host.idle(300);
		assertFalse("a touch outside closes it", dialog.isShowing());
		assertEquals("and keeps the memo", text.substring(0, 500), host.field("memoText"));
		assertTrue(host.waitFor(101, TIMEOUT));

		// The cursor is kept at 100 units per screen pixel, so x = 40 should give 4000.
		host.tapAt(40, 60);
		assertTrue("an ordinary touch moves the cursor", host.waitForField("cursorX", 4000, TIMEOUT));
		assertFalse(host.view.inputDialogOpen);
	}

	/** The memo is saved with the game, and the new-game question (14) asks before it is dropped. */
	@Test
	public void memoIsSavedAndNewGameAsksBeforeDroppingIt() {
		host = new GameHost().start().newGame();
		answer(openMemoDialog(), DialogInterface.BUTTON_POSITIVE, "北の壁");
		// Row 1, 保存してタイトル, saves the memo with the game.
		pick(1);
		host = host.restart().title();
		assertEquals("北の壁", host.field("memoText"));
		// Up moves from the preselected 続きから to 新規ゲーム.
		host.key(KEYCODE_DPAD_UP);
		host.key(KEYCODE_DPAD_CENTER);
		assertTrue(host.waitFor(14, TIMEOUT));
		// The first はい answers question 14. The same spot then answers the memo question.
		host.tapAt(92, 128);
		assertTrue("then asks about the memo", host.waitForField("confirmKind", 2, TIMEOUT));
		host.tapAt(92, 128);
		assertTrue(host.waitFor(100, TIMEOUT));
		assertEquals("はい drops the memo", "", host.field("memoText"));
	}
}
