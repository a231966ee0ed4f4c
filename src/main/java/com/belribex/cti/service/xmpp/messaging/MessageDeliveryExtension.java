/*
 * A receipt whose id can be set after construction, so a parser can build it first and fill in the
 * id later. getId and toXML both use this class's own id field rather than the base's.
 */
package com.belribex.cti.service.xmpp.messaging;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

/**
 * XEP-0184 receipt, {@code <received xmlns="urn:xmpp:receipts" id="..."/>}. Without an id it marks a
 * history item as read. It is a DeliveryReceipt because Smack's own receipt manager casts the
 * parsed element to that type.
 */
public class MessageDeliveryExtension extends DeliveryReceipt {

	private String id;

	public MessageDeliveryExtension() {
		// DeliveryReceipt insists on an id up front; the real one comes through setId
		super(ELEMENT);
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		// A null id drops the attribute, leaving a bare received element.
		xml.optAttribute("id", id);
		xml.closeEmptyElement();
		return xml;
	}
}
