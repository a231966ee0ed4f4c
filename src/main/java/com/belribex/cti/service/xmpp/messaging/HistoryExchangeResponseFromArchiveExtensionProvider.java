/*
 * Turns archive IQ payloads into HistoryExchangeFromArchiveExtension objects, with one provider
 * instance per child element name. Smack calls parse, which runs parseHistoryResponse, and the
 * mode picks a branch. fin yields an answer holding completeness, last id and count. query yields
 * an answer holding chat entries. chat yields a receiver holding Messages built from from, to and
 * body children. Any other mode returns null. The chat branch reads account details from
 * LinphoneManager to turn both parties into JIDs.
 */
package com.belribex.cti.service.xmpp.messaging;

import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.IQProvider;
import org.linphone.LinphoneManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HistoryExchangeResponseFromArchiveExtensionProvider extends IQProvider{

	/**
	 * Set once at construction. HistoryExchangeManager passes the
	 * HistoryExchangeFromArchiveExtension constants themselves.
	 */
	private String mode = "query";
	
	public HistoryExchangeResponseFromArchiveExtensionProvider(String mode) {
		this.mode = mode;
	}
	
	public IQ parseExtension(XmlPullParser parser)
			throws XmlPullParserException, IOException, SmackException {
			Log.d("HistoryExchangeResponseFromArchiveExtensionProvider", "start extension");
			HistoryExchangeFromArchiveExtension extension = parseHistoryResponse(parser);
			
			Log.d("HistoryExchangeResponseFromArchiveExtensionProvider", "extension: "+extension);
			
	        return extension;
	}
	
	protected HistoryExchangeFromArchiveExtension parseHistoryRequest(XmlPullParser parser){
		String time = parser.getAttributeValue(null, "time");
		
		return HistoryExchangeFromArchiveExtension.createRequestExtension(time);
	}
	 
	protected HistoryExchangeFromArchiveExtension parseHistoryResponse(XmlPullParser parser) throws IOException, XmlPullParserException{
		HistoryExchangeFromArchiveExtension res = null;
		if(mode == HistoryExchangeFromArchiveExtension.ELEMENT_FIN){
			res = HistoryExchangeFromArchiveExtension.createRequestExtension(mode);
			// Walks events from the fin start tag to its end tag. It keeps the previous event's
			// name so a text event can be tied to the element just opened.
			int eventType = parser.getEventType();
			String previousName = null;
			String name = parser.getName();
			do {
				if(eventType == XmlPullParser.START_TAG && HistoryExchangeFromArchiveExtension.ELEMENT_FIN.equals(name)) {
					String complete = parser.getAttributeValue(null, "complete");
					// Completeness defaults to true, so an absent attribute or any value but
					// "false" marks the result complete.
					if(!"false".equals(complete))
						res.setComplete(true);
				} else if(eventType == XmlPullParser.TEXT){
					// Text inside last becomes the paging cursor, stored through setWith, and text
					// inside count becomes the reported total.
					if("last".equals(previousName)){
						String with = parser.getText();
						res.setWith(with);
					} else if("count".equals(previousName)){
						String count = parser.getText();
						res.setCount(count);
					}
				}
				eventType = parser.next();
				previousName = name;
				name = parser.getName();
			} while (eventType != XmlPullParser.END_TAG || !HistoryExchangeFromArchiveExtension.ELEMENT_FIN.equals(name));
			
		} else if(mode == HistoryExchangeFromArchiveExtension.HISTORY_QUERY){
			res = HistoryExchangeFromArchiveExtension.createRequestExtension(mode);
			
			// Collects consecutive chat children, skipping text events and chat end tags. The
			// first other element ends the list.
			do {
				parser.next();
				String name = parser.getName();
				String namespace = parser.getNamespace();
				if(parser.getEventType() == XmlPullParser.TEXT || (parser.getEventType() == XmlPullParser.END_TAG && name.equals(HistoryExchangeFromArchiveExtension.ELEMENT_CHAT))) {
					continue;
				} else if(name.equals(HistoryExchangeFromArchiveExtension.ELEMENT_CHAT) && namespace.equals(HistoryExchangeFromArchiveExtension.NS)) {
					String with = parser.getAttributeValue(null, "with");
					String start = parser.getAttributeValue(null, "start");
					String version = parser.getAttributeValue(null, "version");
					res.addListItem(with, start, version);
				} else {
					break;
				}
			} while (true);
		} else if(mode == HistoryExchangeFromArchiveExtension.ELEMENT_CHAT){
			String name = parser.getName();
			String namespace = parser.getNamespace();
			// Only a chat element in the archive namespace is parsed. Otherwise res stays null.
			if(name.equals(HistoryExchangeFromArchiveExtension.ELEMENT_CHAT) && namespace.equals(HistoryExchangeFromArchiveExtension.NS)) {
				// The pattern ends with a literal Z followed by a zone field, so "+0000" is
				// appended to each utc value to read it as UTC.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'Z");
				
				String jid = LinphoneManager.getInstance().mDetails.getJid();
				String domain = LinphoneManager.getInstance().mDetails.getExtension();
				if(jid == null){
					if(!domain.contains("@belribex")){
						domain+="@belribex";
					}
				} else {
					domain = LinphoneManager.getInstance().mDetails.getJidFromExtension(domain);
				}
				
				List<Message> messages = new LinkedList<Message>();
				
				// The partner JID gets the same treatment as domain: the suffix is appended with
				// no stored JID, and otherwise getJidFromExtension maps it.
				String with = parser.getAttributeValue(null, "with");
				if(jid == null){
					if(!with.contains("@belribex")){
						with+="@belribex";
					}
				} else {
					with = LinphoneManager.getInstance().mDetails.getJidFromExtension(with);
				}
				
				String direction = null;
				String id = null;
				String utc = null;
				String text;
				boolean newReq = false;
				// from and to elements set the direction, id and utc for the next body, and body
				// builds a Message. Any other element name ends the loop.
				do {
					parser.next();
					name = parser.getName();
					namespace = parser.getNamespace();
					if(parser.getEventType() == XmlPullParser.TEXT){
						continue;
					} else if(name.equals("from")){
						direction = name;
						id = parser.getAttributeValue(null, "id");
						utc = parser.getAttributeValue(null, "utc");
					} else if(name.equals("to")){
						direction = name;
						id = parser.getAttributeValue(null, "id");
						utc = parser.getAttributeValue(null, "utc");
					} else if(name.equals("body")){
						text = parser.nextText();
						Message message = new Message();
						message.setPacketID(id);
						try {
							// Trims extra fraction digits to three: ":00.123456Z" becomes
							// ":00.123Z+0000" before parsing.
							message.setWhen(sdf.parse(utc.replaceFirst("(\\.\\d{3})\\d+", "$1")+"+0000"));
						} catch (Exception e) {
							e.printStackTrace();
							// A body whose utc cannot be parsed is dropped, and the loop
							// continues.
							continue;
						}
						// "from" means the partner sent the message, so the partner is the sender
						// and the own JID the recipient. "to" reverses them.
						if(direction.equals("from")){
							message.setFrom(with);
							message.setTo(domain);
						} else {
							message.setTo(with);
							message.setFrom(domain);
						}
						
						message.setType(Message.Type.chat);
						message.setBody(text);
						
						messages.add(message);
					} else {
						// Wraps the collected messages in a receiver and stores the partner JID,
						// which the manager reports as from.
						newReq = true;
						res = HistoryExchangeFromArchiveExtension.createReceiverExtension(messages);
						((HistoryExchangeReceiverFromArchiveExtension)res).setChatExtension(with);
					}
				} while (!newReq);
			}
		}
		return res;
    }
	
	@Override
	public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
			SmackException {
		return parseExtension(parser);
	}
}
