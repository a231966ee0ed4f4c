/*
 * Builds a receipt from the id attribute alone. An element without an id gives an extension whose
 * id is null, which serialises again without the attribute. Child content is not read.
 */
package com.belribex.cti.service.xmpp.messaging;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses {@code <received xmlns="urn:xmpp:receipts" id="..."/>} into a MessageDeliveryExtension.
 */
public class MessageDeliveryExtensionProvider extends ExtensionElementProvider<MessageDeliveryExtension> {

	@Override
	public MessageDeliveryExtension parse(XmlPullParser parser, int initialDepth) {
		MessageDeliveryExtension extension = new MessageDeliveryExtension();
		extension.setId(parser.getAttributeValue(null, "id"));
		return extension;
	}
}
