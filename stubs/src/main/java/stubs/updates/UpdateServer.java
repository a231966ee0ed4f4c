// Stand-in for the outside host named by the update source setting (LinphoneActivity.checkUpdates):
// plain HTTP on 127.0.0.1, serving published packages (an app .apk or a desk phone's firmware .zip)
// with their Last-Modified time, which the client's HEAD request compares with its last update; GET
// downloads the package. Start: UpdateServer s = UpdateServer.start(); s.publish("/cti.apk", bytes);
package stubs.updates;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class UpdateServer {
	private final HttpServer server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Map<String, Long> modified = new ConcurrentHashMap<>();

	private UpdateServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** Starts on a free port. */
	public static UpdateServer start() throws IOException {
		return new UpdateServer();
	}

	/** Publishes a package now (its Last-Modified is the current second). */
	public void publish(String path, byte[] body) {
		files.put(path, body);
		modified.put(path, System.currentTimeMillis() / 1000 * 1000);
	}

	/** The URL of a path, as the user types it in the update source field. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = files.get(path);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		if (body == null || !(head || "GET".equals(ex.getRequestMethod()))) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		ex.getResponseHeaders().set("Last-Modified", http.format(new Date(modified.get(path))));
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (head) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(200, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
