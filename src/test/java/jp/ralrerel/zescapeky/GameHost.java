package jp.ralrerel.zescapeky;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of starting the game under Robolectric: launches ZEscapeKy as Android would,
 * creates GameView's surface, keeps the main looper running in step with real time, and reads the
 * screen that GameView draws. Everything else is the game's own code.
 */
final class GameHost {
	/** The host started last; a new start ends its game thread, as a new process replaces the old. */
	private static GameHost current;
	ActivityController<ZEscapeKy> controller;
	ZEscapeKy activity;
	GameView view;

	/** Launches the activity and creates the surface, as the system does when the app starts. */
	GameHost start() {
		// Only one game thread runs at a time; two would share ScreenCanvas's static busy flags.
		if (current != null)
			current.end();
		current = this;
		// The developer's servers are stand-ins on this machine (stubs/standin), reached through the
		// JVM's HTTP proxy settings that StandIns sets.
		standin.StandIns.start();
		// Robolectric's MediaPlayer needs media info for each data source before prepare().
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
		controller = Robolectric.buildActivity(ZEscapeKy.class).setup();
		activity = controller.get();
		view = find(activity.getWindow().getDecorView());
		idle(100);
		SurfaceHolder holder = view.getHolder();
		// Robolectric never creates a real surface, so its callbacks are called here to let the
		// game start drawing.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return this;
	}

	/**
	 * Searches the view tree depth first and returns null when no GameView is in it.
	 */
	private static GameView find(View v) {
		if (v instanceof GameView)
			return (GameView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GameView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Leaves the app as a user does, ends its process as the system does, and starts it again. */
	GameHost restart() {
		controller.userLeaving().pause().stop().destroy();
		end();
		return new GameHost().start();
	}

	/** Stops the game thread, as the end of the app's process does; the process's static frame state goes with it. */
	void end() {
		// The thread is read before its field is cleared, so the join below still has it.
		Thread thread = (Thread) field("gameThread");
		set(view, GameView.class, "gameThread", null);
		set(activity, ZEscapeKy.class, "stopped", false);
		try {
			if (thread != null)
				thread.join(5000);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		set(null, ScreenCanvas.class, "canvasBusyA", false);
		set(null, ScreenCanvas.class, "canvasBusyB", false);
	}

	private static void set(Object target, Class<?> type, String name, Object value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets real time pass while the main looper runs its messages. */
	GameHost idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// A do-while, so even idle(0) sleeps and runs the looper once.
		do {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// The looper is advanced by the same 20 ms that was slept, keeping its clock in step
			// with real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} while (System.currentTimeMillis() < end);
		return this;
	}

	/** Waits (at most timeoutMs) until GameView's screenState is the given one. */
	boolean waitFor(int state, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if ((Integer) field("screenState") == state)
				return true;
			idle(50);
		}
		// One last check after the timeout, so a state reached during the final idle still counts.
		return (Integer) field("screenState") == state;
	}

	Object field(String name) {
		try {
			Field f = GameView.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(view);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private void touch(int action, float x, float y, long downTime) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger down and up at screen pixel (x, y). */
	GameHost tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		// The finger is held 60 ms, and after the release 200 ms pass so the game can react before
		// the caller reads state.
		idle(60);
		touch(MotionEvent.ACTION_UP, x, y, down);
		return idle(200);
	}

	/** Down at (x1, y1), a few moves, up at (x2, y2). */
	GameHost drag(float x1, float y1, float x2, float y2) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x1, y1, down);
		for (int i = 1; i <= 5; i++) {
			idle(30);
			// Five evenly spaced moves, the fifth landing on (x2, y2): from 0 to 100 they go 20,
			// 40, 60, 80, 100.
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, down);
		}
		idle(30);
		touch(MotionEvent.ACTION_UP, x2, y2, down);
		return idle(200);
	}

	/** An Android key code pressed and released. */
	GameHost key(int code) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle(80);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		return idle(200);
	}

	/** The screen as GameView last drew it. */
	Bitmap screen() {
		// A copy is returned, so later drawing does not change what the caller holds.
		synchronized (LockHolder.lock) {
			return ((BitmapHolder) field("screenBitmap")).bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	/** Writes the screen as a PNG file. */
	File shot(String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		return file;
	}

	/** The screen pixel of the point (gx, gy) of GameView's logical screen (the game area starts at 0, 0). */
	float[] screenOf(float gx, float gy) {
		float scale = (Float) field("scaleX");
		// GameView.onTouchEvent takes off the offsets and the scale, and nudges y up by 2.
		return new float[] {(Integer) field("offsetX") + (gx + (Integer) field("scrollOffset")) * scale + 0.5f,
				(Integer) field("offsetY") + (gy + 2) * scale + 0.5f};
	}

	GameHost tapAt(float gx, float gy) {
		float[] p = screenOf(gx, gy);
		return tap(p[0], p[1]);
	}

	GameHost dragAt(float gx1, float gy1, float gx2, float gy2) {
		float[] a = screenOf(gx1, gy1), b = screenOf(gx2, gy2);
		return drag(a[0], a[1], b[0], b[1]);
	}

	/** A tap on the middle of pad or soft-key button id (5 and 6 are the soft keys) once it is shown. */
	GameHost tapButton(int id) {
		int[] ids = (int[]) field("buttonIds");
		for (int i = 0; i < (Integer) field("buttonCount"); i++) {
			long end = System.currentTimeMillis() + 30000;
			// The wait applies only to the button with the matching id: up to 30 s for it to be
			// enabled.
			while (ids[i] == id && !((boolean[]) field("buttonEnabled"))[i] && System.currentTimeMillis() < end)
				idle(50);
			if (ids[i] == id)
				return tapAt(((int[]) field("buttonLeft"))[i] + ((int[]) field("buttonWidthBase"))[i] / 2
						- (Integer) field("scrollOffset"), ((int[]) field("buttonTop"))[i] + ((int[]) field("buttonHeightBase"))[i] / 2);
		}
		throw new IllegalArgumentException("no button " + id);
	}

	/** Waits (at most timeoutMs) until the field holds the value. */
	boolean waitForField(String name, Object value, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!value.equals(field(name)) && System.currentTimeMillis() < end)
			idle(50);
		return value.equals(field(name));
	}

	/** Waits for the title and until it takes keys (frameCount 2); fails after 30 s. */
	GameHost title() {
		long end = System.currentTimeMillis() + 30000;
		while (((Integer) field("screenState") != 0 || (Integer) field("frameCount") < 2) && System.currentTimeMillis() < end)
			idle(50);
		// After the timeout only the state is checked; a title whose frameCount is still below 2
		// passes.
		if ((Integer) field("screenState") != 0)
			throw new AssertionError("title not reached");
		return this;
	}

	/** From the title with nothing saved: 新規ゲーム, a tap on each intro page, the room (101). */
	GameHost newGame() {
		title().key(KeyEvent.KEYCODE_DPAD_CENTER);
		// keys are dropped while the countdown after the fade runs
		if (!waitFor(100, 30000) || !waitForField("countdown", 0, 30000))
			throw new AssertionError("intro not reached");
		tapAt(120, 120);
		if (!waitForField("storyPage", 1, 30000))
			throw new AssertionError("second intro page not reached");
		tapAt(120, 120);
		if (!waitFor(101, 30000))
			throw new AssertionError("room not reached");
		return this;
	}
}
