// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

class LinphoneCallLogImpl implements LinphoneCallLog {
	private final LinphoneAddress from;
	private final LinphoneAddress to;
	private final CallDirection direction;
	private final long timestamp = System.currentTimeMillis();
	/**
	 * A random UUID here, whereas the real log carries the SIP Call-ID of the call.
	 */
	private final String callId = UUID.randomUUID().toString();
	CallStatus status;
	int duration;
	boolean conference;

	LinphoneCallLogImpl(CallDirection direction, LinphoneAddress local, LinphoneAddress remote) {
		this.direction = direction;
		from = direction == CallDirection.Incoming ? remote : local;
		to = direction == CallDirection.Incoming ? local : remote;
		status = direction == CallDirection.Incoming ? CallStatus.Missed : CallStatus.Aborted;
	}

	public LinphoneAddress getFrom() {
		return from;
	}

	public LinphoneAddress getTo() {
		return to;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public CallStatus getStatus() {
		return status;
	}

	public String getStartDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestamp));
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getCallDuration() {
		return duration;
	}

	public String getCallId() {
		return callId;
	}

	public boolean wasConference() {
		return conference;
	}
}
