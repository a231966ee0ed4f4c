// Stand-in for the device-level SIP engine: an in-process engine with no network and no audio.
// Calls, registrations and presence are state machines whose events are queued and dispatched to
// the LinphoneCoreListener from iterate(), one step per call and per account each time. The public
// methods below the "Test hooks" line play the remote side for tests and the start runner.
package org.linphone.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallLog.CallStatus;

public class LinphoneCoreImpl implements LinphoneCore {
	static class Step<S> {
		final S state;
		final String message;

		Step(S state, String message) {
			this.state = state;
			this.message = message;
		}
	}

	/** A multicast paging stream, as state. */
	public static class AudioStream {
		public final int localPort;
		public boolean listening;
		public boolean muted;

		AudioStream(int localPort) {
			this.localPort = localPort;
		}
	}

	private final LinphoneCoreListener listener;
	private final List<LinphoneProxyConfig> proxies = new ArrayList<LinphoneProxyConfig>();
	private final List<LinphoneProxyConfig> registering = new ArrayList<LinphoneProxyConfig>();
	private LinphoneProxyConfig defaultProxy;
	private final List<LinphoneAuthInfo> authInfos = new ArrayList<LinphoneAuthInfo>();
	/** Calls shown by getCalls(). */
	private final List<LinphoneCallImpl> calls = new ArrayList<LinphoneCallImpl>();
	/** Calls not released yet, in creation order (also those still to ring or already ended). */
	private final List<LinphoneCallImpl> live = new ArrayList<LinphoneCallImpl>();
	private LinphoneCallImpl current;
	private boolean localInConference;
	private final LinkedList<LinphoneCallLog> logs = new LinkedList<LinphoneCallLog>();
	private final List<LinphoneFriend> friends = new ArrayList<LinphoneFriend>();
	private final List<LinphoneFriend> presenceQueue = new ArrayList<LinphoneFriend>();
	private final Map<Long, AudioStream> streams = new HashMap<Long, AudioStream>();
	private long lastStream;
	private final Set<Integer> pagedPorts = new HashSet<Integer>();
	private final List<PayloadType> codecs = new ArrayList<PayloadType>();
	private boolean wideband;
	private boolean micMuted;
	private boolean speaker;
	private boolean video;
	private int videoDevice;
	private boolean echoCancellation;
	private boolean echoLimiter;
	private int jittcomp;
	private float micGain;
	private int sipDscp, audioDscp;
	private boolean destroyed;
	private boolean remoteAutoAnswer = true;
	private Integer messageWaiting; // new voicemail count reported by the PBX, not yet dispatched

	LinphoneCoreImpl(LinphoneCoreListener listener) {
		this.listener = listener;
		// A fixed list of four codecs, whereas the real engine lists the codecs its native build
		// supports.
		codecs.add(new PayloadType("PCMU", 8000, false, true));
		codecs.add(new PayloadType("PCMA", 8000, false, true));
		codecs.add(new PayloadType("G722", 8000, true, false));
		codecs.add(new PayloadType("GSM", 8000, false, false));
	}

	public void iterate() {
		List<Object> targets = new ArrayList<Object>();
		List<LinphoneFriend> notified;
		Integer waiting;
		synchronized (this) {
			if (destroyed) return;
			waiting = defaultProxy != null && defaultProxy.state == RegistrationState.RegistrationOk ? messageWaiting : null;
			if (waiting != null) messageWaiting = null;
			targets.addAll(registering);
			for (LinphoneCallImpl c : live)
				if (!c.pending.isEmpty()) targets.add(c);
			notified = new ArrayList<LinphoneFriend>(presenceQueue);
			presenceQueue.clear();
		}
		for (Object t : targets) {
			if (t instanceof LinphoneProxyConfig) {
				LinphoneProxyConfig cfg = (LinphoneProxyConfig) t;
				Step<RegistrationState> s;
				synchronized (this) {
					s = cfg.pending.poll();
					if (s == null) continue;
					cfg.state = s.state;
					if (cfg.pending.isEmpty()) registering.remove(cfg);
				}
				if (listener != null) listener.registrationState(this, cfg, s.state, s.message);
			} else {
				LinphoneCallImpl c = (LinphoneCallImpl) t;
				Step<State> s;
				synchronized (this) {
					s = c.pending.poll();
					if (s == null) continue;
					enter(c, s.state);
				}
				dispatch(c, s);
				if (s.state == State.CallUpdatedByRemote) {
					synchronized (this) {
						// Not answered nor deferred in the callback: accepted with the local params as they are.
						if (c.updatePending && !c.updateDeferred) {
							c.updatePending = false;
							c.pendingParams = c.params.copy();
							c.queue(State.StreamsRunning, "Streams running");
						}
					}
				}
			}
		}
		if (listener != null)
			for (LinphoneFriend lf : notified) listener.notifyPresenceReceived(this, lf);
		if (listener != null && waiting != null) listener.messageWaiting(this, waiting);
	}

