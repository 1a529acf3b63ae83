package jp.ralrerel.zescapeky;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
