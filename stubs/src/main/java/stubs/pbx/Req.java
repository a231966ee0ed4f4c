// Stand-in for the PBX's HTTPS API (and its token service and file server): one HTTP request as the
// stand-in sees it, with the form-tunnelled method (_METHOD=PUT|DELETE), query, form and cookie, and its answer.
package stubs.pbx;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Req {
	final String method;
	final String path; // as sent, without a trailing '/'
	final String lpath; // lower case, for routing
	final Map<String, String> headers; // case-insensitive names
	final Map<String, String> query;
	final Map<String, String> form = new HashMap<>();
	final byte[] body;
	final int localPort;
	final String localAddress;
	String user; // extension, once authenticated
	private final List<String> responseHeaders = new ArrayList<>();
	private final OutputStream out;
	boolean answered;
	boolean dropped; // the answer broke off: the connection is closed

	Req(String method, String target, Map<String, String> headers, byte[] body, OutputStream out, String localAddress, int localPort) {
		this.headers = headers;
		this.body = body;
		this.out = out;
		this.localAddress = localAddress;
		this.localPort = localPort;
		int q = target.indexOf('?');
		String p = q < 0 ? target : target.substring(0, q);
		while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
		path = p;
		lpath = p.toLowerCase(Locale.ROOT);
		query = params(q < 0 ? null : target.substring(q + 1), StandardCharsets.UTF_8);
		String type = header("Content-Type");
		if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
			Charset cs = StandardCharsets.ISO_8859_1; // what the client's form entity encodes in
			int at = type.toLowerCase(Locale.ROOT).indexOf("charset=");
			if (at >= 0) cs = Charset.forName(type.substring(at + 8).trim());
			form.putAll(params(new String(body, cs), cs));
		}
		if ("POST".equals(method) && form.containsKey("_METHOD")) method = form.get("_METHOD").toUpperCase(Locale.ROOT);
		this.method = method;
	}

	private static Map<String, String> params(String s, Charset cs) {
		Map<String, String> map = new HashMap<>();
		if (s == null || s.isEmpty()) return map;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
		}
		return map;
	}

	String header(String name) {
		return headers.get(name);
	}

	String cookie(String name) {
		String c = header("Cookie");
		if (c == null) return null;
		for (String part : c.split(";")) {
			part = part.trim();
			if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
		}
		return null;
	}

	/** {login, password} of a Basic Authorization header, or null. */
	String[] basic() {
		String a = header("Authorization");
		if (a == null || !a.startsWith("Basic ")) return null;
		String s = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = s.indexOf(':');
		return colon < 0 ? null : new String[] {s.substring(0, colon), s.substring(colon + 1)};
	}

	String bearer() {
		String a = header("Authorization");
		return a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : null;
	}

	void addHeader(String name, String value) {
		responseHeaders.add(name + ": " + value);
	}

	void setSession(String id) {
		addHeader("Set-Cookie", "PHPSESSID=" + id + "; path=/");
	}

	/** Answers {"result":result}. */
	void json(int code, Object result) throws IOException {
		send(code, "application/json; charset=utf-8", Json.write(Json.obj("result", result)).getBytes(StandardCharsets.UTF_8));
	}

	void send(int code, String contentType, byte[] bytes) throws IOException {
		send(code, contentType, bytes, -1);
	}

	/** With cut >= 0 only that many bytes of the body follow the headers, and the connection drops. */
	void send(int code, String contentType, byte[] bytes, int cut) throws IOException {
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n");
		for (String h : responseHeaders) sb.append(h).append("\r\n");
		sb.append("Content-Type: ").append(contentType).append("\r\n");
		sb.append("Content-Length: ").append(bytes.length).append("\r\n\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		// Unlike an ordinary HTTP server, which sends the whole body it announced, a cut below the
		// body's length writes only cut bytes after a Content-Length that still gives the full
		// size, so the client gets a short body, and dropped makes serve close the connection.
		dropped = cut >= 0 && cut < bytes.length;
		out.write(bytes, 0, dropped ? cut : bytes.length);
		out.flush();
		answered = true;
	}

	private static String reason(int code) {
		switch (code) {
		case 200: return "OK";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		// Codes without a case here, such as the 500 that serve sends when a handler throws, get
		// the reason phrase "Error" instead of the standard HTTP phrase ("Internal Server Error"
		// for 500).
		default: return "Error";
		}
	}
}
