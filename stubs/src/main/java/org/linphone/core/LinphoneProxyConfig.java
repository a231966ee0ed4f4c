// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

import java.util.ArrayDeque;

/**
 * A SIP account: identity, registrar (its ";transport=" parameter gives the transport), route and
 * registration expiry. Its registration state changes in LinphoneCore.iterate().
 */
public class LinphoneProxyConfig {
	final LinphoneAddress identity;
	private final LinphoneAddress proxy;
	private final String route;
	private boolean register;
	private int expires = 3600;
	LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
	final ArrayDeque<LinphoneCoreImpl.Step<LinphoneCore.RegistrationState>> pending = new ArrayDeque<LinphoneCoreImpl.Step<LinphoneCore.RegistrationState>>();

	LinphoneProxyConfig(LinphoneAddress identity, LinphoneAddress proxy, String route, boolean register) {
		this.identity = identity;
		this.proxy = proxy;
		this.route = route;
		this.register = register;
	}

	public String getIdentity() {
		return identity.asString();
	}

	public String getProxy() {
		return proxy.asStringUriOnly();
	}

	public String getRoute() {
		return route;
	}

	public String getDomain() {
		return identity.getDomain();
	}

	public LinphoneAddress.TransportType getTransport() {
		return proxy.getTransport();
	}

	public void enableRegister(boolean enable) {
		register = enable;
	}

	public boolean registerEnabled() {
		return register;
	}

	public void setExpires(int seconds) {
		expires = seconds;
	}

	public int getExpires() {
		return expires;
	}

	public LinphoneCore.RegistrationState getState() {
		return state;
	}
}
