/*
 * Models the chat-markers displayed element: an id that serializes as an empty element, which the
 * nested provider rebuilds from the id attribute.
 */
package org.jivesoftware.smackx.chat_markers.element;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the changed Smack's XEP-0333 chat marker elements (own code, not in Smack 4.1.9):
 * only &lt;displayed xmlns="urn:xmpp:chat-markers:0" id="…"/&gt;, which the app reads.
 */
public final class ChatMarkersElements {

	public static final String NAMESPACE = "urn:xmpp:chat-markers:0";

	public static final class DisplayedExtension implements ExtensionElement {

		public static final String ELEMENT = "displayed";

		private final String id;

		public DisplayedExtension(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		@Override
		public String getElementName() {
			return ELEMENT;
		}

		@Override
		public String getNamespace() {
			return NAMESPACE;
		}

		@Override
		public XmlStringBuilder toXML() {
			XmlStringBuilder xml = new XmlStringBuilder(this);
			xml.optAttribute("id", id);
			xml.closeEmptyElement();
			return xml;
		}

		public static final class Provider extends ExtensionElementProvider<DisplayedExtension> {
			@Override
			public DisplayedExtension parse(XmlPullParser parser, int initialDepth) {
				return new DisplayedExtension(parser.getAttributeValue(null, "id"));
			}
		}
	}
}
