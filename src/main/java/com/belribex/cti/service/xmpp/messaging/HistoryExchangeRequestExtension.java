/*
 * Holds the time string and writes it as an empty history element of type get. A null time drops
 * the attribute, and a response built from a message whose request extension has no time falls
 * back to the message's own date.
 */
package com.belribex.cti.service.xmpp.messaging;

import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * {@code <history xmlns="urn:belribex:history" type="get" time="<epoch ms>"/>}. Also put on each
 * history message to carry its time into the response.
 */
public class HistoryExchangeRequestExtension extends HistoryExchangeExtension {

	private String time;

	public HistoryExchangeRequestExtension(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	@Override
	public XmlStringBuilder toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.attribute("type", "get");
		xml.optAttribute("time", time);
		xml.closeEmptyElement();
		return xml;
	}
}
