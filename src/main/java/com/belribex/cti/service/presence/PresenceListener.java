/*
 * Callback interface with one method, given the new presence object.
 */
package com.belribex.cti.service.presence;

/**
 * Told of the user's own presence whenever it changes.
 */
public interface PresenceListener {
	void onPresenceChanged(Presence presence);
}
