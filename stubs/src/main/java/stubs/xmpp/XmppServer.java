// Stands in for the PBX's XMPP server: direct TLS on 127.0.0.1, roster, presence, own-presence IQ,
// message routing with an offline store, and an archive answering MAM (urn:xmpp:mam:1).
package stubs.xmpp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.xmpp.UserDirectory.RosterItem;

/**
 * The certificate comes from the stand-ins' keystore, the one the client trusts (password
 * "changeit").
 */
public final class XmppServer {
	private static final String CLIENT = XmppSession.CLIENT;
	private static final String ROSTER = "jabber:iq:roster";
	private static final String OWN_PRESENCE = "urn:belribex:presence";
	private static final String MAM = "urn:xmpp:mam:1";
	private static final String RSM = "http://jabber.org/protocol/rsm";
	private static final String DELAY = "urn:xmpp:delay";
	private static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";
	private static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
	private static final String[] FEATURES = { DISCO_INFO, DISCO_ITEMS, "urn:xmpp:ping", MAM, "urn:xmpp:chat-markers:0", OWN_PRESENCE };
	/** A bodiless message is kept for an offline user only when it carries one of these. */
	private static final String[] STORED = { "urn:xmpp:receipts", "urn:xmpp:chat-markers:0", "urn:belribex:history" };

	final String domain;
	final UserDirectory dir;
	private final ServerSocket listener;
	private final List<ServerSocket> others = new ArrayList<>();
	private SSLContext tls;
	private final List<XmppSession> sessions = new ArrayList<>();
	private final Map<String, List<RosterItem>> rosters = new HashMap<>();
	/** user -> <query xmlns="urn:belribex:presence"> as last set */
	private final Map<String, XmlElement> states = new HashMap<>();
	private final Map<String, List<XmlElement>> offline = new HashMap<>();
	private final List<Archived> archive = new ArrayList<>();
	private long serial;
	private volatile boolean down;

	private static final class Archived {
		String id;
		long millis;
		String from;
		String to;
		XmlElement message;
	}

	private XmppServer(ServerSocket listener, String domain, UserDirectory dir) {
		this.listener = listener;
		this.domain = domain;
		this.dir = dir;
	}

