// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

import java.util.Map;
import java.util.TreeMap;

/** Media settings of one side of a call, with the custom SIP headers it carried. */
public class LinphoneCallParams {
	private boolean videoEnabled;
	private LinphoneCore.MediaDirection videoDirection = LinphoneCore.MediaDirection.SendRecv;
	private boolean lowBandwidth;
	private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	PayloadType usedAudioCodec;

	LinphoneCallParams(boolean video) {
		videoEnabled = video;
	}

	LinphoneCallParams copy() {
		LinphoneCallParams p = new LinphoneCallParams(videoEnabled);
		p.videoDirection = videoDirection;
		p.lowBandwidth = lowBandwidth;
		p.headers.putAll(headers);
		p.usedAudioCodec = usedAudioCodec;
		return p;
	}

	public boolean getVideoEnabled() {
		return videoEnabled;
	}

	public void setVideoEnabled(boolean enabled) {
		videoEnabled = enabled;
	}

	public LinphoneCore.MediaDirection getVideoDirection() {
		return videoDirection;
	}

	public void setVideoDirection(LinphoneCore.MediaDirection direction) {
		videoDirection = direction;
	}

	public void enableLowBandwidth(boolean enable) {
		lowBandwidth = enable;
	}

	public boolean isLowBandwidthEnabled() {
		return lowBandwidth;
	}

	/** Header names match case-insensitively, as in SIP. */
	public void addCustomHeader(String name, String value) {
		headers.put(name, value);
	}

	public String getCustomHeader(String name) {
		return headers.get(name);
	}

	public PayloadType getUsedAudioCodec() {
		return usedAudioCodec;
	}
}
