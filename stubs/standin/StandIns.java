// Stand-in for the game developer's two web servers (updates.example and developer.example), which
// this machine can't reach. One small HTTP server on the loopback answers for both; the app reaches
// it through the JVM's proxy settings (http.proxyHost, http.proxyPort), its URLs unchanged.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the loopback server once and points the JVM's plain-HTTP proxy at it. Through a proxy the
 * request line carries the absolute URL, so the server sees the app's host names and paths.
 */
public final class StandIns {
	/** Every request received, as its absolute URL, in order. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static HttpServer server;

	private StandIns() {
	}

	/**
	 * Starts the server and sets http.proxyHost/http.proxyPort to it, on the first call only (so
	 * later calls keep whatever the properties were changed to); returns the server's port.
	 */
	public static synchronized int start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			server.createContext("/common/getinfo.php", new UpdateServer());
			server.createContext("/app/ZEscapeKy/rankingreg.php", new RankingServer());
			server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		}
		return server.getAddress().getPort();
	}

	/** The request's host (without port), recording the request. */
	static String host(HttpExchange exchange) {
		requests.add(exchange.getRequestURI().toString());
		String host = exchange.getRequestHeaders().getFirst("Host");
		return host == null ? "" : host.replaceFirst(":\\d+$", "");
	}

	/** The query's parameters; a name given twice keeps its first value. */
	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && !params.containsKey(pair.substring(0, eq)))
					params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}

	/** Sends a reply in Shift_JIS, the encoding the app decodes; a null body is a 404. */
	static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = (body == null ? "Not Found" : body).getBytes("Shift_JIS");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=Shift_JIS");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
