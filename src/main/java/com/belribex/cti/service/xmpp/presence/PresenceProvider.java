/*
 * Turns the query child of a presence IQ into a PresencePacket by walking XML pull events. parseIQ
 * reads show and status directly and hands an extra element to parseExtra, which handles
 * device-show, location and until. parseExtraLocation is static and shared with
 * PresenceExtraProvider. Each loop stops at the end tag of its own element name, and unknown child
 * elements are skipped.
 */
package com.belribex.cti.service.xmpp.presence;

import android.util.Log;

import java.io.IOException;
import java.text.ParseException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the query child of an urn:belribex:presence IQ into a PresencePacket.
 */
public class PresenceProvider extends IQProvider {
    
    public static final String TAG = "PresenceProvider";
    
    public PresenceProvider() {
        super();
    }
    
    public IQ parseIQ(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        Log.d(TAG, "parseIQ");
        // The no-argument constructor gives a set-type packet with an empty Presence, which the
        // setters below fill in.
        PresencePacket packet = new PresencePacket();
        // keep the current element as an extension of the packet
        packet.addExtension(new DefaultExtensionElement(parser.getName(), parser.getNamespace()));
        
        boolean done = false;
        // The loop stops at the query end tag. Show and status are read with nextText, which
        // consumes their own end tags, so those never reach the END_TAG branch.
        while (!done) {
            Log.d(TAG, "parser.getName(): " + parser.getName());
            int eventType = parser.next();
            
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("show")) {
                    packet.setShow(parser.nextText());
                } else if (parser.getName().equals("status")) {
                    packet.setStatus(parser.nextText());
                } else if (parser.getName().equals("extra")) {
                    parseExtra(packet, parser);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("query")) {
                    done = true;
                }
            }
        }
        
        Log.d(TAG, "parse presence packet end");
        
        return packet;
    }
    
    /**
     * Called with the parser on the extra start tag, and returns with it on the extra end tag. A
     * bad until value is printed and left unset instead of failing the whole packet.
     */
    protected void parseExtra(PresencePacket packet, XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("device-show")) {
                    packet.setDeviceShow(parser.nextText());
                } else if (parser.getName().equals("location")) {
                    PresenceLocation location = parseExtraLocation(parser);
                    if (location != null) {
                        packet.setLocation(location);
                    }
                } else if (parser.getName().equals("until")) {
                    try {
                        packet.setUntil(parser.nextText());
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
    }
    
    /**
     * Reads lat, lng and address as strings until the location end tag. It builds a
     * PresenceLocation only when all three are non-null and non-empty, so lat "1.5" and lng "2.5"
     * with no address give null. A repeated child keeps its last value.
     */
    public static PresenceLocation parseExtraLocation(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        String lat = null, lng = null, address = null;
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("lat")) {
                    lat = parser.nextText();
                } else if (parser.getName().equals("lng")) {
                    lng = parser.nextText();
                } else if (parser.getName().equals("address")) {
                    address = parser.nextText();
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("location")) {
                    done = true;
                }
            }
        }
        PresenceLocation location = null;
        if (lat != null && lng != null && address != null && lat.length() > 0 && lng.length() > 0 && address.length() > 0) {
            location = new PresenceLocation(lat, lng, address);
        }
        return location;
    }
    
    @Override
    public Element parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {
        // Smack calls this with the parser on the IQ child's start tag. initialDepth is not used,
        // so the loops rely on element names alone.
        return parseIQ(parser);
    }
    
}
