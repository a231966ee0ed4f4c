/*
 * Error presence built from a reason string that becomes the wrapped exception's message.
 */
package com.belribex.cti.service.presence;

/**
 * SIP Error
 */
public class SIPErrorPresence extends ErrorPresence {
	public SIPErrorPresence(String reason) {
		super(reason);
	}
}
