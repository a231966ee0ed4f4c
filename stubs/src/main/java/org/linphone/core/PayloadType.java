// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

/** An audio codec of the engine; its enabled flag and order live in the core. */
public class PayloadType {
	private final String mime;
	private final int rate;
	final boolean wideband;
	boolean enabled;

	PayloadType(String mime, int rate, boolean wideband, boolean enabled) {
		this.mime = mime;
		this.rate = rate;
		this.wideband = wideband;
		this.enabled = enabled;
	}

	public String getMime() {
		return mime;
	}

	@Override
	public String toString() {
		return mime + "/" + rate;
	}
}
