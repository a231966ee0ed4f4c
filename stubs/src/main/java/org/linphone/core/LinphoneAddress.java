// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

/** A SIP address: ["Display Name"] <sip:user@host[:port][;params]>. */
public class LinphoneAddress {
	public enum TransportType {
		LinphoneTransportUdp, LinphoneTransportTcp, LinphoneTransportTls
	}

	private String displayName;
	private String scheme;
	private String userName;
	private String domain;
	private int port;
	private TransportType transport;
	private String params = "";

	private LinphoneAddress() {
	}

	/** Parses a SIP address, or returns null when it is not one. */
	static LinphoneAddress parse(String s) {
		if (s == null) return null;
		s = s.trim();
		LinphoneAddress a = new LinphoneAddress();
		String uri = s;
		int lt = s.indexOf('<');
		if (lt >= 0) {
			int gt = s.indexOf('>', lt);
			if (gt < 0) return null;
			String name = s.substring(0, lt).trim();
			if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
				name = name.substring(1, name.length() - 1);
			a.displayName = name.isEmpty() ? null : name;
			uri = s.substring(lt + 1, gt).trim();
		}
		int colon = uri.indexOf(':');
		if (colon < 0) return null;
		a.scheme = uri.substring(0, colon).toLowerCase();
		if (!a.scheme.equals("sip") && !a.scheme.equals("sips")) return null;
		String rest = uri.substring(colon + 1);
		int semi = rest.indexOf(';');
		if (semi >= 0) {
			for (String p : rest.substring(semi + 1).split(";")) {
				if (p.toLowerCase().startsWith("transport=")) {
					String t = p.substring(10).toLowerCase();
					a.transport = t.equals("tcp") ? TransportType.LinphoneTransportTcp
							: t.equals("tls") ? TransportType.LinphoneTransportTls : TransportType.LinphoneTransportUdp;
				} else if (!p.isEmpty()) {
					a.params += ";" + p;
				}
			}
			rest = rest.substring(0, semi);
		}
		int at = rest.lastIndexOf('@');
		if (at >= 0) {
			a.userName = rest.substring(0, at);
			rest = rest.substring(at + 1);
		}
		int pc = rest.indexOf(':');
		if (pc >= 0) {
			try {
				a.port = Integer.parseInt(rest.substring(pc + 1));
			} catch (NumberFormatException e) {
				return null;
			}
			rest = rest.substring(0, pc);
		}
		if (rest.isEmpty() || (a.userName != null && a.userName.isEmpty())) return null;
		a.domain = rest;
		return a;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public String getUserName() {
		return userName;
	}

	public String getDomain() {
		return domain;
	}

	public void setTransport(TransportType transport) {
		this.transport = transport;
	}

	/** sip:user@host[:port][;transport=..] without the display name. */
	public String asStringUriOnly() {
		String t = "";
		if (transport == TransportType.LinphoneTransportTcp) t = ";transport=tcp";
		else if (transport == TransportType.LinphoneTransportTls) t = ";transport=tls";
		return scheme + ":" + (userName != null ? userName + "@" : "") + domain + (port > 0 ? ":" + port : "") + t + params;
	}

	public String asString() {
		return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
	}

	@Override
	public String toString() {
		return asString();
	}
}
