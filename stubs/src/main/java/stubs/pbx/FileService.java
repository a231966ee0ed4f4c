// Stand-in for the chat file transfer's token service (auth.service.example, on the PBX port) and
// file server (fs.service.example, port 443): JWT from the PBX -> file-storage token -> file entry with
// an upload URL -> multipart upload -> download with the session cookie or ?token=, and thumbnails.
package stubs.pbx;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class FileService {
	private static final class Entry {
		String name, type;
		byte[] content; // null until uploaded
	}

	private final Map<String, String> jwts = new ConcurrentHashMap<>(); // JWT -> extension
	private final Map<String, String> tokens = new ConcurrentHashMap<>(); // file-storage token -> extension
	private final Map<String, String> sessions = new ConcurrentHashMap<>(); // file-server PHPSESSID -> extension
	private final Map<String, Entry> files = new ConcurrentHashMap<>();
	volatile boolean acceptSessions = true;

	/** Personal/Token on the PBX: a JWT for the named service. */
	String jwt(String extension, String service) {
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
		String body = b64.encodeToString(Json.write(Json.obj("sub", extension, "aud", service,
				"exp", System.currentTimeMillis() / 1000 + 3600)).getBytes(StandardCharsets.UTF_8));
		String jwt = head + "." + body + "." + PbxServer.random(32);
		jwts.put(jwt, extension);
		return jwt;
	}

	/** Token/FileStorage on the token service: Bearer JWT -> file-storage token. */
	void fileStorageToken(Req r) throws IOException {
		String ext = r.bearer() == null ? null : jwts.get(r.bearer());
		if (ext == null) {
			r.json(401, "Unauthorized");
			return;
		}
		String token = PbxServer.random(20);
		tokens.put(token, ext);
		r.json(200, Json.obj("token", token));
	}

	/** /api/v1/File[/<id>[/thumbnail]] on the file server. */
	void handle(Req r) throws IOException {
		String[] parts = r.path.substring("/api/v1/File".length()).split("/");
		Entry e = parts.length > 1 ? files.get(parts[1]) : null;
		if (parts.length > 2 && parts[2].equalsIgnoreCase("thumbnail")) {
			thumbnail(r, e);
			return;
		}
		String ext = r.cookie("PHPSESSID") == null || !acceptSessions ? null : sessions.get(r.cookie("PHPSESSID"));
		String token = r.query.get("token");
		if (token != null && tokens.containsKey(token)) {
			ext = tokens.get(token);
			String id = PbxServer.random(16);
			sessions.put(id, ext);
			r.setSession(id);
		}
		if (ext == null) {
			r.json(401, "Unauthorized");
		} else if (parts.length <= 1) {
			if (!"POST".equals(r.method)) {
				r.json(400, "Bad request");
				return;
			}
			Entry n = new Entry();
			// the client encodes the name, and the form encodes it again
			n.name = URLDecoder.decode(r.form.getOrDefault("name", "file"), StandardCharsets.UTF_8);
			n.type = r.form.get("type");
			String id = PbxServer.random(16);
			files.put(id, n);
			String host = r.header("Host") == null ? "fs.service.example" : r.header("Host");
			if (!host.contains(":") && r.localPort != 443) host += ":" + r.localPort;
			r.json(200, Json.obj("url", "https://" + host + "/api/v1/File/" + id));
		} else if (e == null) {
			r.json(404, "File not found");
		} else if ("POST".equals(r.method)) {
			upload(r, e);
		} else if (e.content == null) {
			r.json(404, "File not uploaded");
		} else {
			r.addHeader("Content-Disposition", "attachment; filename=\"" + e.name + "\"");
			r.send(200, e.type == null || e.type.isEmpty() ? "application/octet-stream" : e.type, e.content);
		}
	}

	private boolean held;

	/** While held, uploads get no answer (as from a slow server); releasing answers them. */
	synchronized void hold(boolean hold) {
		held = hold;
		notifyAll();
	}

	private synchronized void waitUnlessReleased() {
		while (held) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** multipart/form-data with one part, "file". */
	private void upload(Req r, Entry e) throws IOException {
		waitUnlessReleased();
		String type = r.header("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			r.json(400, "Not multipart");
			return;
		}
		String boundary = "--" + type.substring(at + 9).trim();
		String text = new String(r.body, StandardCharsets.ISO_8859_1);
		int head = text.indexOf(boundary);
		int start = text.indexOf("\r\n\r\n", head);
		int end = text.indexOf("\r\n" + boundary, start);
		if (head < 0 || start < 0 || end < 0) {
			r.json(400, "Bad multipart body");
			return;
		}
		String disposition = text.substring(head, start);
		int fn = disposition.indexOf("filename=\"");
		if (fn >= 0) e.name = URLDecoder.decode(disposition.substring(fn + 10, disposition.indexOf('"', fn + 10)), StandardCharsets.UTF_8);
		byte[] content = new byte[end - start - 4];
		System.arraycopy(r.body, start + 4, content, 0, content.length);
		e.content = content;
		r.json(200, "OK");
	}

	/** A PNG at most 100 pixels high of an uploaded image; no authentication, as the client sends none. */
	private void thumbnail(Req r, Entry e) throws IOException {
		BufferedImage img = e == null || e.content == null ? null : ImageIO.read(new ByteArrayInputStream(e.content));
		if (img == null) {
			r.json(404, "No thumbnail");
			return;
		}
		int h = Math.min(100, img.getHeight());
		int w = Math.max(1, img.getWidth() * h / img.getHeight());
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		thumb.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "png", out);
		r.send(200, "image/png", out.toByteArray());
	}
}
