/*
 * Callback interface with one method, given the chosen Presence.
 */
package org.linphone;

import com.belribex.cti.service.presence.Presence;

/**
 * Told the presence the user picked in the change-presence dialog.
 */
public interface ChangePresenceDialogCallback {
	void onPresenceChanged(Presence presence);
}
