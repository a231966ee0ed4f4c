// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

/** The conference of calls; the program only names the type. */
public interface LinphoneConference {
}
