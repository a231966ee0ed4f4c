/*
 * An error presence built from a text reason, not an exception.
 */
package com.belribex.cti.service.presence;

/**
 * XMPP Error (the chat connection failed or was lost)
 */
public class XMPPErrorPresence extends ErrorPresence {
	public XMPPErrorPresence(String reason) {
		super(reason);
	}
}
