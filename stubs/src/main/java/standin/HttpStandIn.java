// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small local replacement for an outside server the code posts to: the JDK's HTTP server on loopback. A run
 * file's "httpServer": {"property": system property naming the host, "responses": {path: JSON answer, ...,
 * "default": JSON answer}, "properties": {system property: value} for the settings the code reads} starts it and
 * points the property at it; every request is printed and kept.
 */
public final class HttpStandIn {

	private static HttpServer server;
	private static final List<String> REQUESTS = new ArrayList<String>();

	private HttpStandIn() {
	}

	/** Starts the server of a run (stopping the one before) and sets the property to its address. */
	static synchronized void start(JSONObject def) throws IOException {
		stop();
		final JSONObject responses = def.getJSONObject("responses") == null ? new JSONObject() : def.getJSONObject("responses");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			String path = exchange.getRequestURI().getPath();
			String body = new String(FileStore.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			synchronized (HttpStandIn.class) {
				REQUESTS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			}
			Log.line("http", exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			Object answer = responses.containsKey(path) ? responses.get(path) : responses.get("default");
			byte[] out = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream o = exchange.getResponseBody()) {
				o.write(out);
			}
		});
		server.start();
		JSONObject properties = def.getJSONObject("properties");
		if (properties != null) {
			for (String key : properties.keySet()) {
				System.setProperty(key, properties.getString(key));
			}
		}
		System.setProperty(def.getString("property"), "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
	}

	static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		REQUESTS.clear();
	}

	/** Stand-in helper: the requests received since the run started ("METHOD uri body"). */
	public static synchronized List<String> requests() {
		return new ArrayList<String>(REQUESTS);
	}
}
