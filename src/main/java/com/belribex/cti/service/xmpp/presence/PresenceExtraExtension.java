/*
 * Wraps a PresenceExtra as an "extra" element in the presence namespace and passes every getter
 * and setter through to it. The constructor creates a fresh PresenceExtra, so all fields start at
 * that class's defaults.
 */
package com.belribex.cti.service.xmpp.presence;

import com.belribex.cti.service.presence.PresenceExtra;

import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.packet.DefaultExtensionElement;

public class PresenceExtraExtension extends DefaultExtensionElement {

    public static final String ELEMENT = "extra";
    
    private PresenceExtra extra;
    
    public PresenceExtraExtension() {
        super(ELEMENT, PresencePacket.NS);
        this.extra = new PresenceExtra();
    }

    public String getDeviceShow() {
        return extra.getDeviceShow();
    }

    public void setDeviceShow(String show) {
        extra.setDeviceShow(show);
    }

    public PresenceLocation getLocation() {
        return extra.getLocation();
    }

    public void setLocation(PresenceLocation location) {
        extra.setLocation(location);
    }

    public Date getUntil() {
        return extra.getUntil();
    }
    
    public String getFormattedUntilDate() {
        return extra.getFormattedUntilDate();
    }

    public void setUntil(Date date) {
        extra.setUntil(date);
    }

    /**
     * Passes on the ParseException from parsing the text date, while the Date overload does no
     * parsing.
     */
    public void setUntil(String date) throws ParseException {
        extra.setUntil(date);
    }
    
}
