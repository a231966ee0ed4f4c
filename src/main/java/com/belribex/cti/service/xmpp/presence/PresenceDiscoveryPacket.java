package com.belribex.cti.service.xmpp.presence;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A get query in urn:belribex:presence. The reply is parsed by PresenceProvider into a
 * PresencePacket, which PresenceManager caches as the current presence.
 */
public class PresenceDiscoveryPacket extends IQ {
    
    public PresenceDiscoveryPacket() {
        super("");
        setType(IQ.Type.get);
    }
    
    @Override
    public XmlStringBuilder getChildElementXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.append("<query xmlns=\"urn:belribex:presence\"/>");
        return xml;
    }
    
    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        return null;
    }
    
}
