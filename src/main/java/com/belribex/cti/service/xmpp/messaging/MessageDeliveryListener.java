/*
 * Callback interface with one method, given the receipt's message id.
 */
package com.belribex.cti.service.xmpp.messaging;

/**
 * Told the id of a message whose delivery receipt has arrived.
 */
public interface MessageDeliveryListener {
	void onMessageDelivered(String id);
}
