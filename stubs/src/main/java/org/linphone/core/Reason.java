// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

/** Why a call ended or was refused. */
public enum Reason {
	/**
	 * The engine defines more reasons, such as NotFound and NoResponse.
	 */
	None, Declined, Busy, NotAnswered
}
