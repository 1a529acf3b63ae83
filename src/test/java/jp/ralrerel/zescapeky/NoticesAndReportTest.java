package jp.ralrerel.zescapeky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** Job 13 (update notices) and job 8's report (105 -> 106), against the stand-ins in stubs/standin. */
@RunWith(RobolectricTestRunner.class)
public class NoticesAndReportTest {
	/**
	 * Counts only notice fetches in the shared request log. The log is static and keeps entries
	 * from earlier tests, so callers compare against a count taken beforehand.
	 */
	private static int fetches() {
		int n = 0;
		// Iterates while holding the list's own lock, so anything adding to the list under that
		// lock cannot change it mid-loop.
		synchronized (StandIns.requests) {
			for (String url : StandIns.requests)
				n += url.startsWith("http://updates.example/common/getinfo.php?") ? 1 : 0;
		}
		return n;
	}

	/** Job 13: the boot fetches the notices and saves them; the third start shows one, and a tap opens its link. */
	@Test
	public void thirdStartShowsSavedNoticeAndTapOpensItsLink() {
		// The count is taken first because the log already holds fetches from other tests in this
		// JVM.
		int before = fetches();
		GameHost host = new GameHost().start().title();
		assertEquals(before + 1, fetches());
		// Two more starts make this the third. Neither of them adds a fetch, as the next assertion
		// checks.
		host = host.restart().title().restart().title();
		assertEquals("notices come from the save", before + 1, fetches());
		assertEquals(true, host.field("noticeDone"));
		assertEquals("新作の脱出ゲームを公開しました。\n遊んでみて下さい！", ((String[]) host.field("messages"))[0]);
		float[] p = host.screenOf(30, 20);
		Intent intent = null;
		for (int tries = 0; intent == null && tries < 3; tries++) // a tap the busy game loop missed is tapped again
			intent = shadowOf(host.tap(p[0], p[1]).idle(300).activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://developer.example/app/news/1.html", intent.getDataString());
	}

	/** A failed or garbled reply changes nothing and boot goes on; once one succeeds, no more fetches that month. */
	@Test
	public void updateCheckRetriesAfterFailureThenWaitsAMonth() throws Exception {
		String port = "" + StandIns.start();
		// Port 0 lets the system pick a free port, and backlog 0 takes the default.
		HttpServer garbled = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		garbled.createContext("/", x -> {
			// The reply is a 200 whose body is not a notice reply. It must leave the messages
			// empty, just like a failed fetch.
			byte[] b = "<html>|503|Service Unavailable|</html>".getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		garbled.start();
		GameHost host;
		try {
			// The game's HTTP now goes through this server, so the boot fetch gets the garbled
			// reply.
			System.setProperty("http.proxyPort", "" + garbled.getAddress().getPort());
			host = new GameHost().start().title();
			assertEquals("", ((String[]) host.field("messages"))[0]);
			// Stopping the server makes the next fetch fail outright instead of getting a bad
			// body.
			garbled.stop(0);
			host = host.restart().title();
			assertEquals("", ((String[]) host.field("messages"))[0]);
		} finally {
			garbled.stop(0);
			System.setProperty("http.proxyPort", port);
		}
		int before = fetches();
		host = host.restart().title();
		assertEquals(before + 1, fetches());
		assertNotEquals("", ((String[]) host.field("messages"))[0]);
		host.restart().title();
		assertEquals("same month: no second fetch", before + 1, fetches());
	}

	/** Sets up the room at the devil (view 24) with the holy water in slot 1 through the save, ends the game and reports. */
	private static GameHost report(GameHost host) throws Exception {
		try (RandomAccessFile save = new RandomAccessFile(new File(host.activity.getFilesDir(), "0.dat"), "rw")) {
			save.seek(108); // phase
			save.writeInt(24);
			save.seek(120); // cellContents[0]
			save.writeInt(3);
			save.seek(196); // canContinue: 続きから is offered
			save.writeBoolean(true);
			// memoText is stored as an unsigned-short length followed by its bytes. rankIds[0]
			// therefore starts at 206 plus that length; an empty memo puts it at 206.
			save.seek(204); // memoText, then rankIds[0]: a player who has not reported yet
			save.seek(206 + save.readUnsignedShort());
			save.writeInt(0);
		}
		host = host.restart().title();
		host.key(23); // 続きから
		assertTrue(host.waitFor(101, 10000));
		assertTrue("countdown", host.waitForField("countdown", 0, 20000)); // keys are taken once the room has settled
		host.key(8); // item 1
		assertTrue("selectedSlot", host.waitForField("selectedSlot", 0, 20000));
		host.tapAt(162, 67);
		assertTrue("ending", host.waitFor(104, 10000));
		host.key(23);
		assertTrue("storyPage", host.waitForField("storyPage", 1, 20000));
		host.key(23);
		assertTrue("report offer", host.waitFor(105, 10000));
		host.key(82); // soft key 報告
		assertTrue("rankStatus", host.waitForField("rankStatus", 1, 20000)); // an OK reply
		assertEquals(106, host.field("screenState"));
		return host;
	}

	/** Job 8's report: the result shows the place the ranking stand-in gave; the next new report on that board gets the next place. */
	@Test
	public void reportShowsPlaceAndNextReportGetsNextPlace() throws Exception {
		GameHost host = report(new GameHost().start().title());
		// escapeOrder holds the place read from the ranking reply.
		int place = (Integer) host.field("escapeOrder");
		assertTrue(place >= 1);
		int id = ((int[]) host.field("rankIds"))[0];
		assertTrue("the id the stand-in assigned", id > 0);
		host = host.restart().title();
		assertEquals("the id is saved", id, ((int[]) host.field("rankIds"))[0]);
		// report() writes rankIds[0] back to 0, so this counts as a new player. It should get a
		// new id and the next place on the same board.
		host = report(host);
		assertEquals(place + 1, host.field("escapeOrder"));
		assertNotEquals(id, ((int[]) host.field("rankIds"))[0]);
	}

	/** splitPipeFields pads short replies to at least 22 fields; parseLeadingInt reads leading digits only. */
	@Test
	public void shortAndOddRepliesSplitAndParse() throws Exception {
		Method split = GameView.class.getDeclaredMethod("splitPipeFields", String.class);
		Method parse = GameView.class.getDeclaredMethod("parseLeadingInt", String.class);
		split.setAccessible(true);
		parse.setAccessible(true);
		// Two fields come back padded to 23. Reading s[22] works only because of that padding.
		String[] s = (String[]) split.invoke(null, "OK|5");
		assertEquals(23, s.length);
		assertEquals("OK", s[0]);
		assertEquals("5", s[1]);
		assertEquals("", s[22]);
		assertEquals(22, ((String[]) split.invoke(null, "")).length);
		assertEquals("a failed fetch is not OK", "null", ((String[]) split.invoke(null, (Object) null))[0]);
		// Empty fields are kept, so later fields stay at their positions.
		assertEquals("x", ((String[]) split.invoke(null, "OK||x|"))[2]);
		// Only the leading sign and digits count. Text with no digits at the start gives 0.
		assertEquals(12, parse.invoke(null, "12ab"));
		assertEquals(-3, parse.invoke(null, "-3"));
		assertEquals(0, parse.invoke(null, "ab"));
		assertEquals(0, parse.invoke(null, ""));
	}
}
