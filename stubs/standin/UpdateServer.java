// Stand-in for the developer's update information at http://updates.example/common/getinfo.php,
// which this machine can't reach. It answers from the plain data file notices.txt beside it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Answers "OK|version|" and the 20 notice fields (text, link, text, link, ...), each ending in '|',
 * as GameView.checkUpdateInfo reads them. The data file is read on each request.
 */
final class UpdateServer implements HttpHandler {
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!StandIns.host(exchange).equals("updates.example")) {
			StandIns.reply(exchange, null);
			return;
		}
		StringBuilder body = new StringBuilder("OK|");
		int fields = 0;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				UpdateServer.class.getResourceAsStream("notices.txt"), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null && fields < 21; ) {
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				// A written "\n" is a line break in the notice text.
				body.append(line.replace("\\n", "\n")).append('|');
				fields++;
			}
		}
		StandIns.reply(exchange, body.toString());
	}
}
