/*
 * An error presence that only wraps the failing exception, passing it to ErrorPresence.
 */
package com.belribex.cti.service.presence;

/**
 * Authentication Error (the PBX login failed or was cancelled)
 */
public class AuthenticationErrorPresence extends ErrorPresence {
	public AuthenticationErrorPresence(Exception exception) {
		super(exception);
	}
}
