// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

/** A SIP call (also implemented by the program's paging streams). */
public interface LinphoneCall {
	enum State {
		Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
		Connected, StreamsRunning, Pausing, Paused, Resuming, PausedByRemote, CallUpdating,
		CallUpdatedByRemote, CallIncomingEarlyMedia, Error, CallEnd, CallReleased
	}

	/** Per-call media events; the stand-in has no video frames to report. */
	interface LinphoneCallListener {
	}

	State getState();
	LinphoneAddress getRemoteAddress();
	CallDirection getDirection();
	LinphoneCallLog getCallLog();
	LinphoneCallStats getAudioStats();
	LinphoneCallStats getVideoStats();
	LinphoneCallParams getRemoteParams();
	LinphoneCallParams getCurrentParamsCopy();
	void enableCamera(boolean enable);
	boolean cameraEnabled();
	void enableEchoCancellation(boolean enable);
	boolean isEchoCancellationEnabled();
	void enableEchoLimiter(boolean enable);
	boolean isEchoLimiterEnabled();
	LinphoneCall getReplacedCall();
	/** Whole seconds since the call was answered. */
	int getDuration();
	/** 0..5, or -1 when no media runs. */
	float getCurrentQuality();
	float getAverageQuality();
	String getAuthenticationToken();
	boolean isAuthenticationTokenVerified();
	void setAuthenticationTokenVerified(boolean verified);
	boolean isInConference();
	boolean mediaInProgress();
	float getPlayVolume();
	String getRemoteUserAgent();
	String getRemoteContact();
	void takeSnapshot(String path);
	void zoomVideo(float factor, float cx, float cy);
	void startRecording();
	void stopRecording();
	State getTransferState();
	void sendInfoMessage(LinphoneInfoMessage info);
	LinphoneCall getTransfererCall();
	LinphoneCall getTransferTargetCall();
	Reason getReason();
	ErrorInfo getErrorInfo();
	void setUserData(Object obj);
	Object getUserData();
	LinphonePlayer getPlayer();
	LinphoneConference getConference();
	LinphoneChatRoom getChatRoom();
	void setListener(LinphoneCallListener listener);
}
