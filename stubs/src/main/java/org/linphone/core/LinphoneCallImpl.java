// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

import java.util.ArrayDeque;

/** A call of LinphoneCoreImpl. Its state moves one queued step per LinphoneCore.iterate(). */
public class LinphoneCallImpl implements LinphoneCall {
	private final CallDirection direction;
	private final LinphoneAddress remoteAddress;
	final LinphoneCallLogImpl log;
	final ArrayDeque<LinphoneCoreImpl.Step<State>> pending = new ArrayDeque<LinphoneCoreImpl.Step<State>>();
	State state = State.Idle;
	LinphoneCallParams params;
	LinphoneCallParams pendingParams;
	final LinphoneCallParams remoteParams;
	long connectedAt;
	boolean inConference;
	boolean ending;
	boolean updatePending;
	boolean updateDeferred;
	Reason reason = Reason.None;
	State transferState = State.Idle;
	String referTo;
	LinphoneCall transferTarget;
	private final StringBuilder dtmfs = new StringBuilder();
	private boolean camera = true;
	private boolean echoCancellation;
	private boolean echoLimiter;
	private boolean tokenVerified;
	private Object userData;
	private LinphoneCallListener listener;

	LinphoneCallImpl(CallDirection direction, LinphoneAddress local, LinphoneAddress remote, LinphoneCallParams params, LinphoneCallParams remoteParams) {
		this.direction = direction;
		remoteAddress = remote;
		this.params = params;
		this.remoteParams = remoteParams;
		log = new LinphoneCallLogImpl(direction, local, remote);
	}

	/** The state after every queued step has run. */
	State lastState() {
		return pending.isEmpty() ? state : pending.getLast().state;
	}

	void queue(State s, String message) {
		pending.add(new LinphoneCoreImpl.Step<State>(s, message));
	}

	void addDtmf(char c) {
		dtmfs.append(c);
	}

	/** Test view: the DTMF digits sent on this call, in order. */
	public String getSentDtmfs() {
		return dtmfs.toString();
	}

	/** Test view: where transferCall sent this call, or null. */
	public String getReferTo() {
		return referTo;
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	@Override
	public CallDirection getDirection() {
		return direction;
	}

	@Override
	public LinphoneCallLog getCallLog() {
		return log;
	}

	@Override
	public LinphoneCallStats getAudioStats() {
		// Always null here, whereas the real call returns its live RTP statistics.
		return null;
	}

	@Override
	public LinphoneCallStats getVideoStats() {
		// Always null here, whereas the real call returns its live RTP statistics.
		return null;
	}

	@Override
	public LinphoneCallParams getRemoteParams() {
		return remoteParams;
	}

	@Override
	public LinphoneCallParams getCurrentParamsCopy() {
		return params.copy();
	}

	@Override
	public void enableCamera(boolean enable) {
		camera = enable;
	}

	@Override
	public boolean cameraEnabled() {
		return camera;
	}

	@Override
	public void enableEchoCancellation(boolean enable) {
		echoCancellation = enable;
	}

	@Override
	public boolean isEchoCancellationEnabled() {
		return echoCancellation;
	}

	@Override
	public void enableEchoLimiter(boolean enable) {
		echoLimiter = enable;
	}

	@Override
	public boolean isEchoLimiterEnabled() {
		return echoLimiter;
	}

	@Override
	public LinphoneCall getReplacedCall() {
		return null;
	}

	@Override
	public int getDuration() {
		return connectedAt == 0 ? 0 : (int)((System.currentTimeMillis() - connectedAt) / 1000);
	}

	@Override
	public float getCurrentQuality() {
		// A fixed 5 while streams run and -1 otherwise, whereas the real engine rates the measured
		// media from 0 to 5.
		return state == State.StreamsRunning ? 5 : -1;
	}

	@Override
	public float getAverageQuality() {
		return connectedAt == 0 ? -1 : 5;
	}

	@Override
	public String getAuthenticationToken() {
		return null;
	}

	@Override
	public boolean isAuthenticationTokenVerified() {
		return tokenVerified;
	}

	@Override
	public void setAuthenticationTokenVerified(boolean verified) {
		tokenVerified = verified;
	}

	@Override
	public boolean isInConference() {
		return inConference;
	}

	@Override
	public boolean mediaInProgress() {
		// Always false here, whereas the real call reports true while media setup such as ICE is
		// still under way.
		return false;
	}

	@Override
	public float getPlayVolume() {
		return 0;
	}

	@Override
	public String getRemoteUserAgent() {
		// Always null here, whereas the real call gives the remote's User-Agent header.
		return null;
	}

	@Override
	public String getRemoteContact() {
		return remoteAddress.asStringUriOnly();
	}

	@Override
	public void takeSnapshot(String path) {
	}

	@Override
	public void zoomVideo(float factor, float cx, float cy) {
	}

	@Override
	public void startRecording() {
	}

	@Override
	public void stopRecording() {
	}

	@Override
	public State getTransferState() {
		return transferState;
	}

	@Override
	public void sendInfoMessage(LinphoneInfoMessage info) {
	}

	@Override
	public LinphoneCall getTransfererCall() {
		return null;
	}

	@Override
	public LinphoneCall getTransferTargetCall() {
		return transferTarget;
	}

	@Override
	public Reason getReason() {
		return reason;
	}

	@Override
	public ErrorInfo getErrorInfo() {
		return null;
	}

	@Override
	public void setUserData(Object obj) {
		userData = obj;
	}

	@Override
	public Object getUserData() {
		return userData;
	}

	@Override
	public LinphonePlayer getPlayer() {
		return null;
	}

	@Override
	public LinphoneConference getConference() {
		return null;
	}

	@Override
	public LinphoneChatRoom getChatRoom() {
		return null;
	}

	@Override
	public void setListener(LinphoneCallListener listener) {
		this.listener = listener;
	}
}
