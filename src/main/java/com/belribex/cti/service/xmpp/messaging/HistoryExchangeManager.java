/*
 * Runs chat-history sync over one XMPP connection, either peer to peer through the custom message
 * extension or through server archive IQ queries. The static block registers parsers so incoming
 * XML becomes the types that the two filter/listener pairs here recognise.
 * sendHistoryExchangeRequest picks the archive or peer path from account details. Archive replies
 * come in pages, and each fin either starts a request for the next page or, once complete, records
 * the sync time. historyRequestMap links outgoing IQ ids to the requested user across these
 * asynchronous replies, and results fan out to HistoryExchangeListener instances.
 */
package com.belribex.cti.service.xmpp.messaging;

import com.belribex.cti.ChatFragment;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.mediastream.Log;

public class HistoryExchangeManager {
	public static final String TAG = "HistoryExchangeManager";
	
	static {
		// Registered once when the class loads, before any manager attaches listeners. The four IQ
		// registrations share one provider class that differs only by the element name passed in.
		ProviderManager.addExtensionProvider(
				"history", 
				"urn:belribex:history", 
				new HistoryExchangeExtensionProvider());
		
		ProviderManager.addIQProvider(HistoryExchangeFromArchiveExtension.HISTORY_QUERY, 
				HistoryExchangeFromArchiveExtension.NS, 
				new HistoryExchangeResponseFromArchiveExtensionProvider(HistoryExchangeFromArchiveExtension.HISTORY_QUERY));
		
		ProviderManager.addIQProvider(HistoryExchangeFromArchiveExtension.ELEMENT_RETRIEVE, 
				HistoryExchangeFromArchiveExtension.NS, 
				new HistoryExchangeResponseFromArchiveExtensionProvider(HistoryExchangeFromArchiveExtension.ELEMENT_RETRIEVE));
		
		ProviderManager.addIQProvider(HistoryExchangeFromArchiveExtension.ELEMENT_CHAT, 
				HistoryExchangeFromArchiveExtension.NS, 
				new HistoryExchangeResponseFromArchiveExtensionProvider(HistoryExchangeFromArchiveExtension.ELEMENT_CHAT));
		
		ProviderManager.addIQProvider(HistoryExchangeFromArchiveExtension.ELEMENT_FIN, 
				HistoryExchangeFromArchiveExtension.NS, 
				new HistoryExchangeResponseFromArchiveExtensionProvider(HistoryExchangeFromArchiveExtension.ELEMENT_FIN));
	}
	
	protected XMPPConnection connection;
	/**
	 * Listeners are notified in registration order, and a listener added twice is notified twice.
	 */
	protected List<HistoryExchangeListener> historyListeners = new LinkedList<HistoryExchangeListener>();
	protected HistoryExchangePacketFilter historyPacketFilter = new HistoryExchangePacketFilter();
	protected PacketListener historyPacketListener = new HistoryExchangePacketListener();
	protected HistoryExchangePacketFromHistoryFilter historyPacketFilterArchive = new HistoryExchangePacketFromHistoryFilter();
	protected PacketListener historyPacketListenerArchive = new HistoryExchangePacketFromHistoryListener();
	private Time updateDelay;
	/**
	 * Maps each outgoing archive IQ id to the user it asked for, either a JID or ALL_HISTORY. Fin
	 * handling reads this back to chain the next page or to store the sync time.
	 */
	private Map<String, String> historyRequestMap = new HashMap<String, String>(); 
	
	public HistoryExchangeManager(XMPPConnection con){
		this.connection = con;
		
		// Both pairs are attached at construction and not removed here. Each listener sees only
		// stanzas its filter accepts.
		connection.addPacketListener(historyPacketListener, historyPacketFilter);
		connection.addPacketListener(historyPacketListenerArchive, historyPacketFilterArchive);
	}
	
	public void addHistoryExchangeListener(HistoryExchangeListener l){
		historyListeners.add(l);
	}
	
	public void removeHistoryExchangeListener(HistoryExchangeListener l){
		historyListeners.remove(l);
	}
	
	protected void fireHistoryReceived(String from, List<Message> messages){
		for(HistoryExchangeListener l : historyListeners){
			l.onHistoryReceived(from, messages);
		}
	}

	protected void fireHistoryRequested(String from, String time){
		for(HistoryExchangeListener l : historyListeners){
			l.onHistoryRequested(from, time);
		}
	}
	
	/**
	 * The from passed on is the partner JID stored by the parser through setChatExtension, not the
	 * stanza sender.
	 */
	protected void fireHistoryFromArchiveReceived(HistoryExchangeReceiverFromArchiveExtension packet){
		Log.i("fireHistoryFromArchiveReceived: "+packet);

		fireHistoryReceived(packet.getChatExtension(), packet.getMessages());
	}
	
