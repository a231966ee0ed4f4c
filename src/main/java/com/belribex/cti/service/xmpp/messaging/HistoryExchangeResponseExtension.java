/*
 * Serialises a list of messages as the answer to a history request. toXML opens the history
 * element with type result, then writes one item per message in list order. An item's time comes
 * from the request extension attached to the message, else from the message's own date in epoch
 * milliseconds, else from the current clock. readed is 1 exactly when the message carries a
 * delivery receipt extension. The list is kept as given, so any change to it before toXML shows up
 * in the output.
 */
package com.belribex.cti.service.xmpp.messaging;

import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * {@code <history xmlns="urn:belribex:history" type="result">} with one
 * {@code <item id from time readed>body</item>} a message, as HistoryExchangeExtensionProvider
 * reads it. No whitespace goes between the items: the provider expects an element at each step.
 */
public class HistoryExchangeResponseExtension extends HistoryExchangeExtension {

	private List<Message> messages;

	public HistoryExchangeResponseExtension(List<Message> messages) {
		this.messages = messages;
	}

	public List<Message> getMessages() {
		return messages;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.attribute("type", "result");
		xml.rightAngleBracket();
		for (Message message : messages) {
			// the message's time travels in the request extension that Message.toMsgPacketHist adds
			String time = null;
			ExtensionElement ext = message.getExtension(ELEMENT, NAMESPACE);
			if (ext instanceof HistoryExchangeRequestExtension) {
				time = ((HistoryExchangeRequestExtension) ext).getTime();
			}
			// Example: with no request extension and a date 1500 ms after the epoch, time is
			// "1500"; with no date either, it is the clock reading at serialisation, so two calls
			// can differ.
			if (time == null) {
				time = Long.toString(message.getWhen() != null ? message.getWhen().getTime() : System.currentTimeMillis());
			}
			boolean readed = message.getExtension(MessageDeliveryExtension.ELEMENT, MessageDeliveryExtension.NAMESPACE) != null;
			xml.halfOpenElement("item");
			// id and from are left out when null, but time and readed are always written.
			xml.optAttribute("id", message.getStanzaId());
			xml.optAttribute("from", message.getFrom());
			xml.attribute("time", time);
			xml.attribute("readed", readed ? "1" : "0");
			xml.rightAngleBracket();
			// The body is escaped; a null body gives an empty item.
			if (message.getBody() != null) {
				xml.escape(message.getBody());
			}
			xml.closeElement("item");
		}
		xml.closeElement(this);
		return xml;
	}
}
