// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

/** Presence document of a friend; it holds one note, whatever the language asked for. */
public class PresenceModel {
	private final PresenceNote note;

	PresenceModel(PresenceNote note) {
		this.note = note;
	}

	public PresenceNote getNote(String lang) {
		return note;
	}
}
