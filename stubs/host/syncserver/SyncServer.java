package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's sync server, which this project cannot have: an HTTP server on this
 * machine with the two paths the app's NetworkManager posts JSON to. /fit/sync/summary/send keeps
 * each day's summaries it is sent (the last sent for a day and type replaces the earlier one);
 * /fit/step/last answers {"body":{"list":[{"sync_ymdt":date}]}} with the newest day it keeps for
 * the user_key, or an empty list.
 */
public class SyncServer {

	/** The summaries kept, each with the user_key it came with. */
	public final List<JSONObject> summaries = new ArrayList<JSONObject>();
	private final HttpServer server;

	public SyncServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/fit/step/last", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					String userKey = read(exchange).getString("user_key");
					String last = null;
					synchronized (summaries) {
						for (JSONObject summary : summaries) {
							String date = summary.getString("synch_date");
							if (summary.getString("user_key").equals(userKey) && (last == null || date.compareTo(last) > 0)) {
								last = date;
							}
						}
					}
					JSONArray list = new JSONArray();
					if (last != null) {
						list.put(new JSONObject().put("sync_ymdt", last));
					}
					answer(exchange, 200, new JSONObject().put("body", new JSONObject().put("list", list)));
				} catch (JSONException e) {
					answer(exchange, 400, new JSONObject());
				}
			}
		});
		server.createContext("/fit/sync/summary/send", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					JSONObject request = read(exchange);
					JSONArray list = request.getJSONArray("list");
					synchronized (summaries) {
						for (int i = 0; i < list.length(); i++) {
							JSONObject summary = list.getJSONObject(i).put("user_key", request.getString("user_key"));
							for (int j = summaries.size() - 1; j >= 0; j--) {
								JSONObject kept = summaries.get(j);
								if (kept.getString("user_key").equals(summary.getString("user_key"))
										&& kept.getString("synch_date").equals(summary.getString("synch_date"))
										&& kept.getString("type").equals(summary.getString("type"))) {
									summaries.remove(j);
								}
							}
							summaries.add(summary);
						}
					}
					answer(exchange, 200, new JSONObject().put("result", "OK"));
				} catch (JSONException e) {
					answer(exchange, 400, new JSONObject());
				}
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static JSONObject read(HttpExchange exchange) throws IOException, JSONException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
		}
		return new JSONObject(body.toString("UTF-8"));
	}

	private static void answer(HttpExchange exchange, int status, JSONObject value) throws IOException {
		byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
