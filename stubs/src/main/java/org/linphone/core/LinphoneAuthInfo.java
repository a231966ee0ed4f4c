// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

/** Credentials the engine answers a digest challenge with. */
public class LinphoneAuthInfo {
	private final String username;
	private final String password;
	private final String domain;

	LinphoneAuthInfo(String username, String password, String domain) {
		this.username = username;
		this.password = password;
		this.domain = domain;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}
}