	private void dispatch(LinphoneCallImpl c, Step<State> s) {
		if (listener != null) listener.callState(this, c, s.state, s.message);
	}

	/** Side effects of a call reaching a state, just before the listener hears of it. */
	private void enter(LinphoneCallImpl c, State s) {
		c.state = s;
		switch (s) {
		case IncomingReceived:
			calls.add(c);
			break;
		case Connected:
			if (c.connectedAt == 0) c.connectedAt = System.currentTimeMillis();
			c.log.status = CallStatus.Success;
			applyPendingParams(c);
			// The codec is the first enabled one in the local list, not one negotiated with the
			// remote's offer as in the real engine.
			if (c.params.usedAudioCodec == null) c.params.usedAudioCodec = firstEnabledCodec();
			break;
		case StreamsRunning:
			applyPendingParams(c);
			break;
		case CallUpdatedByRemote:
			c.updatePending = true;
			c.updateDeferred = false;
			break;
		case Error:
		case CallEnd:
			calls.remove(c);
			if (current == c) current = null;
			c.inConference = false;
			if (conferenceMembers() == 0) localInConference = false;
			// The transfer state jumps from OutgoingInit straight to Connected here and no
			// transfer callback reaches the listener, whereas the real engine reports the refer's
			// progress as it goes.
			if (c.referTo != null || c.transferTarget != null) c.transferState = State.Connected;
			c.log.duration = c.getDuration();
			logs.addFirst(c.log);
			break;
		case CallReleased:
			live.remove(c);
			break;
		default:
			break;
		}
	}

	/** New local params take effect; the remote side follows what they offer. */
	private void applyPendingParams(LinphoneCallImpl c) {
		if (c.pendingParams != null) {
			PayloadType codec = c.params.usedAudioCodec;
			c.params = c.pendingParams;
			c.pendingParams = null;
			if (c.params.usedAudioCodec == null) c.params.usedAudioCodec = codec;
		} else if (c.state != State.Connected) {
			return;
		}
		// The remote params are made to mirror the local offer, with send and receive swapped,
		// whereas the real engine reads them from the remote's answer.
		c.remoteParams.setVideoEnabled(c.params.getVideoEnabled());
		MediaDirection d = c.params.getVideoDirection();
		c.remoteParams.setVideoDirection(d == MediaDirection.SendOnly ? MediaDirection.RecvOnly
				: d == MediaDirection.RecvOnly ? MediaDirection.SendOnly : d);
	}

	private LinphoneCallImpl own(LinphoneCall call) {
		return call instanceof LinphoneCallImpl && live.contains(call) ? (LinphoneCallImpl) call : null;
	}

	private LinphoneAddress localAddress() {
		LinphoneAddress a = defaultProxy != null ? defaultProxy.identity : null;
		return LinphoneAddress.parse(a != null ? a.asString() : "sip:anonymous@anonymous.invalid");
	}

	/** A new call takes the local media: the current call is paused and the conference left. */
	private void preempt(LinphoneCallImpl except) {
		localInConference = false;
		if (current != null && current != except) {
			State s = current.lastState();
			if (s == State.StreamsRunning || s == State.PausedByRemote) {
				current.queue(State.Pausing, "Pausing call");
				current.queue(State.Paused, "Call paused");
			}
			current = null;
		}
	}

	private void end(LinphoneCallImpl c, State state, String message) {
		c.ending = true;
		c.pending.clear();
		c.updatePending = false;
		c.queue(state, message);
		c.queue(State.CallReleased, "Call released");
	}

	private int conferenceMembers() {
		int n = 0;
		for (LinphoneCallImpl c : calls)
			if (c.inConference && !c.ending) n++;
		return n;
	}

