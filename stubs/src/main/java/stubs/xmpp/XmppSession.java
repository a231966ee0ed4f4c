// Stands in for the PBX's XMPP server: one client connection (stream, SASL PLAIN, bind, session, stream management).
package stubs.xmpp;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

final class XmppSession implements Runnable {
	static final String CLIENT = "jabber:client";
	private static final String STREAMS = "http://etherx.jabber.org/streams";
	private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
	private static final String SM = "urn:xmpp:sm:3";

	private final XmppServer server;
	private final Socket socket;
	private Writer out;
	private boolean smEnabled;
	private long handled;

	/** Localpart after SASL; full JID after bind. */
	String user;
	String jid;
	/** True after the initial available presence; lastPresence is what the contacts last got. */
	boolean available;
	XmlElement lastPresence;
	boolean rosterRequested;

	XmppSession(XmppServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			// The stream root never closes while the client is there, so the reader is pulled one
			// event at a time; a restarted stream is a nested <stream:stream>.
			XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(socket.getInputStream(), "UTF-8");
			int depth = 0;
			int streamDepth = -1;
			while (r.hasNext()) {
				int ev = r.next();
				if (ev == XMLStreamConstants.START_ELEMENT) {
					depth++;
					if ("stream".equals(r.getLocalName()) && STREAMS.equals(r.getNamespaceURI())) {
						streamDepth = depth;
						openStream();
					} else if (depth == streamDepth + 1) {
						XmlElement e = XmlElement.read(r);
						depth--;
						handle(e);
					}
				} else if (ev == XMLStreamConstants.END_ELEMENT && depth-- == streamDepth) {
					send("</stream:stream>");
					break;
				}
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			close();
			server.gone(this);
		}
	}

	synchronized void send(String xml) {
		try {
			out.write(xml);
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	void send(XmlElement stanza) {
		send(stanza.toXml(CLIENT));
	}

	/** The reader then ends and tells the server. */
	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	String bare() {
		return user + "@" + server.domain;
	}

	private void openStream() {
		send("<?xml version='1.0'?><stream:stream xmlns='" + CLIENT + "' xmlns:stream='" + STREAMS + "' id='"
				+ UUID.randomUUID() + "' from='" + server.domain + "' version='1.0' xml:lang='en'><stream:features>"
				+ (user == null
						? "<mechanisms xmlns='" + SASL + "'><mechanism>PLAIN</mechanism></mechanisms>"
						: "<bind xmlns='" + BIND + "'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/><sm xmlns='" + SM + "'/>")
				+ "</stream:features>");
	}

	private void handle(XmlElement e) {
		if (user == null) {
			if (e.name.equals("auth") && SASL.equals(e.ns)) {
				auth(e);
			}
		} else if (SM.equals(e.ns)) {
			if (e.name.equals("enable")) {
				smEnabled = true;
				handled = 0;
				send("<enabled xmlns='" + SM + "'/>");
			} else if (e.name.equals("r")) {
				send("<a xmlns='" + SM + "' h='" + handled + "'/>");
			}
		} else if (CLIENT.equals(e.ns)) {
			if (smEnabled) {
				handled++;
			}
			XmlElement bind = e.child("bind", BIND);
			if (jid == null) {
				if (e.name.equals("iq") && bind != null) {
					bind(e, bind);
				}
			} else {
				server.stanza(this, e);
			}
		}
	}

	/** SASL PLAIN: [authzid] NUL authcid NUL password, authcid "ext" or "ext@domain". */
	private void auth(XmlElement e) {
		String[] parts = new String[0];
		if ("PLAIN".equals(e.attr("mechanism"))) {
			parts = new String(Base64.getDecoder().decode(e.text().trim()), StandardCharsets.UTF_8).split("\0", -1);
		}
		// The authzid in parts[0] is ignored and any value is accepted, while RFC 4616 has the
		// server fail when a given authzid is not allowed for the authcid.
		if (parts.length == 3) {
			String name = parts[1];
			int at = name.indexOf('@');
			if (at < 0 || name.substring(at + 1).equals(server.domain)) {
				name = at < 0 ? name : name.substring(0, at);
				String password = server.dir.password(name);
				if (password != null && password.equals(parts[2])) {
					user = name;
					send("<success xmlns='" + SASL + "'/>");
					return;
				}
			}
		}
		send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
	}

	private void bind(XmlElement iq, XmlElement bind) {
		String resource = bind.childText("resource", BIND);
		if (resource == null || resource.isEmpty()) {
			resource = UUID.randomUUID().toString().substring(0, 8);
		}
		jid = bare() + "/" + resource;
		server.bound(this);
		XmlElement result = new XmlElement("iq", CLIENT).attr("type", "result").attr("id", iq.attr("id"));
		result.el("bind", BIND).el("jid", null).add(jid);
		send(result);
	}
}
