// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

import java.util.ArrayDeque;

/** A SIP account: its identity and whether it registers. Its registration state changes in LinphoneCore.iterate(). */
public class LinphoneProxyConfig {
	final LinphoneAddress identity;
	private boolean register;
	LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
	final ArrayDeque<LinphoneCoreImpl.Step<LinphoneCore.RegistrationState>> pending = new ArrayDeque<LinphoneCoreImpl.Step<LinphoneCore.RegistrationState>>();

	LinphoneProxyConfig(LinphoneAddress identity, boolean register) {
		this.identity = identity;
		this.register = register;
	}

	public String getIdentity() {
		return identity.asString();
	}

	public String getDomain() {
		return identity.getDomain();
	}

	public void enableRegister(boolean enable) {
		register = enable;
	}

	public boolean registerEnabled() {
		return register;
	}

	/** The stand-in does not re-register, so the expiry is not kept. */
	public void setExpires(int seconds) {
	}

	public LinphoneCore.RegistrationState getState() {
		return state;
	}
}
