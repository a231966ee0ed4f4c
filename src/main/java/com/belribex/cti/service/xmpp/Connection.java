/*
 * Extends the Smack TCP connection so that each connection owns its own presence, message
 * delivery, history, chat marker, publish-subscribe, chat state and carbon managers. These are
 * created in the constructor, and any still unset are created again before a password login. After
 * the inherited login succeeds, the presence manager is initialised, so presence handling starts
 * only on an authenticated stream. The getters hand these managers to callers such as XMPPService,
 * and the roster helpers reach the Roster that Smack keeps for this connection.
 */
package com.belribex.cti.service.xmpp;

import com.belribex.cti.service.xmpp.messaging.HistoryExchangeManager;
import com.belribex.cti.service.xmpp.messaging.MessageDeliveryManager;
import com.belribex.cti.service.xmpp.presence.PresenceManager;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.chat_markers.ChatMarkersManager;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.jivesoftware.smackx.pubsub.PubSubManager;

public class Connection extends XMPPTCPConnection {


    private PresenceManager personalPresenceManager;
    private MessageDeliveryManager messageDeliveryManager;
    private HistoryExchangeManager historyExchangeManager;
    private ChatMarkersManager chatMarkersManager;
    private PubSubManager pubSubManager;
    private ChatStateManager chatStateManager;
    private CarbonManager carbonManager;

    /**
     * Creates the managers as soon as the connection object exists, before connect. It also
     * registers the nick extension provider through the global ProviderManager, so nick elements
     * are parsed for every connection. The publish-subscribe manager gets the configured username
     * as its target address.
     */
    public Connection(XMPPTCPConnectionConfiguration config){
        super(config);

        if(personalPresenceManager ==null)
            personalPresenceManager = new PresenceManager(this);
        if(messageDeliveryManager==null)
            messageDeliveryManager = new MessageDeliveryManager(this);
        if(historyExchangeManager==null)
            historyExchangeManager = new HistoryExchangeManager(this);
        ProviderManager.addExtensionProvider("nick", "http://jabber.org/protocol/nick", new Nick.Provider());

        if(chatMarkersManager==null)
            chatMarkersManager = ChatMarkersManager.getInstanceFor(this);

        if(pubSubManager==null)
            pubSubManager = new PubSubManager(this,config.getUsername().toString());

        if(chatStateManager == null)
            chatStateManager = ChatStateManager.getInstance(this);
        if(carbonManager == null)
            carbonManager = CarbonManager.getInstanceFor(this);


    }

    /**
     * Fills in any manager still unset, using the bound user for publish-subscribe, and then runs
     * the inherited login. Presence init runs only if that login returns without throwing.
     */
    @Override
    protected void loginNonAnonymously(String username, String password, String resource) throws XMPPException, SmackException, IOException {
        if(personalPresenceManager ==null)
            personalPresenceManager = new PresenceManager(this);
        if(messageDeliveryManager==null)
            messageDeliveryManager = new MessageDeliveryManager(this);
        if(historyExchangeManager==null)
            historyExchangeManager = new HistoryExchangeManager(this);
        if(chatMarkersManager==null)
            chatMarkersManager = ChatMarkersManager.getInstanceFor(this);

        if(pubSubManager==null)
            pubSubManager = new PubSubManager(this,getUser());

        if(chatStateManager == null)
            chatStateManager = ChatStateManager.getInstance(this);
        if(carbonManager == null)
            carbonManager = CarbonManager.getInstanceFor(this);

        super.loginNonAnonymously(username, password, resource);
        personalPresenceManager.init();
    }

    /**
     * Disconnects through Smack but prints and swallows any exception, so the service and the
     * observer thread can tear down without handling errors.
     */
    @Override
    public void disconnect(Presence unavailablePresence) {
        try {
            super.disconnect(unavailablePresence);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public PresenceManager getPresenceManager(){
        return personalPresenceManager;
    }
    public MessageDeliveryManager getMessageDeliveryManager(){
        return messageDeliveryManager;
    }
    public HistoryExchangeManager getHistoryExchangeManager(){
        return historyExchangeManager;
    }

    public ChatMarkersManager getChatMarkersManager(){
        return  chatMarkersManager;
    }

    public PubSubManager getPubSubManager(){
        return pubSubManager;
    }


    /**
     * Looks the roster up through Smack's per-connection registry rather than a field.
     */
    public Roster getRoster(){
        return Roster.getInstanceFor(this);
    }
    /**
     * Calls cleanup on this connection's roster when getInstanceFor returns one.
     */
    public void deleteRoster(){
        if(Roster.getInstanceFor(this)!=null)
            Roster.getInstanceFor(this).cleanup();
    }


}
