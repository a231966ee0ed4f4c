// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

public class PresenceNote {
	private final String content;

	PresenceNote(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