	protected void fireHistoryFromArchiveRequested(HistoryExchangeAnswerFromArchiveExtension packet){
		// Only fin replies are acted on. Query and retrieve answers pass through without effect.
		if(HistoryExchangeFromArchiveExtension.ELEMENT_FIN.equals(packet.getChildElementName())){
			try {
				// A complete result ends paging. With chat markers on, it also registers the user
				// with PubSubManager and may store the sync time. Any exception here is printed
				// and the method returns.
				if(packet.isComplete()){
					if(LinphonePreferences.isChatMarkersSupport(LinphoneManager.getContext())){
						// Finds the requested user by the reply id, reduces it to a username, and
						// reads that user's time from ChatFragment.updateHistoryTime.
						String requestKey = historyRequestMap.get(packet.getPacketID());
						String from = LinphoneUtils.getUsernameFromAddress(requestKey);
						long lastDate = ChatFragment.updateHistoryTime.get(from);
						try {
							// A PubSubManager failure is ignored so the sync time can still be
							// saved.
							PubSubManager.getInstance().addExtRequestedHistory(from);
						} catch (Exception e) {
						}
						
						// Saves only when count is not "0". For example, count "12" stores
						// lastDate, while "0" keeps the earlier sync time.
						if(!"0".equals(packet.getCount()))
							LinphonePreferences.instance().setHistoryLastSync(from, lastDate);
					}
					
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
									
			// An incomplete result that carries a last item id leads to a request for the next
			// page. Without one, paging stops.
			if(packet.getWith() != null){
				Log.i("fireHistoryFromArchiveReceived: "+packet);
				// request the next page of the archive after the last received item
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							String stanza = packet.getPacketID();
							// Only replies to a tracked request continue. All entries for that
							// user are removed first so each chain keeps just the id that the new
							// request adds.
							String from = historyRequestMap.get(stanza);
							if(from != null){
								Iterator<Map.Entry<String, String>> iter = historyRequestMap.entrySet().iterator();
								while (iter.hasNext()) {
									Map.Entry<String, String> item = iter.next();
									if(item.getValue().equals(from)){
										iter.remove();
									}
								}
								String with = packet.getWith();
								// The first 13 characters of the last id become the time argument,
								// which sendHistoryArchiveRequest parses as long milliseconds. The
								// full id is the paging cursor. If that prefix is not numeric, the
								// exception is printed and paging stops.
								if(with.length() > 13) with = with.substring(0, 13);
								sendHistoryArchiveRequest(from, with, packet.getWith());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Answers a peer's request by sending a chat message to username, sent from domain, that wraps
	 * the messages in a response extension. Send failures are only printed.
	 */
	public void sendHistoryResponse(String username, String domain, List<Message> messages){
		Message msg = new Message(username);
		msg.setFrom(domain);
		msg.setType(Message.Type.chat);
		msg.addExtension(HistoryExchangeExtension.createResponseExtension(messages));
		try {
			connection.sendPacket(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends one archive query page, but only when the account saves chat history. Own and partner
	 * addresses are turned into JIDs: with no stored JID the fixed domain suffix is appended if
	 * absent, and otherwise getJidFromExtension maps them.
	 */
	private void sendHistoryArchiveRequest(String username, String time, String reqId){
		try {
			String jid = LinphoneManager.getInstance().mDetails.getJid();
			boolean isHistorySaveSupport = LinphoneManager.getInstance().mDetails.isSaveChatHistory();
			if(isHistorySaveSupport){
				String timestamp = "" + System.currentTimeMillis();
				String domain = LinphoneManager.getInstance().mDetails.getExtension();
				if(jid == null){
					if(!domain.contains("@belribex")){
						domain+="@belribex";
					}
				} else {
					domain = LinphoneManager.getInstance().mDetails.getJidFromExtension(domain);
				}
					
				HistoryExchangeFromArchiveExtension extension = HistoryExchangeFromArchiveExtension.createRequestExtension(HistoryExchangeFromArchiveExtension.HISTORY_QUERY);
				// Combines own address and current milliseconds so each request id is distinct.
				// Fin replies are matched back through this id.
				String id = "archive_"+domain+"_"+timestamp;
				extension.setStanzaId(id);
				extension.setType(IQ.Type.set);
				// Formats start in UTC with milliseconds and a literal Z, from the
				// epoch-millisecond time argument.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					
				extension.setStart(sdf.format(new Date(Long.parseLong(time))));
				extension.setAfterReqId(reqId);
				// A null username or ALL_HISTORY leaves out the with field, so the query covers
				// every conversation. The map then records ALL_HISTORY.
				if(username != null && !username.equals("ALL_HISTORY")){
					if(jid == null){
						if(!username.contains("@belribex")){
							username+="@belribex";
						}
					} else {
						username = LinphoneManager.getInstance().mDetails.getJidFromExtension(username);
					}
					extension.setWith(username);
				} else {
					username = "ALL_HISTORY";
				}
					
				Log.d("sendHistoryExchangeRequest - data: "+extension.getStart()+"   with: "+username);
				// Recorded before sending so the reply handler can find the request.
				historyRequestMap.put(id, username);
				connection.sendStanza(extension);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts history sync. In archive mode the start moves back by depthSeconds: time "100000"
	 * with depthSeconds 30 becomes "70000", and the first page is requested with no cursor.
	 * Otherwise a peer request carrying the unchanged time goes to username. Any exception, such
	 * as a non-numeric time, is logged and swallowed.
	 */
	public void sendHistoryExchangeRequest(String username, String time, int depthSeconds){
		//get all history from last time
		try {
			String jid = LinphoneManager.getInstance().mDetails.getJid();
			boolean isHistorySaveSupport = LinphoneManager.getInstance().mDetails.isSaveChatHistory();
			if(isHistorySaveSupport){
				long nTime = Long.parseLong(time);
				// 1000L keeps the multiplication in long arithmetic.
				nTime -= depthSeconds*1000L;
				time = Long.toString(nTime);
				sendHistoryArchiveRequest(username, time, null);
			} else {
				// The peer path needs a recipient, so nothing is sent for a null username.
				if(username != null){
					Message msg = new Message(username);
					msg.setType(Message.Type.chat);
					String domain = LinphoneManager.getInstance().mDetails.getExtension();
					if(jid == null){
						if(!domain.contains("@belribex")){
							domain+="@belribex";
						}
					} else {
						domain = LinphoneManager.getInstance().mDetails.getJidFromExtension(domain);
					}
					msg.setFrom(domain);
					msg.addExtension(HistoryExchangeExtension.createRequestExtension(time));
					connection.sendPacket(msg);
				}
			}
			// The reduced username is added to the stored exchanged-users set only if it is not
			// already there.
			if(username != null){
				username = LinphoneUtils.getUsernameFromAddress(username);
				if(!LinphonePreferences.instance().getHistoryExchangedUsers().contains(username))
					LinphonePreferences.instance().setHistoryExchangedUsers(username, true);
			}
		} catch (Exception e) {
			Log.d("Warning Exception");
			e.printStackTrace();
		}
	}
	
	protected class HistoryExchangePacketFilter implements PacketFilter {
		
		@Override
		public boolean accept(Stanza packet) {
			// Accepts stanzas whose custom history extension was parsed into a
			// HistoryExchangeExtension by the registered provider.
			ExtensionElement ext = packet.getExtension("urn:belribex:history");
			return (ext != null) && (ext instanceof HistoryExchangeExtension);
		}
	}
	
	protected class HistoryExchangePacketFromHistoryFilter implements PacketFilter {
		
		@Override
		public boolean accept(Stanza packet) {
			// Every archive IQ built by the registered providers is a
			// HistoryExchangeFromArchiveExtension subclass.
			return (packet != null) && (packet instanceof HistoryExchangeFromArchiveExtension);
		}
	}
	
	protected class HistoryExchangePacketFromHistoryListener implements PacketListener {

		@Override
		public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			// Answer objects carry fin or listing results, and receiver objects carry archived
			// messages.
			if(packet instanceof HistoryExchangeAnswerFromArchiveExtension){
				fireHistoryFromArchiveRequested((HistoryExchangeAnswerFromArchiveExtension)packet);
			} else if(packet instanceof HistoryExchangeReceiverFromArchiveExtension){
				fireHistoryFromArchiveReceived((HistoryExchangeReceiverFromArchiveExtension)packet);
			}
			
		}
		
	}
	
	protected class HistoryExchangePacketListener implements PacketListener {

		@Override
		public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			ExtensionElement ext = packet.getExtension("urn:belribex:history");
	        // A request extension reports its time, and a response extension delivers its
	        // messages. In both cases the stanza sender is passed as from.
	        if (ext instanceof HistoryExchangeRequestExtension){
	        	fireHistoryRequested(packet.getFrom(), ((HistoryExchangeRequestExtension)ext).getTime());
	        } else if (ext instanceof HistoryExchangeResponseExtension){
	        	fireHistoryReceived(packet.getFrom(), ((HistoryExchangeResponseExtension)ext).getMessages());
	        }
		}
		
	}
}
