package jp.ralrerel.zescapeky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Covers the boot to the title and the frame lock between the two canvases.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** Job 1: the app boots through -2 into the title with its menu and soft keys. */
	@Test
	public void bootsToTitle() {
		GameHost host = new GameHost().start().title();
		assertEquals("♪5", host.field("field1Text"));
		assertEquals("終了", host.field("field2Text"));
		assertEquals(4, host.field("entryCount"));
	}

	/** A B frame does not begin while an A frame may be beginning (beginFrameA holds the lock from its check to its set). */
	@Test
	public void framesDoNotBeginTogether() throws InterruptedException {
		GameHost host = new GameHost().start().title();
		host.end();
		Thread frameB = new Thread(((ScreenCanvas) host.field("canvasB"))::beginFrameB);
		// Holding LockHolder.lock stands in for an A frame between its check and its set. The B
		// frame must wait for the lock.
		synchronized (LockHolder.lock) {
			frameB.start();
			// After 300 ms, B has had time to start but must still be blocked.
			frameB.join(300);
			assertFalse(ScreenCanvas.getCanvasBusyB());
		}
		// Once the lock is released, B goes on and marks its canvas busy.
		frameB.join(5000);
		assertTrue(ScreenCanvas.getCanvasBusyB());
	}
}
