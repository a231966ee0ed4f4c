/*
 * Callbacks for chat events: new messages, delivery and read receipts by message id, and history
 * batches per colleague.
 */
package com.belribex.cti.data;

import java.util.List;

public interface MessageListener {
	
	boolean onMessageReceived(Colleague colleague, Message message);
	void onMessageDelivered(String messageId);
	void onHistoryReceived(Colleague colleague, List<Message> messages);
	void onMessageRead(String messageId);
	
}
