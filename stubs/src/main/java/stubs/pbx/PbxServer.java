// Stand-in for the PBX's HTTPS API (the one PbxHelper, VoiceMailFragment and the file-transfer threads
// talk to), with its token service (auth.service.example on the PBX port) and file server
// (fs.service.example on 443, see FileService), and for the crash-report server the crash reporter
// posts to (backtrace.vendor.example, on the file server's port 443), which keeps each report.
// Data come from pbx-data.json; state lives in memory.
// Start: PbxServer s = PbxServer.start(0); s.startFileServer(443); ... s.stop();
// Run with -Djdk.net.hosts.file=stubs/hosts so the three service names reach this machine.
// A small HTTP/1.1 server on the JDK's SSLServerSocket: the JDK's HttpsServer rewrites header names
// ("Set-cookie"), and the client looks for "Set-Cookie" exactly.
package stubs.pbx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public final class PbxServer {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String[] CONTACT_KEYS = {"id", "name", "extension", "phone", "home", "home_mobile", "mobile", "fax", "office"};

	private final PbxData data;
	private final FileService files;
	private final SSLContext ssl;
	private final Map<String, String> sessions = new ConcurrentHashMap<>(); // PHPSESSID -> extension
	private final Set<Socket> open = ConcurrentHashMap.newKeySet(); // kept-alive connections, closed by stop()
	private final List<Map<String, String>> crashReports = new CopyOnWriteArrayList<>();
	private final Listener api;
	private Listener fileServer;
	private volatile int spoolCut = -1;
	private volatile boolean spoolHeld;

	private PbxServer(int port) throws Exception {
		data = PbxData.load();
		files = new FileService();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = PbxServer.class.getResourceAsStream("/stubs/stub-keystore.p12")) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		api = new Listener(port);
	}

	/** Starts the PBX API (and token service) on 127.0.0.1:port; 0 picks a free port. */
	public static PbxServer start(int port) throws Exception {
		return new PbxServer(port);
	}

	/** Starts the file server (fs.service.example) on 127.0.0.1:port; the client uses 443. */
	public void startFileServer(int port) throws IOException {
		fileServer = new Listener(port);
	}

	public int port() {
		return api.socket.getLocalPort();
	}

	/** Holds the file server's answers to uploads until released. */
	public void holdUploads(boolean hold) {
		files.hold(hold);
	}

	/** While false, the file server takes no session cookie, only ?token= (as when its sessions run out at once). */
	public void acceptFileSessions(boolean accept) {
		files.acceptSessions = accept;
	}

	public PbxData data() {
		return data;
	}

	/** The crash reports posted to backtrace.vendor.example (their form fields), oldest first. */
	public List<Map<String, String>> crashReports() {
		return crashReports;
	}

	/** Spool files (voicemail audio, recordings, faxes) break off after this many bytes as a dropped connection does; -1 sends them whole. */
	public void cutSpoolFiles(int bytes) {
		spoolCut = bytes;
	}

	/** While held, spool files are answered only once released (a slow line). */
	public void holdSpoolFiles(boolean held) {
		spoolHeld = held;
	}

	public void stop() {
		files.hold(false);
		api.close();
		if (fileServer != null) fileServer.close();
		for (Socket s : open) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	static String random(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	// ----- HTTP over TLS -----

	private final class Listener implements Runnable {
		final ServerSocket socket;

		Listener(int port) throws IOException {
			// reusable at once: the last test's connections may still linger on the fixed port
			socket = ssl.getServerSocketFactory().createServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
			daemon(this, "pbx-stub-" + socket.getLocalPort());
		}

		public void run() {
			while (!socket.isClosed()) {
				try {
					Socket s = socket.accept();
					daemon(() -> serve(s), "pbx-stub-conn");
				} catch (IOException e) {
					// closed
				}
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		open.add(s);
		try (Socket sock = s) {
			sock.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = new BufferedOutputStream(sock.getOutputStream());
			while (true) {
				String line = line(in);
				if (line == null) return;
				if (line.isEmpty()) continue;
				String[] first = line.split(" ");
				Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
					int colon = h.indexOf(':');
					if (colon > 0) headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
				}
				byte[] body;
				if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) b.write(in.readNBytes(n));
					while (!line(in).isEmpty()) {
						// trailers
					}
					body = b.toByteArray();
				} else {
					String len = headers.get("Content-Length");
					body = len == null ? new byte[0] : in.readNBytes(Integer.parseInt(len));
				}
				Req r = new Req(first[0], first[1], headers, body, out, sock.getLocalAddress().getHostAddress(), sock.getLocalPort());
				try {
					handle(r);
				} catch (Exception e) {
					e.printStackTrace();
					if (!r.answered) r.json(500, String.valueOf(e));
				}
				if (r.dropped || "close".equalsIgnoreCase(headers.get("Connection")) || first[2].equals("HTTP/1.0")) return;
			}
		} catch (Exception e) {
			// connection closed or timed out
		} finally {
			open.remove(s);
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
		if (c == -1 && b.size() == 0) return null;
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	// ----- routing -----

	private void handle(Req r) throws Exception {
		String p = r.lpath;
		if (p.equals("/api/v1/pbx/ping")) {
			r.json(200, "Pong");
		} else if (p.equals("/api/v1/token/filestorage")) {
			files.fileStorageToken(r);
		} else if (p.equals("/api/v1/file") || p.startsWith("/api/v1/file/")) {
			files.handle(r);
		} else if (p.equals("/cticonnect/lua/avatar.lua")) {
			avatar(r);
		} else if (p.equals("/api/v1/android/trace")) {
			crashReports.add(new HashMap<>(r.form));
			r.json(200, "OK");
		} else if (auth(r)) {
			if (p.equals("/api/v1/ios/config")) config(r);
			else if (p.equals("/api/v1/colleagues")) colleagues(r);
			else if (p.equals("/api/v1/personal/settings")) settings(r);
			else if (p.equals("/api/v1/personal/roster")) roster(r);
			else if (p.equals("/api/v1/personal/paginggroups")) r.json(200, Json.obj("records", data.pagingGroups));
			else if (p.equals("/api/v1/personal/token")) r.json(200, Json.obj("token", files.jwt(r.user, r.query.get("service"))));
			else if (p.equals("/api/v1/phonebooks")) phonebooks(r);
			else if (p.startsWith("/api/v1/phonebooks/") && p.endsWith("/contacts")) contacts(r, p.substring(19, p.length() - 9), false);
			else if (p.equals("/api/v1/contacts")) contacts(r, r.query.get("filter[phonebook_id][not]"), true);
			else if (p.startsWith("/api/v1/callhistory")) history(r);
			else if (p.startsWith("/api/v1/voicemail")) voiceMail(r);
			else if (p.equals("/api/v1/originate/mobility")) mobility(r);
			else if (p.startsWith("/spoolview/")) spool(r);
			else r.json(404, "Not found");
		}
	}

	/** PBX session cookie or Basic auth against the users; Basic starts a new session. */
	private boolean auth(Req r) throws IOException {
		String sid = r.cookie("PHPSESSID");
		if (sid != null && sessions.containsKey(sid)) {
			r.user = sessions.get(sid);
			return true;
		}
		String[] basic = r.basic();
		if (basic != null) {
			PbxData.Person u = data.person(basic[0]);
			if (u != null && u.isUser() && u.password.equals(basic[1])) {
				r.user = u.extension;
				String id = random(16);
				sessions.put(id, u.extension);
				r.setSession(id);
				return true;
			}
		}
		r.json(401, "Unauthorized");
		return false;
	}

	private void config(Req r) throws IOException {
		if (data.olderThan("3.16")) {
			r.send(200, "application/json", new byte[0]);
			return;
		}
		PbxData.Person u = data.person(r.user);
		Map<String, Object> pbx = data.pbx;
		List<Object> ports = new ArrayList<>();
		ports.add(String.valueOf(r.localPort));
		ports.addAll((List<Object>) pbx.get("ports"));
		Map<String, Object> all = Json.obj(
				"personalInfo", Json.obj("id", u.id, "name", u.name, "extension", u.extension, "sipPassword", u.sipPassword,
						"jid", u.jid, "xmppPassword", u.xmppPassword, "password", u.password, "mobilePhone", u.mobilePhone,
						"email", u.email, "language", u.language),
				"pbxInfo", Json.obj("version", pbx.get("version"), "externalLinePrefix", pbx.get("externalLinePrefix"),
						"networkAddresses", List.of(r.localAddress), "ports", ports),
				"cdrSettings", Json.obj("save_chat_history", pbx.get("saveChatHistory")),
				"dialplanSettings", pbx.get("dialplanSettings"),
				"wideband", pbx.get("wideband"),
				"sip-rtp", pbx.get("sip-rtp"));
		String fields = r.query.get("fields");
		Map<String, Object> result = all;
		if (fields != null) {
			result = Json.obj();
			for (String f : fields.split(",")) if (all.containsKey(f)) result.put(f, all.get(f));
		} else {
			List<Object> list = new ArrayList<>();
			for (PbxData.Person p : data.colleagues()) list.add(colleague(p));
			result.put("colleagues", list);
		}
		r.json(200, result);
	}

	private static Map<String, Object> colleague(PbxData.Person p) {
		return Json.obj("id", p.id, "name", p.name, "extension", p.extension, "mobilePhone", p.mobilePhone,
				"email", p.email, "groupDn", p.group, "jid", p.jid);
	}

	private void colleagues(Req r) throws IOException {
		List<PbxData.Person> all = data.colleagues();
		int start = num(r.query.get("start"), 0), count = num(r.query.get("count"), 500);
		List<Object> list = new ArrayList<>();
		for (int i = start; i < all.size() && i < start + count; i++) list.add(colleague(all.get(i)));
		r.json(200, Json.obj("records", list, "total", String.valueOf(all.size())));
	}

	private static int num(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	private void settings(Req r) throws IOException {
		if ("POST".equals(r.method)) {
			data.saveSettings(r.user, (Map<String, Object>) Json.parse(r.form.get("settings")));
			r.json(200, "OK");
			return;
		}
		Map<String, Object> s = data.settings(r.user);
		PbxData.Person u = data.person(r.user);
		Map<String, Object> result = Json.obj("features", s.get("features"), "personal", Json.obj("mobilePhone", u.mobilePhone, "email", u.email));
		for (String key : new String[] {"fkeys", "sharedvm", "cwtone"}) if (s.containsKey(key)) result.put(key, s.get(key));
		r.json(200, result);
	}

	private void roster(Req r) throws IOException {
		r.json(200, data.addToRoster(r.user, r.form.get("user")) ? "OK" : "ERROR");
	}

	private void phonebooks(Req r) throws IOException {
		List<Object> list = new ArrayList<>();
		for (Object o : data.phonebooks) {
			Map<String, Object> b = (Map<String, Object>) o;
			list.add(Json.obj("id", b.get("id"), "name", b.get("name"), "owner_id", b.get("owner_id"), "type", b.get("type")));
		}
		r.json(200, Json.obj("records", list));
	}

	/** Contacts of one phone book, or (others) of every phone book but that one. The LDAP book is the directory. */
	private void contacts(Req r, String bookId, boolean others) throws IOException {
		String word = r.query.containsKey("search") ? r.query.get("search").toLowerCase(Locale.ROOT) : "";
		List<Map<String, Object>> found = new ArrayList<>();
		for (Object o : data.phonebooks) {
			Map<String, Object> b = (Map<String, Object>) o;
			if (String.valueOf(b.get("id")).equals(bookId) == others) continue;
			List<Map<String, Object>> contacts = new ArrayList<>();
			if ("LDAP".equals(b.get("name")) && "3".equals(b.get("type"))) {
				for (PbxData.Person p : data.colleagues()) {
					contacts.add(Json.obj("id", p.id, "name", p.name, "extension", p.extension, "mobile", p.mobilePhone));
				}
			} else if (b.get("contacts") != null) {
				for (Object c : (List<Object>) b.get("contacts")) contacts.add((Map<String, Object>) c);
			}
			for (Map<String, Object> c : contacts) {
				Map<String, Object> rec = Json.obj();
				boolean match = word.isEmpty();
				for (String k : CONTACT_KEYS) {
					String v = c.get(k) == null ? "" : c.get(k).toString();
					rec.put(k, v);
					if (!k.equals("id") && v.toLowerCase(Locale.ROOT).contains(word)) match = true;
				}
				if (match) found.add(rec);
			}
		}
		found.sort(Comparator.comparing(c -> ((String) c.get("name")).toLowerCase(Locale.ROOT)));
		if ("DESC".equalsIgnoreCase(r.query.get("dir"))) java.util.Collections.reverse(found);
		int start = num(r.query.get("start"), 0), count = num(r.query.get("count"), 100);
		r.json(200, Json.obj("records", new ArrayList<Object>(found.subList(Math.min(start, found.size()), Math.min(start + count, found.size())))));
	}

	private void history(Req r) throws IOException {
		String ext = r.user;
		if (r.lpath.equals("/api/v1/callhistory")) {
			boolean noArchived = "false".equals(r.query.get("filter[archived]"));
			String notType = r.query.get("filter[type][not]");
			int count = num(r.query.get("count"), 100);
			List<Object> list = new ArrayList<>();
			synchronized (data) {
				for (Map<String, Object> row : data.history) {
					if (list.size() >= count) break;
					if (!mine(row, ext)) continue;
					if (noArchived && isTrue(row.get("archived"))) continue;
					if (notType != null && notType.equals(row.get("type"))) continue;
					list.add(Json.copy(row));
				}
			}
			r.json(200, Json.obj("records", list));
			return;
		}
		String id = r.path.substring("/api/v1/CallHistory/".length());
		synchronized (data) {
			Map<String, Object> row = null;
			for (Map<String, Object> h : data.history) if (String.valueOf(h.get("id")).equals(id) && mine(h, ext)) row = h;
			if (row == null) {
				r.json(404, "Call not found");
			} else if ("DELETE".equals(r.method)) {
				if (!data.person(ext).deleteHistory) {
					r.json(403, "Call deleting is not permitted");
					return;
				}
				data.history.remove(row);
				r.json(200, "OK");
			} else if ("PUT".equals(r.method)) {
				if (r.form.containsKey("data[archived]")) row.put("archived", isTrue(r.form.get("data[archived]")));
				r.json(200, "OK");
			} else {
				r.json(200, Json.copy(row));
			}
		}
	}

	private static boolean mine(Map<String, Object> row, String ext) {
		return ext.equals(row.get("from_number")) || ext.equals(row.get("to_number"));
	}

	private static boolean isTrue(Object o) {
		return o != null && ("true".equals(o.toString()) || "1".equals(o.toString()));
	}

	private void voiceMail(Req r) throws IOException {
		String ext = r.user;
		if (r.lpath.equals("/api/v1/voicemail")) {
			List<Object> list = new ArrayList<>();
			synchronized (data) {
				for (Map<String, Object> vm : data.voiceMail) {
					if (!ext.equals(vm.get("exten"))) continue;
					Map<String, Object> rec = (Map<String, Object>) Json.copy(vm);
					rec.remove("audio");
					list.add(rec);
				}
			}
			r.json(200, Json.obj("records", list));
			return;
		}
		List<String> ids = List.of(r.path.substring("/api/v1/VoiceMail/".length()).split(","));
		synchronized (data) {
			List<Map<String, Object>> hit = new ArrayList<>();
			for (Map<String, Object> vm : data.voiceMail) if (ext.equals(vm.get("exten")) && ids.contains(String.valueOf(vm.get("msg_id")))) hit.add(vm);
			if (hit.isEmpty()) {
				r.json(404, "Message not found");
				return;
			}
			if ("DELETE".equals(r.method)) data.voiceMail.removeAll(hit);
			else if ("PUT".equals(r.method) && r.form.containsKey("data[folder]")) for (Map<String, Object> vm : hit) vm.put("folder", r.form.get("data[folder]"));
		}
		r.json(200, "OK");
	}

	private void mobility(Req r) throws IOException {
		String number = r.form.get("number");
		PbxData.Person u = data.person(r.user);
		r.json(200, number != null && !number.isEmpty() && !u.mobilePhone.isEmpty() ? "Success" : "Declined");
	}

	/** Voicemail audio (the user's own), recordings and fax documents. */
	private void spool(Req r) throws IOException {
		String rest = URLDecoder.decode(r.path.substring("/spoolview/".length()), StandardCharsets.UTF_8);
		String file = null;
		if (rest.startsWith("voicemail/")) {
			String path = rest.substring("voicemail/".length());
			synchronized (data) {
				for (Map<String, Object> vm : data.voiceMail) if (r.user.equals(vm.get("exten")) && path.equals(vm.get("path"))) file = (String) vm.get("audio");
			}
		} else {
			file = (String) data.spool.get(rest);
		}
		byte[] bytes = file == null ? null : PbxData.resource(file);
		for (long end = System.currentTimeMillis() + 30000; spoolHeld && System.currentTimeMillis() < end; ) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		if (bytes == null) r.json(404, "File not found");
		else r.send(200, contentType(file), bytes, spoolCut);
	}

	private void avatar(Req r) throws IOException {
		String ext = null;
		for (String k : r.query.keySet()) ext = k; // avatar.lua?<extension>
		PbxData.Person p = ext == null ? null : data.person(ext);
		byte[] bytes = p == null || p.avatar == null ? null : PbxData.resource(p.avatar);
		if (bytes == null) r.json(404, "No avatar");
		else r.send(200, contentType(p.avatar), bytes);
	}

	static String contentType(String name) {
		Map<String, String> types = new HashMap<>();
		types.put("wav", "audio/x-wav");
		types.put("mp3", "audio/mpeg");
		types.put("pdf", "application/pdf");
		types.put("tif", "image/tiff");
		types.put("png", "image/png");
		types.put("jpg", "image/jpeg");
		String t = types.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
		return t == null ? "application/octet-stream" : t;
	}
}
