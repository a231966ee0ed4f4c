package com.belribex.cti.service.xmpp.presence;

import com.belribex.cti.service.presence.Presence;

import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A set IQ in urn:belribex:presence wrapping a Presence. setPresence sends it, and PresenceProvider
 * uses it as the target when parsing.
 */
public class PresencePacket extends IQ {
    
    public static final String NS = "urn:belribex:presence";
    
    protected Presence presence;
    
    public PresencePacket() {
        super(""); 
        setType(IQ.Type.set);
        // An empty Presence gives the provider's setters something to write into.
        presence = new Presence();
    }
    
    public PresencePacket(Presence pr) {
        super(pr.toString());
        setType(IQ.Type.set);
        presence = pr;
    }
    
    public String getShow() {
        return presence.getShow();
    }

    public void setShow(String show) {
        presence.setShow(show);
    }
    
    public String getStatus() {
        return presence.getStatus();
    }

    public void setStatus(String status) {
        presence.setStatus(status);
    }
    
    public String getDeviceShow() {
        return presence.getDeviceShow();
    }

    public void setDeviceShow(String show) {
        presence.setDeviceShow(show);
    }

    public PresenceLocation getLocation() {
        return presence.getLocation();
    }

    public void setLocation(PresenceLocation location) {
        presence.setLocation(location);
    }

    public Date getUntil() {
        return presence.getUntil();
    }

    public void setUntil(String date) throws ParseException {
        presence.setUntil(date);
    }
    
    public Presence getPresence() {
        return presence;
    }
    
    /**
     * Show and status are written only when non-empty, and "extra" only when location or until
     * exists. Show, status and address are escaped. Lat and lng are appended as they are, and
     * until uses the UTC-formatted value. Example: show "away", until set and no location gives
     * <query xmlns="urn:belribex:presence"><show>away</show><extra><until>…</until></extra></query>.
     */
    @Override
    public XmlStringBuilder getChildElementXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.append("<query xmlns=\"" + NS + "\">");
        
        String show = presence.getShow();
        String status = presence.getStatus();
        PresenceLocation location = presence.getLocation();
        String until = presence.getFormattedUntilDateUTC();
        
        if (show != null && show.length() > 0) {
            buf.append("<show>").escape(show).append("</show>");
        }
        if (status != null && status.length() > 0) {
            buf.append("<status>").escape(status).append("</status>");
        }
        
        if (location != null || until != null) {
            buf.append("<extra>");
            if (location != null) {
                buf.append("<location>");
                buf.append("<lat>").append(location.getLat()).append("</lat>");
                buf.append("<lng>").append(location.getLng()).append("</lng>");
                buf.append("<address>").escape(location.getAddress()).append("</address>");
                buf.append("</location>");
            }
            if (until != null) {
                buf.append("<until>").append(until).append("</until>");
            }
            buf.append("</extra>");
        }
        
        buf.append("</query>");
        
        return buf;
    }
    
    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        return null;
    }
    
}
