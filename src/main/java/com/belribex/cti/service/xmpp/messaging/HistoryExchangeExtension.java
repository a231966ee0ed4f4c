/*
 * Shared base of the history request and response. It fixes the element name and namespace that
 * every subclass's toXML opens with, and its two factories pick the subclass: a request carrying
 * the start time, or a response wrapping the messages. Subclasses only add the type attribute and
 * their content.
 */
package com.belribex.cti.service.xmpp.messaging;

import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;

/**
 * The {@code <history xmlns="urn:belribex:history"/>} message extension: a peer is asked for the
 * chat history since a time (type "get") and answers with the messages (type "result").
 */
public abstract class HistoryExchangeExtension implements ExtensionElement {
	public static final String ELEMENT = "history";
	public static final String NAMESPACE = "urn:belribex:history";

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	public static HistoryExchangeExtension createRequestExtension(String time) {
		return new HistoryExchangeRequestExtension(time);
	}

	public static HistoryExchangeExtension createResponseExtension(List<Message> messages) {
		return new HistoryExchangeResponseExtension(messages);
	}
}