	private PayloadType firstEnabledCodec() {
		for (PayloadType pt : codecs)
			if (pt.enabled) return pt;
		return null;
	}

	public synchronized void destroy() {
		destroyed = true;
		calls.clear();
		live.clear();
		registering.clear();
		streams.clear();
		current = null;
	}

	public synchronized void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
		if (cfg == null || proxies.contains(cfg)) throw new LinphoneCoreException("Proxy config missing or already added");
		proxies.add(cfg);
		if (defaultProxy == null) defaultProxy = cfg;
		register(cfg);
	}

	private void register(LinphoneProxyConfig cfg) {
		if (!cfg.registerEnabled()) return;
		// Registration here always succeeds, and the auth infos are never consulted, whereas the
		// real engine answers the registrar's challenge with them and can end in
		// RegistrationFailed.
		cfg.pending.clear();
		cfg.pending.add(new Step<RegistrationState>(RegistrationState.RegistrationProgress, "Registration in progress"));
		cfg.pending.add(new Step<RegistrationState>(RegistrationState.RegistrationOk, "Registration successful"));
		if (!registering.contains(cfg)) registering.add(cfg);
	}

	public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxy = cfg;
	}

	public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxy;
	}

	public synchronized LinphoneProxyConfig[] getProxyConfigList() {
		return proxies.toArray(new LinphoneProxyConfig[0]);
	}

	public synchronized void clearProxyConfigs() {
		for (LinphoneProxyConfig cfg : proxies) {
			boolean wasUp = cfg.state == RegistrationState.RegistrationOk || !cfg.pending.isEmpty();
			cfg.pending.clear();
			if (wasUp) {
				cfg.pending.add(new Step<RegistrationState>(RegistrationState.RegistrationCleared, "Unregistration done"));
				if (!registering.contains(cfg)) registering.add(cfg);
			} else {
				registering.remove(cfg);
			}
		}
		proxies.clear();
		defaultProxy = null;
	}

	public synchronized void refreshRegisters() {
		for (LinphoneProxyConfig cfg : proxies) register(cfg);
	}

	public synchronized void addAuthInfo(LinphoneAuthInfo info) {
		authInfos.add(info);
	}

	public synchronized LinphoneAuthInfo[] getAuthInfosList() {
		return authInfos.toArray(new LinphoneAuthInfo[0]);
	}

	public synchronized void clearAuthInfos() {
		authInfos.clear();
	}

	public synchronized LinphoneAddress interpretUrl(String url) {
		if (url == null || url.trim().isEmpty()) return null;
		String u = url.trim();
		String lower = u.toLowerCase();
		if (u.indexOf('<') < 0 && !lower.startsWith("sip:") && !lower.startsWith("sips:")) {
			if (u.indexOf('@') < 0) {
				if (defaultProxy == null) return null;
				u = u + "@" + defaultProxy.getDomain();
			}
			u = "sip:" + u;
		}
		return LinphoneAddress.parse(u);
	}

	public LinphoneCall invite(String destination) throws LinphoneCoreException {
		LinphoneAddress to = interpretUrl(destination);
		if (to == null) throw new LinphoneCoreException("Cannot call " + destination);
		return inviteAddressWithParams(to, null);
	}

	public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
		LinphoneCallImpl c;
		synchronized (this) {
			if (to == null) throw new LinphoneCoreException("No destination");
			preempt(null);
			LinphoneCallParams p = params != null ? params.copy() : createCallParams(null);
			c = new LinphoneCallImpl(CallDirection.Outgoing, localAddress(), LinphoneAddress.parse(to.asString()), p, new LinphoneCallParams(false));
			calls.add(c);
			live.add(c);
			current = c;
			c.state = State.OutgoingInit;
			c.queue(State.OutgoingProgress, "Call in progress");
			c.queue(State.OutgoingRinging, "Remote ringing");
			if (remoteAutoAnswer) {
				c.queue(State.Connected, "Connected");
				c.queue(State.StreamsRunning, "Streams running");
			}
		}
		dispatch(c, new Step<State>(State.OutgoingInit, "Starting outgoing call"));
		return c;
	}

	public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
		acceptCallWithParams(call, null);
	}

	public synchronized void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
		LinphoneCallImpl c = own(call);
		if (c == null || c.ending || c.lastState() != State.IncomingReceived)
			throw new LinphoneCoreException("No ringing call to accept");
		preempt(c);
		current = c;
		if (params != null) {
			c.pendingParams = params.copy();
		} else {
			c.pendingParams = createCallParams(null);
		}
		c.queue(State.Connected, "Connected");
		c.queue(State.StreamsRunning, "Streams running");
	}

	public synchronized void terminateCall(LinphoneCall call) {
		LinphoneCallImpl c = own(call);
		if (c == null || c.ending) return;
		if (c.lastState() == State.IncomingReceived) {
			c.reason = Reason.Declined;
			c.log.status = CallStatus.Declined;
		}
		end(c, State.CallEnd, "Call terminated");
	}

	public synchronized void terminateAllCalls() {
		for (LinphoneCallImpl c : new ArrayList<LinphoneCallImpl>(live)) terminateCall(c);
	}

	public synchronized void pauseCall(LinphoneCall call) {
		LinphoneCallImpl c = own(call);
		if (c == null || c.ending) return;
		State s = c.lastState();
		if (s != State.StreamsRunning && s != State.PausedByRemote) return;
		c.queue(State.Pausing, "Pausing call");
		c.queue(State.Paused, "Call paused");
		if (current == c) current = null;
	}

	/** Pauses every running call that is not mixed in the conference. */
	public synchronized void pauseAllCalls() {
		for (LinphoneCallImpl c : new ArrayList<LinphoneCallImpl>(calls))
			if (!c.inConference) pauseCall(c);
	}

	public synchronized void resumeCall(LinphoneCall call) {
		LinphoneCallImpl c = own(call);
		if (c == null || c.ending || c.lastState() != State.Paused) return;
		preempt(c);
		current = c;
		c.queue(State.Resuming, "Resuming call");
		c.queue(State.StreamsRunning, "Streams running");
	}

	public synchronized int updateCall(LinphoneCall call, LinphoneCallParams params) {
		LinphoneCallImpl c = own(call);
		if (c == null || c.ending || c.lastState() != State.StreamsRunning) return -1;
		c.pendingParams = params != null ? params.copy() : c.params.copy();
		c.queue(State.CallUpdating, "Updating call");
		c.queue(State.StreamsRunning, "Streams running");
		return 0;
	}

	public synchronized void acceptCallUpdate(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
		LinphoneCallImpl c = own(call);
		if (c == null || !c.updatePending) throw new LinphoneCoreException("No call update to accept");
		c.updatePending = false;
		c.pendingParams = params != null ? params.copy() : c.params.copy();
		c.queue(State.StreamsRunning, "Streams running");
	}

	public synchronized void deferCallUpdate(LinphoneCall call) throws LinphoneCoreException {
		LinphoneCallImpl c = own(call);
		if (c == null || !c.updatePending) throw new LinphoneCoreException("No call update to defer");
		c.updateDeferred = true;
	}

	public synchronized void transferCall(LinphoneCall call, String referTo) {
		LinphoneCallImpl c = own(call);
		if (c == null || c.ending || referTo == null) return;
		c.referTo = referTo;
		c.transferState = State.OutgoingInit;
		c.ending = true;
		c.queue(State.CallEnd, "Call transferred");
		c.queue(State.CallReleased, "Call released");
	}

	public synchronized void transferCallToAnother(LinphoneCall call, LinphoneCall dest) {
		LinphoneCallImpl c = own(call);
		LinphoneCallImpl d = own(dest);
		if (c == null || d == null || c == d || c.ending || d.ending) return;
		c.transferTarget = d;
		c.transferState = State.OutgoingInit;
		c.ending = true;
		c.queue(State.CallEnd, "Call transferred");
		c.queue(State.CallReleased, "Call released");
		end(d, State.CallEnd, "Call replaced");
	}

	public synchronized LinphoneCallParams createCallParams(LinphoneCall call) {
		LinphoneCallImpl c = own(call);
		return c != null ? c.params.copy() : new LinphoneCallParams(false); // a new call has no video unless its params ask for it
	}

	public synchronized LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[0]);
	}

	public synchronized int getCallsNb() {
		return calls.size();
	}

	public synchronized LinphoneCall getCurrentCall() {
		return current;
	}

	public synchronized boolean isIncall() {
		return current != null || localInConference;
	}

	/** Every established call joins (paused ones are resumed), and the local party with them. */
	public synchronized void addAllToConference() {
		for (LinphoneCallImpl c : calls) {
			State s = c.lastState();
			if (c.ending || c.inConference) continue;
			if (s == State.Paused) {
				c.queue(State.Resuming, "Resuming call");
				c.queue(State.StreamsRunning, "Streams running");
			} else if (s != State.StreamsRunning && s != State.PausedByRemote) {
				continue;
			}
			c.inConference = true;
			c.log.conference = true;
		}
		if (conferenceMembers() > 0) {
			localInConference = true;
			current = null;
		}
	}

	public synchronized void enterConference() {
		if (localInConference || conferenceMembers() == 0) return;
		preempt(null);
		localInConference = true;
	}

	public synchronized void leaveConference() {
		localInConference = false;
	}

	/** The call leaves the conference and is put on hold. */
	public synchronized void removeFromConference(LinphoneCall call) {
		LinphoneCallImpl c = own(call);
		if (c == null || !c.inConference) return;
		c.inConference = false;
		pauseCall(c);
		if (conferenceMembers() == 0) localInConference = false;
	}

	public synchronized void terminateConference() {
		for (LinphoneCallImpl c : new ArrayList<LinphoneCallImpl>(calls))
			if (c.inConference) terminateCall(c);
		localInConference = false;
	}

	public synchronized boolean isInConference() {
		return localInConference;
	}

	public synchronized int getConferenceSize() {
		int n = conferenceMembers();
		return n == 0 ? 0 : n + (localInConference ? 1 : 0);
	}

	public synchronized void muteMic(boolean muted) {
		micMuted = muted;
	}

	public synchronized boolean isMicMuted() {
		return micMuted;
	}

	public synchronized void enableSpeaker(boolean on) {
		speaker = on;
	}

	public synchronized boolean isSpeakerEnabled() {
		return speaker;
	}

	/** Sent on the current call. */
	public synchronized void sendDtmf(char digit) {
		// The digit is only recorded on the call for getSentDtmfs, whereas the real engine sends
		// it to the remote.
		if (current != null) current.addDtmf(digit);
	}

	/** Local key tone only; the stand-in plays no sound. */
	public void playDtmf(char digit, int duration) {
	}

	public void stopDtmf() {
	}

	public synchronized void enableVideo(boolean capture, boolean display) {
		video = capture || display;
	}

	public synchronized boolean isVideoEnabled() {
		return video;
	}

	public synchronized void setVideoDevice(int id) {
		videoDevice = id;
	}

	public synchronized int getVideoDevice() {
		return videoDevice;
	}

	public synchronized void enableEchoCancellation(boolean enable) {
		echoCancellation = enable;
	}

	public synchronized boolean isEchoCancellationEnabled() {
		return echoCancellation;
	}

	public synchronized void enableEchoLimiter(boolean enable) {
		echoLimiter = enable;
	}

	public synchronized void setAudioJittcomp(int ms) {
		jittcomp = ms;
	}

	public synchronized void setMicrophoneGain(float gain) {
		micGain = gain;
	}

	public synchronized void setSipDscp(int dscp) {
		sipDscp = dscp;
	}

	public synchronized int getSipDscp() {
		return sipDscp;
	}

	public synchronized void setAudioDscp(int dscp) {
		audioDscp = dscp;
	}

	public synchronized int getAudioDscp() {
		return audioDscp;
	}

	public synchronized boolean isEchoLimiterEnabled() {
		return echoLimiter;
	}

	public synchronized int getAudioJittcomp() {
		return jittcomp;
	}

	public synchronized float getMicrophoneGain() {
		return micGain;
	}

	/** The stand-in sends no SIP, so the user agent is not kept. */
	public void setUserAgent(String name, String version) {
	}

	public synchronized void sortAudioCodecs() {
		Collections.sort(codecs, new Comparator<PayloadType>() {
			public int compare(PayloadType a, PayloadType b) {
				return rank(a) - rank(b);
			}
		});
	}

	private int rank(PayloadType pt) {
		return (pt.enabled ? 0 : 2) + (wideband && pt.wideband ? 0 : 1);
	}

	public synchronized void setWideband(boolean wideband) {
		this.wideband = wideband;
		for (PayloadType pt : codecs)
			if (pt.wideband) pt.enabled = wideband;
		sortAudioCodecs();
	}

	public synchronized boolean isWideband() {
		return wideband;
	}

	public synchronized LinphoneCallLog[] getCallLogs() {
		return logs.toArray(new LinphoneCallLog[0]);
	}

	public synchronized void clearCallLogs() {
		logs.clear();
	}

	public synchronized void addFriend(LinphoneFriend lf) {
		if (lf != null && !friends.contains(lf)) friends.add(lf);
	}

	public synchronized void removeFriend(LinphoneFriend lf) {
		friends.remove(lf);
		presenceQueue.remove(lf);
	}

	public synchronized long createAudioStream(int localPort, int remotePort, String ip) {
		streams.put(++lastStream, new AudioStream(localPort));
		return lastStream;
	}

	public synchronized void audioStreamStartBroadcastListen(long stream, boolean muted) {
		AudioStream s = streams.get(stream);
		if (s != null) {
			s.listening = true;
			s.muted = muted;
		}
	}

	public synchronized boolean audioStreamIsReceiving(long stream) {
		AudioStream s = streams.get(stream);
		return s != null && s.listening && pagedPorts.contains(s.localPort);
	}

	public synchronized void audioStreamStop(long stream) {
		streams.remove(stream);
	}

	// ---- Test hooks: the remote side and the network ----

	/** Rings a call from this address (number, user@host or SIP URI, with display name) with these SIP headers; IncomingReceived on the next iterate(). */
	public synchronized LinphoneCall ringIncomingCall(String from, boolean withVideo, Map<String, String> headers) {
		LinphoneAddress a = interpretUrl(from);
		if (a == null) throw new IllegalArgumentException("Not an address: " + from);
		LinphoneCallParams remote = new LinphoneCallParams(withVideo);
		if (headers != null)
			for (Map.Entry<String, String> h : headers.entrySet()) remote.addCustomHeader(h.getKey(), h.getValue());
		LinphoneCallImpl c = new LinphoneCallImpl(CallDirection.Incoming, localAddress(), a, createCallParams(null), remote);
		live.add(c);
		c.queue(State.IncomingReceived, "Incoming call");
		return c;
	}

	/** false: outgoing calls stay at OutgoingRinging (default true: answered at once). */
	public synchronized void setRemoteAutoAnswer(boolean answer) {
		remoteAutoAnswer = answer;
	}

	/** The callee refuses an outgoing call: Error, then CallReleased. */
	public synchronized void remoteDecline(LinphoneCall call, Reason reason) {
		LinphoneCallImpl c = own(call);
		if (c == null || c.ending || c.getDirection() != CallDirection.Outgoing || c.connectedAt != 0) return;
		c.reason = reason;
		c.log.status = CallStatus.Declined;
		end(c, State.Error, String.valueOf(reason));
	}

	/** The remote re-offers the call with or without video: CallUpdatedByRemote. */
	public synchronized void remoteUpdate(LinphoneCall call, boolean withVideo) {
		LinphoneCallImpl c = own(call);
		if (c == null || c.ending || c.lastState() != State.StreamsRunning) return;
		c.remoteParams.setVideoEnabled(withVideo);
		c.remoteParams.setVideoDirection(MediaDirection.SendRecv);
		c.queue(State.CallUpdatedByRemote, "Call updated by remote");
	}

	/** Gives the added friends with this address a presence note; notifyPresenceReceived on the next iterate(). */
	public synchronized boolean setFriendPresenceNote(String uri, String content) {
		LinphoneAddress a = interpretUrl(uri);
		boolean found = false;
		for (LinphoneFriend lf : friends) {
			if (a != null && lf.getAddress() != null && lf.getAddress().asStringUriOnly().equals(a.asStringUriOnly())) {
				lf.presence = new PresenceModel(new PresenceNote(content));
				if (!presenceQueue.contains(lf)) presenceQueue.add(lf);
				found = true;
			}
		}
		return found;
	}

	/** The PBX's message-summary NOTIFY for the registered account: newMessages voicemails wait; messageWaiting on the next iterate(). */
	public synchronized void remoteMessageWaiting(int newMessages) {
		messageWaiting = newMessages;
	}

	/** A colleague starts (true) or ends (false) a page to the multicast group on this port. */
	public synchronized void remotePage(int port, boolean paging) {
		if (paging) pagedPorts.add(port);
		else pagedPorts.remove(port);
	}

	/** A paging stream made by createAudioStream, or null once stopped. */
	public synchronized AudioStream getAudioStream(long stream) {
		return streams.get(stream);
	}
}
