// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

/** A record of an ended call. */
public interface LinphoneCallLog {
	enum CallStatus {
		Success, Aborted, Missed, Declined
	}

	LinphoneAddress getFrom();
	LinphoneAddress getTo();
	CallDirection getDirection();
	CallStatus getStatus();
	/** "yyyy-MM-dd HH:mm:ss", local time. */
	String getStartDate();
	/** Start time, epoch milliseconds. */
	long getTimestamp();
	/** Seconds from answer to end; 0 if never answered. */
	int getCallDuration();
	String getCallId();
	boolean wasConference();
}