	public static XmppServer start(int port, String domain, UserDirectory dir) throws IOException, GeneralSecurityException {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = XmppServer.class.getResourceAsStream("/stubs/stub-keystore.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		ServerSocket socket = tls.getServerSocketFactory().createServerSocket();
		socket.setReuseAddress(true); // the last test's connections may still linger on the fixed port
		socket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		XmppServer server = new XmppServer(socket, domain, dir);
		server.tls = tls;
		server.accept(server.listener);
		return server;
	}

	/** Serves the same users on one more port, as a PBX serves its other ports. */
	public void listen(int port) throws IOException {
		ServerSocket more = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		synchronized (this) {
			others.add(more);
		}
		accept(more);
	}

	private void accept(ServerSocket socket) {
		Thread t = new Thread(() -> accept0(socket), "xmpp-stand-in");
		t.setDaemon(true);
		t.start();
	}

	private void accept0(ServerSocket listener) {
		try {
			while (true) {
				Socket socket = listener.accept();
				if (down) {
					socket.close();
					continue;
				}
				XmppSession session = new XmppSession(this, socket);
				synchronized (this) {
					sessions.add(session);
				}
				Thread t = new Thread(session, "xmpp-stand-in-session");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// stopped
		}
	}

	/** While down, the server drops every client and refuses new ones, as when the network is gone. */
	public void setDown(boolean down) {
		this.down = down;
		if (down) {
			List<XmppSession> open;
			synchronized (this) {
				open = new ArrayList<>(sessions);
			}
			for (XmppSession s : open) {
				s.close();
			}
		}
	}

	public void stop() {
		List<ServerSocket> all = new ArrayList<>(others);
		all.add(listener);
		for (ServerSocket l : all) {
			try {
				l.close();
			} catch (IOException e) {
				// already closed
			}
		}
		List<XmppSession> open;
		synchronized (this) {
			open = new ArrayList<>(sessions);
		}
		for (XmppSession s : open) {
			s.close();
		}
	}

	/** Drops the user's connections as a failing network would (for tests). */
	public void drop(String user) {
		List<XmppSession> open;
		synchronized (this) {
			open = new ArrayList<>(sessions);
		}
		for (XmppSession s : open) {
			if (user.equals(s.user)) {
				s.close();
			}
		}
	}

	/** Re-reads the user's roster from the directory and pushes what changed to the user. */
	public synchronized void rosterChanged(String user) {
		List<RosterItem> old = roster(user);
		List<RosterItem> now = dir.roster(user);
		rosters.put(user, now);
		List<XmlElement> pushes = new ArrayList<>();
		List<String> added = new ArrayList<>();
		for (RosterItem i : now) {
			RosterItem o = find(old, i.user);
			if (o == null) {
				added.add(i.user);
			}
			if (o == null || !Objects.equals(o.name, i.name) || !Objects.equals(o.group, i.group)) {
				pushes.add(item(i, "both"));
			}
		}
		for (RosterItem o : old) {
			if (find(now, o.user) == null) {
				pushes.add(item(o, "remove"));
			}
		}
		for (XmppSession s : sessions) {
			if (!user.equals(s.user) || s.jid == null) {
				continue;
			}
			if (s.rosterRequested) {
				for (XmlElement item : pushes) {
					XmlElement push = new XmlElement("iq", CLIENT).attr("type", "set").attr("id", "push-" + (++serial)).attr("to", s.jid);
					push.el("query", ROSTER).add(item.copy());
					s.send(push);
				}
			}
			if (s.available) {
				for (XmppSession c : sessions) {
					if (c.lastPresence != null && added.contains(c.user)) {
						s.send(c.lastPresence);
					}
				}
			}
		}
	}

	synchronized void bound(XmppSession s) {
		// the same full JID again (a reconnect) replaces the old connection
		for (XmppSession old : new ArrayList<>(sessions)) {
			if (old != s && s.jid.equals(old.jid)) {
				gone(old);
				old.close();
			}
		}
		rosters.put(s.user, dir.roster(s.user));
	}

	synchronized void gone(XmppSession s) {
		if (sessions.remove(s) && s.available) {
			s.available = false;
			s.lastPresence = null;
			broadcast(s, new XmlElement("presence", CLIENT).attr("type", "unavailable"));
		}
	}

	synchronized void stanza(XmppSession s, XmlElement e) {
		if (e.name.equals("presence")) {
			presence(s, e);
		} else if (e.name.equals("message")) {
			message(s, e);
		} else if (e.name.equals("iq")) {
			iq(s, e);
		}
	}

	private void presence(XmppSession s, XmlElement p) {
		String type = p.attr("type");
		p.attr("from", s.jid);
		// A presence with a to attribute, subscribe and unsubscribe included, is only forwarded to
		// that user's sessions and never changes a roster or subscription. RFC 6121 servers, by
		// contrast, keep subscription state from these stanzas.
		if (p.attr("to") != null) {
			for (XmppSession t : targets(p.attr("to"))) {
				t.send(p);
			}
			return;
		}
		if (type != null && !type.equals("unavailable")) {
			return;
		}
		boolean first = type == null && !s.available;
		if (type == null) {
			withState(p, states.get(s.user), false);
		}
		s.lastPresence = type == null ? p : null;
		s.available = type == null;
		broadcast(s, p);
		if (first) {
			for (XmppSession c : sessions) {
				if (c != s && c.lastPresence != null && isContact(s.user, c.user)) {
					s.send(c.lastPresence);
				}
			}
			List<XmlElement> stored = offline.remove(s.user);
			if (stored != null) {
				for (XmlElement m : stored) {
					s.send(m);
				}
			}
		}
	}

	/** Sends the presence from this session to every available session whose roster holds its user. */
	private void broadcast(XmppSession from, XmlElement presence) {
		presence.attr("from", from.jid);
		for (XmppSession s : sessions) {
			if (s != from && s.available && isContact(s.user, from.user)) {
				s.send(presence);
			}
		}
	}

	/** Puts show, status and extra of the stored state into the presence (all three when replace, else the missing ones). */
	private static void withState(XmlElement p, XmlElement state, boolean replace) {
		if (replace) {
			p.children.removeIf(c -> c instanceof XmlElement && (((XmlElement) c).name.equals("show") || ((XmlElement) c).name.equals("status") || ((XmlElement) c).name.equals("extra")));
		}
		if (state == null) {
			return;
		}
		for (String name : new String[] { "show", "status" }) {
			String text = state.childText(name, null);
			if (text != null && p.child(name, CLIENT) == null) {
				p.el(name, CLIENT).add(text);
			}
		}
		XmlElement extra = state.child("extra", OWN_PRESENCE);
		if (extra != null && p.child("extra", OWN_PRESENCE) == null) {
			p.add(extra.copy());
		}
	}

	private void message(XmppSession s, XmlElement m) {
		String to = m.attr("to");
		String type = m.attr("type");
		m.attr("from", s.jid);
		String user = userOf(to);
		if (user == null || dir.password(user) == null) {
			if (!"error".equals(type)) {
				s.send(error(m, "service-unavailable"));
			}
			return;
		}
		boolean body = m.child("body", CLIENT) != null;
		if (body && !"error".equals(type)) {
			Archived a = new Archived();
			a.millis = System.currentTimeMillis();
			a.id = a.millis + "-" + (++serial);
			a.from = s.bare();
			a.to = user + "@" + domain;
			a.message = m.copy();
			archive.add(a);
		}
		List<XmppSession> targets = targets(to);
		for (XmppSession t : targets) {
			t.send(m);
		}
		if (targets.isEmpty() && !"error".equals(type)) {
			boolean keep = body;
			for (String ns : STORED) {
				keep |= m.child(null, ns) != null;
			}
			if (keep) {
				XmlElement stored = m.copy();
				stored.el("delay", DELAY).attr("from", domain).attr("stamp", Instant.now().toString());
				offline.computeIfAbsent(user, k -> new ArrayList<>()).add(stored);
			}
		}
	}

	private void iq(XmppSession s, XmlElement iq) {
		String to = iq.attr("to");
		String type = iq.attr("type");
		iq.attr("from", s.jid);
		if (to != null && !to.equals(domain) && !to.equals(s.bare())) {
			for (XmppSession t : sessions) {
				if (to.equals(t.jid)) {
					t.send(iq);
					return;
				}
			}
			if ("get".equals(type) || "set".equals(type)) {
				s.send(error(iq, "service-unavailable"));
			}
			return;
		}
		if (!"get".equals(type) && !"set".equals(type)) {
			return;
		}
		XmlElement q = iq.child(null, null);
		XmlElement result = new XmlElement("iq", CLIENT).attr("type", "result").attr("id", iq.attr("id")).attr("from", to).attr("to", s.jid);
		switch (q == null ? "" : q.ns + " " + type) {
		// Every item goes out with subscription both, and the request's ver attribute is ignored.
		// A roster set reaches the default branch and gets service-unavailable, whereas RFC 6121
		// lets a client add, change and remove roster items with it.
		case ROSTER + " get":
			XmlElement query = result.el("query", ROSTER);
			for (RosterItem i : roster(s.user)) {
				query.add(item(i, "both"));
			}
			s.rosterRequested = true;
			break;
		case "urn:xmpp:ping get":
		case "urn:ietf:params:xml:ns:xmpp-session set":
			break;
		case DISCO_INFO + " get":
			XmlElement info = result.el("query", DISCO_INFO);
			info.el("identity", null).attr("category", "server").attr("type", "im");
			for (String f : FEATURES) {
				info.el("feature", null).attr("var", f);
			}
			break;
		case DISCO_ITEMS + " get":
			result.el("query", DISCO_ITEMS);
			break;
		case OWN_PRESENCE + " get":
			XmlElement state = states.get(s.user);
			result.add(state == null ? new XmlElement("query", OWN_PRESENCE) : state.copy());
			break;
		case OWN_PRESENCE + " set":
			result.add(setState(s.user, q).copy());
			break;
		case MAM + " set":
			mam(s, iq, q, result);
			return;
		default:
			s.send(error(iq, "service-unavailable"));
			return;
		}
		s.send(result);
	}

	/** Stores show, status, location and until as sent (device-show stays the PBX's) and tells the contacts. */
	private XmlElement setState(String user, XmlElement q) {
		XmlElement old = states.get(user);
		XmlElement state = new XmlElement("query", OWN_PRESENCE);
		for (String name : new String[] { "show", "status" }) {
			String text = q.childText(name, OWN_PRESENCE);
			if (text != null && !text.isEmpty()) {
				state.el(name, null).add(text);
			}
		}
		XmlElement sent = q.child("extra", OWN_PRESENCE);
		XmlElement before = old == null ? null : old.child("extra", OWN_PRESENCE);
		XmlElement extra = new XmlElement("extra", OWN_PRESENCE);
		for (String name : new String[] { "device-show", "location", "until" }) {
			XmlElement c = sent == null ? null : sent.child(name, null);
			if (c == null && name.equals("device-show") && before != null) {
				c = before.child(name, null);
			}
			extra.add(c == null ? null : c.copy());
		}
		if (!extra.children.isEmpty()) {
			state.add(extra);
		}
		states.put(user, state);
		for (XmppSession s : sessions) {
			if (s.available && user.equals(s.user)) {
				XmlElement p = s.lastPresence.copy();
				withState(p, state, true);
				s.lastPresence = p;
				broadcast(s, p);
			}
		}
		return state;
	}

	/** Form fields with and start, RSM after and max; one result message per item, then the fin. */
	private void mam(XmppSession s, XmlElement iq, XmlElement q, XmlElement result) {
		String with = null;
		String start = null;
		XmlElement form = q.child("x", "jabber:x:data");
		// Only the with and start form fields are read. The end field and any other filter are
		// ignored, unlike XEP-0313, which defines end as an upper time bound.
		for (XmlElement f : form == null ? new ArrayList<XmlElement>() : form.elements()) {
			if ("with".equals(f.attr("var"))) {
				with = f.childText("value", null);
			} else if ("start".equals(f.attr("var"))) {
				start = f.childText("value", null);
			}
		}
		XmlElement set = q.child("set", RSM);
		String after = set == null ? null : set.childText("after", RSM);
		String max = set == null ? null : set.childText("max", RSM);
		long since = start == null ? 0 : Instant.parse(start).toEpochMilli();
		String me = s.bare();
		String peer = with == null ? null : userOf(with) + "@" + domain;
		List<Archived> found = new ArrayList<>();
		for (Archived a : archive) {
			boolean mine = a.from.equals(me) || a.to.equals(me);
			if (mine && a.millis >= since && (peer == null || (a.from.equals(me) ? a.to : a.from).equals(peer))) {
				found.add(a);
			}
		}
		int first = 0;
		// Paging goes forward only, through after. An RSM before element, which XEP-0059 uses for
		// paging backwards, is ignored.
		if (after != null) {
			first = -1;
			for (int i = 0; i < found.size(); i++) {
				if (found.get(i).id.equals(after)) {
					first = i + 1;
				}
			}
			if (first < 0) {
				s.send(error(iq, "item-not-found"));
				return;
			}
		}
		int end = Math.min(found.size(), first + (max == null ? 100 : Integer.parseInt(max)));
		for (Archived a : found.subList(first, end)) {
			XmlElement m = new XmlElement("message", CLIENT).attr("to", s.jid);
			XmlElement forwarded = m.el("result", MAM).attr("queryid", q.attr("queryid")).attr("id", a.id).el("forwarded", "urn:xmpp:forward:0");
			forwarded.el("delay", DELAY).attr("stamp", Instant.ofEpochMilli(a.millis).toString());
			forwarded.add(a.message.copy());
			s.send(m);
		}
		// no whitespace between the RSM children: the client reads the text right after <last> and <count>
		XmlElement rsm = result.el("fin", MAM).attr("complete", String.valueOf(end == found.size())).el("set", RSM);
		if (end > first) {
			rsm.el("first", null).attr("index", String.valueOf(first)).add(found.get(first).id);
			rsm.el("last", null).add(found.get(end - 1).id);
		}
		rsm.el("count", null).add(String.valueOf(found.size()));
		s.send(result);
	}

	private XmlElement error(XmlElement stanza, String condition) {
		XmlElement e = new XmlElement(stanza.name, CLIENT).attr("type", "error").attr("id", stanza.attr("id"))
				.attr("from", stanza.attr("to")).attr("to", stanza.attr("from"));
		e.el("error", null).attr("type", "cancel").el(condition, "urn:ietf:params:xml:ns:xmpp-stanzas");
		return e;
	}

	/** The sessions of the full JID, else all of the user's. */
	private List<XmppSession> targets(String to) {
		String user = userOf(to);
		List<XmppSession> all = new ArrayList<>();
		for (XmppSession t : sessions) {
			if (t.jid != null && t.user.equals(user)) {
				if (t.jid.equals(to)) {
					return List.of(t);
				}
				all.add(t);
			}
		}
		return all;
	}

	/** The localpart of a JID of this domain, else null. */
	private String userOf(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		String bare = slash < 0 ? jid : jid.substring(0, slash);
		int at = bare.indexOf('@');
		return at > 0 && bare.substring(at + 1).equals(domain) ? bare.substring(0, at) : null;
	}

	private List<RosterItem> roster(String user) {
		return rosters.computeIfAbsent(user, dir::roster);
	}

	private boolean isContact(String owner, String user) {
		return owner != null && find(roster(owner), user) != null;
	}

	private static RosterItem find(List<RosterItem> items, String user) {
		for (RosterItem i : items) {
			if (i.user.equals(user)) {
				return i;
			}
		}
		return null;
	}

	private XmlElement item(RosterItem i, String subscription) {
		XmlElement item = new XmlElement("item", ROSTER).attr("jid", i.user + "@" + domain).attr("name", i.name == null || i.name.isEmpty() ? null : i.name).attr("subscription", subscription);
		if (i.group != null && !i.group.isEmpty()) {
			item.el("group", null).add(i.group);
		}
		return item;
	}
}
