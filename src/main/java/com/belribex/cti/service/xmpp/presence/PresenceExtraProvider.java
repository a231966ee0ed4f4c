/*
 * Parses an "extra" element in the presence namespace into a PresenceExtraExtension by reading
 * pull events until the closing extra tag. It keeps device-show, location and until and skips any
 * other child. The location subtree is handed to PresenceProvider.parseExtraLocation, the same
 * routine PresenceProvider.parseExtra uses when it fills a PresencePacket instead.
 */
package com.belribex.cti.service.xmpp.presence;

import java.io.IOException;
import java.text.ParseException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PresenceExtraProvider extends ExtensionElementProvider {
    
    public Element parseExtension(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        PresenceExtraExtension extension = new PresenceExtraExtension();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("device-show")) {
                    extension.setDeviceShow(parser.nextText());
                } else if (parser.getName().equals("location")) {
                    // The location stays unset when parseExtraLocation returns null, which happens
                    // when lat, lng or address is missing or empty.
                    PresenceLocation location = PresenceProvider.parseExtraLocation(parser);
                    if (location != null) {
                        extension.setLocation(location);
                    }
                } else if (parser.getName().equals("until")) {
                    // A malformed until value is printed and skipped, so the rest of the element
                    // still parses.
                    try {
                        extension.setUntil(parser.nextText());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("extra")) {
                    done = true;
                }
            }
        }
        return extension;
    }
    
    @Override
    public Element parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {
        return parseExtension(parser);
    }
    
}
