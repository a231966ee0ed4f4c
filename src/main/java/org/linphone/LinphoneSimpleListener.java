/*
 * Declares the base type and two callback types for engine call events: state changes with their
 * message, and encryption changes with the authentication token. Both extend the base, so one
 * listener list can hold either kind.
 */
package org.linphone;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;

/**
 * Base of the listeners registered with LinphoneManager.addListener; each nested interface is one
 * kind of engine event the manager passes on.
 */
public interface LinphoneSimpleListener {

	public static interface LinphoneOnCallStateChangedListener extends LinphoneSimpleListener {
		void onCallStateChanged(LinphoneCall call, State state, String message);
	}

	public static interface LinphoneOnCallEncryptionChangedListener extends LinphoneSimpleListener {
		void onCallEncryptionChanged(LinphoneCall call, boolean encrypted, String authenticationToken);
	}
}
