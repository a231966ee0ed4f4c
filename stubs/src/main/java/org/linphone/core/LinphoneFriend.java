// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

/** A watched address (a BLF key); its presence arrives through notifyPresenceReceived. */
public class LinphoneFriend {
	private final LinphoneAddress address;
	PresenceModel presence;

	LinphoneFriend(LinphoneAddress address) {
		this.address = address;
	}

	public LinphoneAddress getAddress() {
		return address;
	}

	public PresenceModel getPresenceModel() {
		return presence;
	}
}
