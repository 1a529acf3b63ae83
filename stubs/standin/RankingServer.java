// Stand-in for the developer's escape ranking at http://developer.example/app/ZEscapeKy/rankingreg.php,
// which this machine can't reach. It keeps the reports it receives in memory while it runs.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the reports per board (app=ZEscapeKy_1 the normal ending, ZEscapeKy_2 the happy ending) in
 * the order they arrived. A report with id 0 or an id the board doesn't know is a new escaper and
 * gets a new id; a known id keeps its place. The reply, in the fields GameView reads after state
 * 105, is "OK|place|0|place|0|0|0|id|0|": the place (the report's number on its board, shown as
 * "N人目") and the id the game keeps. An unknown board or a bad number gets "NG|".
 */
final class RankingServer implements HttpHandler {
	private final Map<String, List<Integer>> boards = new HashMap<String, List<Integer>>();
	private int lastId = 1000;

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		if (!StandIns.host(exchange).equals("developer.example")) {
			StandIns.reply(exchange, null);
			return;
		}
		Map<String, String> params = StandIns.query(exchange);
		String board = params.get("app");
		int id;
		try {
			Integer.parseInt(params.get("score"));
			id = Integer.parseInt(params.get("id"));
		} catch (NumberFormatException e) {
			board = null;
			id = 0;
		}
		if (!"ZEscapeKy_1".equals(board) && !"ZEscapeKy_2".equals(board)) {
			StandIns.reply(exchange, "NG|");
			return;
		}
		List<Integer> reports = boards.get(board);
		if (reports == null)
			boards.put(board, reports = new ArrayList<Integer>());
		if (id == 0 || !reports.contains(id)) {
			id = ++lastId;
			reports.add(id);
		}
		int place = reports.indexOf(id) + 1;
		StandIns.reply(exchange, "OK|" + place + "|0|" + place + "|0|0|0|" + id + "|0|");
	}
}
