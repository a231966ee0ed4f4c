/*
 * Keeps the user's presence in step with the server through IQs in the presence namespace. The
 * static block registers parsers for the query IQ and the extra extension, and the constructor
 * listens for PresencePacket stanzas. init sends a discovery query. Each incoming PresencePacket
 * then replaces the cached presence and is passed to every listener. setPresence only sends, so
 * the cache changes only when a PresencePacket arrives.
 */
package com.belribex.cti.service.xmpp.presence;

import android.util.Log;

import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.presence.PresenceListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

public class PresenceManager {
    
    public static final String TAG = "PresenceManager";
   
    protected XMPPConnection connection;
    protected List<PresenceListener> presenceListeners;
    protected Presence presence;
    protected PacketListener presencePacketListener;
    
    static {
        ProviderManager.addIQProvider("query", PresencePacket.NS, new PresenceProvider());
        ProviderManager.addExtensionProvider(PresenceExtraExtension.ELEMENT, PresencePacket.NS, new PresenceExtraProvider());
    }
    
    public PresenceManager(XMPPConnection con) {
        // Copy-on-write lets listeners be added or removed while onPresenceChanged iterates,
        // because the loop walks a snapshot.
        this.presenceListeners = new CopyOnWriteArrayList<PresenceListener>();
        this.presencePacketListener = new PresencePacketListener();
        this.connection = con;
        
        StanzaFilter filter = new PacketTypeFilter(PresencePacket.class);
        this.connection.addPacketListener(presencePacketListener, filter);
    }
    
    public void init() {
        // get current presence
        try {
            connection.sendPacket(new PresenceDiscoveryPacket());
        } catch (Exception e)  {
            e.printStackTrace();
        }
    }
    
    public void addPresenceListener(PresenceListener listener) {
        presenceListeners.add(listener);
    }
    
    public void removePresenceListener(PresenceListener listener) {
        presenceListeners.remove(listener);
    }
    
    public boolean isPresenceLoaded() {
        return presence != null;
    }
    
    /**
     * Send errors are printed and swallowed, and the cached presence is left as it was.
     */
    public void setPresence(Presence presence) {
        PresencePacket packet = new PresencePacket(presence);
        try {
            connection.sendPacket(packet);
        } catch (Exception e)  {
            e.printStackTrace();
        }
    }
    
    /**
     * Throws IllegalAccessError until the first PresencePacket arrives, so call isPresenceLoaded
     * first.
     */
    public Presence getPresence() {
        if (presence == null) {
            throw new IllegalAccessError("Presence is not loaded yet");
        }
        return presence;
    }
    
    protected void onPresenceChanged(Presence pr) {
        Log.d(TAG, "onPresenceChanged");
        // The cache is set before listeners run, so a listener that calls getPresence sees the new
        // value.
        this.presence = pr;
        for (PresenceListener listener : presenceListeners) {
            listener.onPresenceChanged(pr);
        }
    }
    
    protected class PresencePacketListener implements PacketListener {

        @Override
        public void processPacket(Stanza packet)
                throws SmackException.NotConnectedException {
            if (packet instanceof PresencePacket) {
                Presence presence = ((PresencePacket) packet).getPresence();
                onPresenceChanged(presence);
            }
        }
        
    }
    
}
