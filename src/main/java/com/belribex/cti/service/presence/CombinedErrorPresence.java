/*
 * Keeps the XMPP error it was built from and takes that error's exception as its own; toString
 * shows only the kept XMPP error.
 */
package com.belribex.cti.service.presence;

/**
 * A PBX/SIP error reported together with the last XMPP error.
 */
public class CombinedErrorPresence extends ErrorPresence {

	private XMPPErrorPresence xmppError;

	public CombinedErrorPresence(XMPPErrorPresence xmppError) {
		super(xmppError.getException());
		this.xmppError = xmppError;
	}

	@Override
	public String toString() {
		return "CombinedErrorPresence{" + "xmppError=" + xmppError + '}';
	}
}
