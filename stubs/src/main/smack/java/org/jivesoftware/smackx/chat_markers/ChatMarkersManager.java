/*
 * Registers the displayed-marker parser when the class loads, and keeps one manager per connection
 * that announces the chat-markers feature in service discovery.
 */
package org.jivesoftware.smackx.chat_markers;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;

/**
 * Stand-in for the changed Smack's XEP-0333 chat markers manager (own code, not in Smack 4.1.9):
 * registers the parser for incoming markers and announces the feature on each connection.
 */
public final class ChatMarkersManager extends Manager {

	private static final Map<XMPPConnection, ChatMarkersManager> INSTANCES = new WeakHashMap<XMPPConnection, ChatMarkersManager>();

	static {
		ProviderManager.addExtensionProvider(ChatMarkersElements.DisplayedExtension.ELEMENT, ChatMarkersElements.NAMESPACE,
				new ChatMarkersElements.DisplayedExtension.Provider());
	}

	public static synchronized ChatMarkersManager getInstanceFor(XMPPConnection connection) {
		ChatMarkersManager manager = INSTANCES.get(connection);
		if (manager == null) {
			manager = new ChatMarkersManager(connection);
			INSTANCES.put(connection, manager);
		}
		return manager;
	}

	private ChatMarkersManager(XMPPConnection connection) {
		super(connection);
		ServiceDiscoveryManager.getInstanceFor(connection).addFeature(ChatMarkersElements.NAMESPACE);
	}
}
