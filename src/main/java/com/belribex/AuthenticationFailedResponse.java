/*
 * Stands in for user details when a login fails, so callers test the type and read the exception.
 */
package com.belribex;

/**
 * Login result that carries the exception which made the login fail instead of user details.
 */
public class AuthenticationFailedResponse extends UserDetails {
	private Exception exception;

	public AuthenticationFailedResponse(Exception exception) {
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}
}
