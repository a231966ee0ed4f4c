/*
 * Parses the custom history extension carried inside chat messages into HistoryExchangeExtension
 * objects. Smack calls parse, which hands off to parseExtension. There the "type" attribute
 * chooses between a request, which holds only a time attribute, and a response, which holds a flat
 * run of item children. Both branches pass their data to the static factories of
 * HistoryExchangeExtension, and any other type value yields null.
 */
package com.belribex.cti.service.xmpp.messaging;

import android.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HistoryExchangeExtensionProvider extends ExtensionElementProvider {
	public ExtensionElement parseExtension(XmlPullParser parser) throws XmlPullParserException, IOException,
			SmackException {
			Log.d("HistoryExchangeExtensionProvider", "start extension");
			HistoryExchangeExtension extension = null;
			// Precondition: the element carries a type attribute. Values other than get or result
			// leave extension null.
			String type = parser.getAttributeValue(null, "type");
			if(type.equals("get")){
				extension = parseHistoryRequest(parser);
			} else if(type.equals("result")) {
				extension = parseHistoryResponse(parser);
			}
			
			Log.d("HistoryExchangeExtensionProvider", "extension: "+extension);
			
	        return extension;
	}
	
	protected HistoryExchangeExtension parseHistoryRequest(XmlPullParser parser){
		String time = parser.getAttributeValue(null, "time");
		
		return HistoryExchangeExtension.createRequestExtension(time);
	}
	 
	protected HistoryExchangeExtension parseHistoryResponse(XmlPullParser parser) throws IOException, XmlPullParserException{
		List<Message> messages = new LinkedList<Message>();
		// Advances one parser event at a time and keeps going while the current event is named
		// item. The first event with any other name ends the list.
		do{
			parser.next();
			if(parser.getName().equals("item")) {
				String id = parser.getAttributeValue(null, "id");
				String delivered = parser.getAttributeValue(null, "readed");
				String from = parser.getAttributeValue(null, "from");
				String time = parser.getAttributeValue(null, "time");
				// Items missing id, from or time are skipped, and nextText consumes their body so
				// the loop resumes after that item.
				if(id == null || from == null || time == null) {
					parser.nextText();
					continue;
				}
				Message message = new Message();
				message.setPacketID(id);
				// time is decimal epoch milliseconds. A non-numeric value throws
				// NumberFormatException out of the parser.
				message.setWhen(new Date((Long.valueOf(time))));
				message.setFrom(from);
				message.setType(Message.Type.chat);
				message.setBody(parser.nextText());
				
				// Only readed="1" attaches a MessageDeliveryExtension. An absent or different
				// value leaves the message unmarked.
				if(delivered != null && delivered.equals("1"))
					message.addExtension(new MessageDeliveryExtension());
				
				messages.add(message);
			} else {
				break;
			}
		}while(true);
		return HistoryExchangeExtension.createResponseExtension(messages);
	}
	
	@Override
	public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
			SmackException {
		return parseExtension(parser);
	}
}
