/*
 * Sends and receives XMPP delivery receipts in the urn:xmpp:receipts namespace. The static block
 * registers a parser for the "received" element once per class load. The constructor hooks a
 * filter and listener onto the connection, so receipts are seen only after construction. A stanza
 * that passes the filter goes to the listener, which extracts the id and hands it to
 * onMessageDelivered, and that passes it to each registered listener in the order added.
 */
package com.belribex.cti.service.xmpp.messaging;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

public class MessageDeliveryManager {

    public final static String TAG = "MessageDeliveryManager";
    
    protected XMPPConnection connection;
    protected List<MessageDeliveryListener> messageDeliveryListeners;
    protected PacketFilter deliveryPacketFilter;
    protected PacketListener deliveryPacketListener;
        
    static {
        ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts", new MessageDeliveryExtensionProvider());
    }
    
    public MessageDeliveryManager(XMPPConnection con) {
        this.messageDeliveryListeners = new LinkedList<MessageDeliveryListener>();
        this.deliveryPacketFilter = new MessageDeliveryPacketFilter();
        this.deliveryPacketListener = new MessageDeliveryPacketListener();
        this.connection = con;
        // Each instance registers its own filter and listener pair, so two managers on one
        // connection report each receipt twice.
        this.connection.addPacketListener(deliveryPacketListener, deliveryPacketFilter);
    }
    
    public void addMessageDeliveryListener(MessageDeliveryListener listener) {
        messageDeliveryListeners.add(listener);
    }
    
    public void removeMessageDeliveryListener(MessageDeliveryListener listener) {
        messageDeliveryListeners.remove(listener);
    }
    
    /**
     * Builds a chat message to the given address that carries only the receipt extension with this
     * id. Send errors are printed and swallowed, so callers see no failure.
     */
    public void sendDeliveredNotification(String to, String id) {
        MessageDeliveryExtension extension = new MessageDeliveryExtension();
        extension.setId(id);
        Message msg = new Message(to);
        msg.setType(Message.Type.chat);
        msg.addExtension(extension);
        try {
            connection.sendPacket(msg);
        } catch (Exception e)  {
            e.printStackTrace();
        }
    }
    
    protected void onMessageDelivered(String id) {
        for (MessageDeliveryListener listener : messageDeliveryListeners) {
            listener.onMessageDelivered(id);
        }
    }
    
    protected class MessageDeliveryPacketFilter implements PacketFilter {
        
        @Override
        public boolean accept(Stanza packet) {
            // Accepts only Message stanzas that have a receipts extension and a null or empty
            // body. For example, a message with body "hi" and a receipts extension is rejected.
            ExtensionElement extension = packet.getExtension("urn:xmpp:receipts");
            if (extension == null) {
                return false;
            } else if (packet instanceof Message) {
                String body = ((Message) packet).getBody();
                if (body != null && !body.equals("")) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
        
    }
    
    protected class MessageDeliveryPacketListener implements PacketListener {

        @Override
        public void processPacket(Stanza packet)
                throws SmackException.NotConnectedException {
            
            Log.d(TAG, "MessageDeliveryPacketListener processPacket:" + packet);
            
            ExtensionElement extension = packet.getExtension("urn:xmpp:receipts");
            // The cast assumes the receipts extension is a MessageDeliveryExtension, and the
            // filter has already guaranteed that it is present. Null or empty ids are ignored.
            String id = ((MessageDeliveryExtension) extension).getId();
            if (id != null && id.length() > 0) {
                onMessageDelivered(id);
            }
        }
        
    }
    
}
