/*
 * Error presence that keeps the show, status, location and until of a known presence, alongside
 * the error it wraps, and shares that error's exception.
 */
package com.belribex.cti.service.presence;

public class PartialPresence extends ErrorPresence {
	
	private ErrorPresence error;

	public PartialPresence(Presence presence, ErrorPresence error) {
		super(error.getException());
		setShow(presence.getShow());
		setStatus(presence.getStatus());
		setLocation(presence.getLocation());
		setUntil(presence.getUntil());
		this.error = error;
	}	
	
	public ErrorPresence getError() {
		return error;
	}

	@Override
	public String toString() {
		return "PartialPresence{" + "error=" + error + '}';
	}
}
