/*
 * Holds an archived conversation after parsing. The messages list is stored as given, without
 * copying, and the partner string stays null until setChatExtension is called. The base is always
 * created with ELEMENT_CHAT.
 */
package com.belribex.cti.service.xmpp.messaging;

import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * An archived chat parsed from the server: its messages and the partner it was with.
 */
public class HistoryExchangeReceiverFromArchiveExtension extends HistoryExchangeFromArchiveExtension {

	private List<Message> messages;
	private String chatExtension;

	public HistoryExchangeReceiverFromArchiveExtension(List<Message> messages) {
		super(ELEMENT_CHAT);
		this.messages = messages;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public String getChatExtension() {
		return chatExtension;
	}

	public void setChatExtension(String chatExtension) {
		this.chatExtension = chatExtension;
	}
}
