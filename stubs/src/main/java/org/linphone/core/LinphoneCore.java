// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

/**
 * The SIP engine, made by LinphoneCoreFactory.createLinphoneCore. Its events reach the
 * LinphoneCoreListener from iterate(), which the owner calls on a timer.
 */
public interface LinphoneCore {
	enum MediaDirection {
		Invalid, Inactive, SendOnly, RecvOnly, SendRecv
	}

	enum RegistrationState {
		RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
	}

	/** Runs the queued events and dispatches them to the listener. */
	void iterate();
	void destroy();

	/** Registers the account (RegistrationProgress, then RegistrationOk); the first one becomes the default. */
	void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException;
	void setDefaultProxyConfig(LinphoneProxyConfig cfg);
	LinphoneProxyConfig getDefaultProxyConfig();
	LinphoneProxyConfig[] getProxyConfigList();
	/** Unregisters (RegistrationCleared) and forgets every account. */
	void clearProxyConfigs();
	void refreshRegisters();
	void addAuthInfo(LinphoneAuthInfo info);
	LinphoneAuthInfo[] getAuthInfosList();
	void clearAuthInfos();
	/** A number, user@host or SIP URI as an address; a bare number takes the default account's domain (null without one). */
	LinphoneAddress interpretUrl(String url);

	LinphoneCall invite(String destination) throws LinphoneCoreException;
	LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException;
	void acceptCall(LinphoneCall call) throws LinphoneCoreException;
	void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException;
	void terminateCall(LinphoneCall call);
	void terminateAllCalls();
	void pauseCall(LinphoneCall call);
	void pauseAllCalls();
	void resumeCall(LinphoneCall call);
	/** Re-offers the call with these params (CallUpdating, StreamsRunning); -1 if the call is not running. */
	int updateCall(LinphoneCall call, LinphoneCallParams params);
	/** Answers the remote's update; only while the call is in CallUpdatedByRemote. */
	void acceptCallUpdate(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException;
	/** Called from the CallUpdatedByRemote callback to answer later; else the update is accepted as is. */
	void deferCallUpdate(LinphoneCall call) throws LinphoneCoreException;
	/** Blind transfer: the call ends (CallEnd, CallReleased) once the remote has been referred. */
	void transferCall(LinphoneCall call, String referTo);
	/** Attended transfer: both calls end. */
	void transferCallToAnother(LinphoneCall call, LinphoneCall dest);
	LinphoneCallParams createCallParams(LinphoneCall call);
	/** Calls in creation order, newest last; a call leaves at CallEnd or Error. */
	LinphoneCall[] getCalls();
	int getCallsNb();
	/** The call with local media, or null (ringing or paused calls only, or in the conference). */
	LinphoneCall getCurrentCall();
	boolean isIncall();

	void addAllToConference();
	void enterConference();
	void leaveConference();
	void removeFromConference(LinphoneCall call);
	void terminateConference();
	boolean isInConference();
	/** Members plus the local party when it is in; 0 without members. */
	int getConferenceSize();

	void muteMic(boolean muted);
	boolean isMicMuted();
	void enableSpeaker(boolean on);
	boolean isSpeakerEnabled();
	void sendDtmf(char digit);
	void playDtmf(char digit, int duration);
	void stopDtmf();
	/** Video capture and display on or off (off until enabled). */
	void enableVideo(boolean capture, boolean display);
	boolean isVideoEnabled();
	/** The camera used for video: an index of AndroidCameraConfiguration.retrieveCameras(). */
	void setVideoDevice(int id);
	int getVideoDevice();
	void enableEchoCancellation(boolean enable);
	boolean isEchoCancellationEnabled();
	void enableEchoLimiter(boolean enable);
	void setAudioJittcomp(int ms);
	/** DSCP marks of SIP signalling and of audio RTP (0: none). */
	void setSipDscp(int dscp);
	int getSipDscp();
	void setAudioDscp(int dscp);
	int getAudioDscp();
	void setMicrophoneGain(float gain);
	void setUserAgent(String name, String version);

	/** Puts enabled codecs first, and wideband ones first among them when wideband is on. */
	void sortAudioCodecs();
	/** Enables or disables the wideband codecs, then sorts. */
	void setWideband(boolean wideband);
	boolean isWideband();

	/** Newest first. */
	LinphoneCallLog[] getCallLogs();
	void clearCallLogs();

	void addFriend(LinphoneFriend lf);
	void removeFriend(LinphoneFriend lf);

	/** Whether audio arrives on the stream (its multicast group is paged). */
	boolean audioStreamIsReceiving(long stream);
	/** Multicast paging stream; returns its handle. */
	long createAudioStream(int localPort, int remotePort, String ip);
	void audioStreamStartBroadcastListen(long stream, boolean muted);
	void audioStreamStop(long stream);
}
