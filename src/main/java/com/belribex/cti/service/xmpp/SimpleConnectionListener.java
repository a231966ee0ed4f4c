/*
 * Callbacks XMPPService sends as the connection starts, succeeds or ends.
 */
package com.belribex.cti.service.xmpp;

public interface SimpleConnectionListener {
	public void onConnecting();
	public void onConnected();	
	public void onDisconnected(String _error);
}
