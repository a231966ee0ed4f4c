/*
 * Chat message model that carries text or a shared-file description, plus delivery, read,
 * forwarded and history flags. Incoming Smack packets feed it through setFileFields, which reads
 * file attributes either from an HTML link in the body or from the packet's own file fields. For
 * storage, getFileData packs the six file fields into one semicolon string, and loadFileData
 * unpacks that string from body. getBody and toString render a file as its name plus a readable
 * size, so equals and hashCode compare that rendering. toMsgPacketHist turns a stored message back
 * into a chat packet tagged for history exchange.
 */
package com.belribex.cti.data;

import android.text.Html;

import com.belribex.cti.service.xmpp.messaging.HistoryExchangeRequestExtension;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;

public class Message {
	private String url;
	private String thumbnail;
	private String fileNname;
	private String size;
	private String fileType;

	/**
	 * Numeric codes 1 and 2 let a direction be stored as an int; fromInt throws
	 * IllegalArgumentException for any other value, such as 0.
	 */
	public static enum Direction {
		INCOMING(1), OUTGOING(2);

		int value;

		Direction(int value) {
			this.value = value;
		}

		public static int asInt(Direction direction) {
			return direction.value;
		}

		public static Direction fromInt(int value) {
			switch (value) {
			case 1:
				return INCOMING;
			case 2:
				return OUTGOING;
			default:
				throw new IllegalArgumentException("Unsupported \"" + value + "\" direction.");
			}
		}
	}
	
	/**
	 * Copies only id, direction, time and body. The body comes from getBody, so a file message
	 * yields its name-and-size text, and the file fields and flags start at their defaults.
	 */
	public Message(Message msg, boolean received) {
		this.id = msg.getId();
		this.direction = msg.getDirection();
		this.when = msg.getWhen();
		this.body = msg.getBody();
		this.received = received;
	}

	public Message(String id, Direction direction, Date when, 
			String body, boolean received) {
		this.id = id;
		this.direction = direction;
		this.when = when;
		// "\r\n" is replaced before "\n" so a Windows line break becomes one "<br>" instead of
		// leaving a stray "\r"; for example "a\r\nb" becomes "a<br>b".
		this.body = body != null ? body.replace("###lt###", "<").replace(
				"###gt###", ">").replace("\r\n", "<br>").replace("\n", "<br>")
				: body;
		this.received = received;
	}

	protected String id;
	protected Direction direction;
	protected Date when;
	protected String body;
	protected boolean delivery = false;
	protected boolean received;
	private boolean isFile;
	private boolean isDisplayedMarker = false;
	/**
	 * Starts true, so a message counts as delivered to the server until set otherwise.
	 */
	private boolean deliveredToServer = true;
	private long colId = 0;
	private boolean isForwarded = false;
	private boolean isHistory = false;

	/**
	 * Receipt-style constructor: direction, time and body stay null, so toString shows null for
	 * them.
	 */
	public Message(String id, boolean delivery, boolean received) {
		this.id = id;
		this.delivery = delivery;
		this.received = received;
	}

	public void setHistory(boolean isHistory) {
		this.isHistory = isHistory;
	}

	public boolean isHistory() {
		return this.isHistory;
	}

	public void setForwarded(boolean isForwarded) {
		this.isForwarded = isForwarded;
	}

	public boolean isForwarded() {
		return this.isForwarded;
	}

	public void setColId(long id) {
		this.colId = id;
	}

	public long getColId() {
		return colId;
	}

	public void setDeliveredToServer(boolean b) {
		this.deliveredToServer = b;
	}

	public boolean isDeliveredToServer() {
		return deliveredToServer;
	}

	private String fileSavePath;

	public void setFileSavePath(String path) {
		this.fileSavePath = path;
	}

	public String getFileSavePath() {
		return fileSavePath;
	}

	public boolean isDisplayedMarker() {
		return isDisplayedMarker;
	}

	public void setDisplayedMarker(boolean isDisplayedMarker) {
		this.isDisplayedMarker = isDisplayedMarker;
	}

