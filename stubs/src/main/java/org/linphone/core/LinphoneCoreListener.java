// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

/** Events of the engine, all delivered from LinphoneCore.iterate() (OutgoingInit from invite itself). */
public interface LinphoneCoreListener {
	/**
	 * The engine's listener has many more callbacks, such as messages and DTMF.
	 */
	void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
	void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);
	void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf);
	/** The account's voicemail box (message-waiting indication): the number of new messages. */
	default void messageWaiting(LinphoneCore lc, int newMessages) {
	}
	void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken);
}