	public void setFileFields(org.jivesoftware.smack.packet.Message mes) {
		String body = mes.getBody();
		try {
			// A body treated as a file link must contain all three markers. The placeholders are
			// restored and the body is URL-decoded, then the title, href, size, type and thumbnail
			// values are each cut out between their opening quote and the next quote.
			if (body.contains("class=") && body.contains("href=") &&
					body.contains("module_chat_file_links_in_chat")) {
				try {
					body = body.replace("###lt###", "<").replace("###gt###", ">");
					body = URLDecoder.decode(body, "UTF-8");
					int istart = body.indexOf("title=\"") + "title=\"".length();
					int istop = body.indexOf("\"", istart);
					this.fileNname = body.substring(istart, istop);

					istart = body.indexOf("href=\"") + "href=\"".length();
					istop = body.indexOf("\"", istart);
					this.url = body.substring(istart, istop);
			
					istart = body.indexOf("size=\"") + "size=\"".length();
					istop = body.indexOf("\"", istart);
					this.size = body.substring(istart, istop);

					istart = body.indexOf("type=\"") + "type=\"".length();
					istop = body.indexOf("\"", istart);
					this.fileType = body.substring(istart, istop);

					istart = body.indexOf("thumbnail=\"") + "thumbnail=\"".length();
					istop = body.indexOf("\"", istart);
					this.thumbnail = body.substring(istart, istop);

					this.isFile = true;
					// Returning here skips the forwarded flag and the displayed-marker check
					// below. Any exception during the parse falls through to copying the packet's
					// own file fields instead.
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.isForwarded = mes.isForwarded();
		this.isFile = mes.isFile();
		this.url = mes.getUrl();
		this.thumbnail = mes.getThumbnail();
		this.fileNname = mes.getFileNname();
		this.size = mes.getSize();
		this.fileType = mes.getFileType();
		// A displayed chat marker on the packet makes isReceived report true.
		ExtensionElement displayed = mes.getExtension(ChatMarkersElements.DisplayedExtension.ELEMENT, ChatMarkersElements.NAMESPACE);
		if (displayed instanceof ChatMarkersElements.DisplayedExtension) {
			this.isDisplayedMarker = true;
		}     
	}

	public String getFileData() {
		String fileData = "";
		try {
			fileData = (url != null && !url.isEmpty() ? URLEncoder.encode(url, "utf-8") : " ") + ";";
			fileData += (thumbnail != null && !thumbnail.isEmpty() ? URLEncoder.encode(thumbnail, "utf-8") : " ") + ";";
			fileData += (fileNname != null && !fileNname.isEmpty() ? URLEncoder.encode(fileNname, "utf-8") : " ") + ";";
			fileData += (size != null && !size.isEmpty() ? URLEncoder.encode(size, "utf-8") : " ") + ";";
			fileData += (fileType != null && !fileType.isEmpty() ? URLEncoder.encode(fileType, "utf-8") : " ") + ";";
			fileData += (fileSavePath != null && !fileSavePath.isEmpty() ? URLEncoder.encode(fileSavePath, "utf-8") : " ");     
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return fileData;
	}

	public void loadFileData() {
		try {
			// Reads the layout written by getFileData back from body. Space placeholders decode to
			// " ", not null, except size, which is trimmed back to empty so it is never parsed as
			// a number. Whatever the field count, the message is marked as a file.
			String[] dataItems = this.body.split(";");
			if(dataItems.length >= 1) {
				this.url = URLDecoder.decode(dataItems[0], "utf-8");
			}
			if(dataItems.length >= 2) {
				this.thumbnail = URLDecoder.decode(dataItems[1], "utf-8");
			}
			if(dataItems.length >= 3) {
				this.fileNname = URLDecoder.decode(dataItems[2], "utf-8");
			}
			if(dataItems.length >= 4) {
				this.size = URLDecoder.decode(dataItems[3], "utf-8").trim();
			}
			if(dataItems.length >= 5) {
				this.fileType = URLDecoder.decode(dataItems[4], "utf-8");
			}
			if(dataItems.length >= 6) {
				this.fileSavePath = URLDecoder.decode(dataItems[5], "utf-8");
			}

			this.isFile = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public boolean isFile() {
		return isFile;
	}

	public boolean isOversized() {
		if (isFile) {
			try {
				File file = new File(fileSavePath);
				// The limit is 104857600 bytes, which is 100 × 1024 × 1024. A null save path
				// throws inside the try and yields false.
				if (file.exists() && file.length() >= 104857600) {
					return true;
				}		
			} catch (Exception e) {
			}
		}
		return false;
	}

	public void setFile(boolean isFile) {
		this.isFile = isFile;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setFileNname(String fileNname) {
		this.fileNname = fileNname;
	}

	public String getFileNname() {
		return fileNname;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getSize() {
		return size;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileType() {
		return fileType;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Direction getDirection() {
		return direction;
	}

	public Date getWhen() {
		return when;
	}

	public void setWhen(Date when) {
		this.when = when;
	}

	public String getBody() {
		if(isFile) {
			// Only a non-empty size adds the second line; for example, name "a.pdf" with size
			// "2048" gives "a.pdf<br>2.0 KB".
			return getSize() != null && !getSize().isEmpty() ? fileNname + "<br>" + fileSizeString() : fileNname;
		}
		return body;
	}

	private String fileSizeString() {
		String fileSize = "";
		if(getSize() != null && !getSize().isEmpty()) {
			// size must be a decimal byte count, or Long.parseLong throws NumberFormatException
			// out of getBody and toString.
			long size = Long.parseLong(getSize());
			if(size < 1024) {
				fileSize = size + " B";
			} else if (size >= 1024 && size < (1024 * 1024)) {
				String sizeF = String.valueOf(((float)size) / 1024);
				// Keeps one digit after the point by cutting rather than rounding: 1100 bytes is
				// 1.074 KB and shows as "1.0 KB".
				sizeF = sizeF.substring(0, sizeF.indexOf(".")+2);
				fileSize = sizeF + " KB";
			} else {
				String sizeF = String.valueOf(((float)size) / (1024 * 1024));
				sizeF = sizeF.substring(0, sizeF.indexOf(".")+2);
				fileSize = sizeF + " MB";
			}
		}
		return fileSize;
	}

	public String getTextBody() {
		// Html.fromHtml drops tags and turns the "<br>" inserted by the constructor back into line
		// breaks.
		return Html.fromHtml(body).toString();
	}

	public boolean isReceived() {
		// A displayed marker also counts as received even when the received flag is false.
		return received || isDisplayedMarker;
	}

	public void setReceived(boolean received) {
		this.received = received;
	}

	public org.jivesoftware.smack.packet.Message toMsgPacketHist(String to, String my_jid) {
		org.jivesoftware.smack.packet.Message msgOut = new org.jivesoftware.smack.packet.Message();
		// Uses the raw body field, not the file rendering from getBody.
		msgOut.setBody(body);
		msgOut.setPacketID(getId());
		if(isFile()) {
			msgOut.setFile(true);
			msgOut.setFileNname(getFileNname());
			msgOut.setFileType(getFileType());
			msgOut.setThumbnail(getThumbnail());
			msgOut.setSize(getSize());
			msgOut.setUrl(getUrl());
		}
		// Any direction other than INCOMING, null included, is sent from my_jid to the peer;
		// incoming messages swap the two.
		if(getDirection() != Message.Direction.INCOMING) {
			msgOut.setTo(to);
			msgOut.setFrom(my_jid);
		} else {
			msgOut.setTo(my_jid);
			msgOut.setFrom(to);
		}
		msgOut.setWhen(when);
		msgOut.setType(org.jivesoftware.smack.packet.Message.Type.chat);
		// when must be non-null; its epoch milliseconds become the history extension's value.
		msgOut.addExtension(new HistoryExchangeRequestExtension(Long.toString(when.getTime())));
		return msgOut;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof Message) {
			Message ex = (Message) o;
			// Equality rests on toString, so id, direction, time and rendered body must match,
			// while flags such as received are ignored.
			return this.toString().equals(ex.toString());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}

	@Override
	public String toString() {
		return "Message{id='" + id + ", direction=" + direction + ", when=" + when + ", body='" + getBody() +"}";
	}

}
