/*
 * Keeps chat messages in SQLite in step with the XMPP connection. Incoming stanzas, receipts, chat
 * markers and history become Message rows, are stored once per id and are then announced to
 * listeners. init attaches one shared XmppListener to the current connection and to every later
 * one; destroy undoes this and drops the singleton. Sending works the other way: the outgoing row
 * is stored first, then the stanza is sent, then the message is marked delivered to the server
 * once acknowledged. The unread cache mirrors incoming rows whose received flag is 0.
 */
package com.belribex.cti.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.TextUtils;
import android.os.Looper;

import com.belribex.PbxHelper;
import com.belribex.cti.ChatFragment;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.xmpp.Connection;
import com.belribex.cti.service.xmpp.SimpleConnectionListener;
import com.belribex.cti.service.xmpp.XMPPService;
import com.belribex.cti.service.xmpp.messaging.HistoryExchangeExtension;
import com.belribex.cti.service.xmpp.messaging.HistoryExchangeListener;
import com.belribex.cti.service.xmpp.messaging.MessageDeliveryExtension;
import com.belribex.cti.service.xmpp.messaging.MessageDeliveryListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jxmpp.util.XmppStringUtils;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneUtils;
import org.linphone.mediastream.Log;

/**
 * Chat store and sender: the messages table of DbHelper, the unread cache, the recents, and the
 * XMPP side (messages, receipts, chat markers, chat states, history). Listeners are told on the
 * main thread, lowest priority number first.
 */
public class MessagesDataSource {

	public static final String TAG = "MessagesDataSource";
	public static final String TABLE_NAME = "messages";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_COLLEAGUE = "colleague";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_EXTENSION = "extension";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_RECEIVED = "received";
	public static final String COLUMN_BODY = "body";
	/**
	 * Order matters: getMessageFromCursor reads the columns by index 0 to 5 in exactly this order.
	 * The extension column is written but never read back.
	 */
	private static final String[] COLUMNS = new String[] {COLUMN_ID, COLUMN_COLLEAGUE, COLUMN_TYPE, COLUMN_TIME, COLUMN_RECEIVED, COLUMN_BODY};

	/**
	 * The type column holds the direction (1 incoming, 2 outgoing) plus the kind of message.
	 */
	private static final int KIND_TEXT = 0;
	/**
	 * Kinds are multiples of 10, so type % 10 gives the direction and type minus that remainder
	 * gives the kind. For example, an outgoing file is stored as 10 + 2 = 12.
	 */
	private static final int KIND_FILE = 10;
	private static final int KIND_POSTIT = 20;

	/**
	 * A post-it travels as a chat message carrying this empty element.
	 */
	public static final String POSTIT_ELEMENT = "postit";
	/**
	 * Checked together with POSTIT_ELEMENT in toMessage to rebuild a PostIt when one arrives.
	 */
	public static final String POSTIT_NAMESPACE = "urn:belribex:postit";

	/**
	 * destroy clears this, so the next getInstance builds a fresh instance.
	 */
	private static MessagesDataSource instance;

	/**
	 * Incoming messages not read yet, by colleague id.
	 */
	public final Map<Long, List<Message>> unreadMessages = new HashMap<Long, List<Message>>();

	private Context context;
	private SQLiteDatabase database;
	/**
	 * Every fire method posts here, so listeners always run on the main thread, whatever thread
	 * the stanza arrived on.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Kept sorted by priority and guarded by its own monitor. It is copied before each
	 * notification, so a listener can add or remove itself while being called.
	 */
	private final List<Registration> listeners = new ArrayList<Registration>();
	/**
	 * Newest first. addNewRecent removes a colleague before adding it again, so by Colleague
	 * equality each colleague appears at most once.
	 */
	private final List<Colleague> newRecents = new LinkedList<Colleague>();
	private XMPPService xmppService;
	/**
	 * The one connection the listener is attached to. Senders copy it into a local first, because
	 * attach and detach can replace it from another thread.
	 */
	private Connection connection;
	private final XmppListener xmppListener = new XmppListener();

	private MessagesDataSource(Context context) {
		this.context = context;
		// Opened once; every query and write in this class goes through this handle.
		this.database = DbHelper.getInstance(context).getWritableDatabase();
	}

	/**
	 * Creates the instance on first use. Later calls ignore their context argument.
	 */
	public static MessagesDataSource getInstance(Context context) {
		if (instance == null) {
			instance = new MessagesDataSource(context);
		}
		return instance;
	}

	/**
	 * Must run before anything is sent. Until a connection is attached, sendPacket and the other
	 * senders return without sending.
	 */
	public void init(ObserverService observerService) {
		xmppService = observerService.getXMPPService();
		xmppService.addSimpleConnectionListener(xmppListener);
		// Registered at connect time, before login, so offline messages are not missed
		XMPPConnectionRegistry.addConnectionCreationListener(xmppListener);
		if (xmppService.getConnection() != null) {
			// A connection that already exists was created before the registry listener was added,
			// so it is attached here directly.
			attach(xmppService.getConnection());
		}
		// Rebuilds the cache from stored rows, so messages left unread in an earlier session are
		// counted.
		updateUnreadedMessageCache();
	}

	/**
	 * Undoes init: first it stops hearing about new connections, then it removes the listeners
	 * from the current one.
	 */
	public void destroy(ObserverService observerService) {
		XMPPConnectionRegistry.removeConnectionCreationListener(xmppListener);
		if (xmppService != null) {
			xmppService.removeSimpleConnectionListener(xmppListener);
		}
		detach();
		// the next service gets a new data source on the new database (DbHelper.destroy)
		instance = null;
	}

	private synchronized void attach(Connection con) {
		// Both connectionCreated and onConnected can hand over the same connection; this check
		// keeps the listeners from being added twice.
		if (con == connection) {
			return;
		}
		// Listeners on the previous connection are removed first, so only one connection feeds
		// this data source.
		detach();
		connection = con;
		// Every message stanza goes through processMessage, including receipts, markers and chat
		// states; it sorts them by kind.
		connection.addSyncStanzaListener(xmppListener, StanzaTypeFilter.MESSAGE);
		connection.getMessageDeliveryManager().addMessageDeliveryListener(xmppListener);
		connection.getHistoryExchangeManager().addHistoryExchangeListener(xmppListener);
		// Receipts are sent by the app when a message is shown, not by Smack on arrival
		DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
	}

	/**
	 * Does nothing when no connection is attached. Afterwards connection is null and every sender
	 * skips the network.
	 */
	private synchronized void detach() {
		if (connection != null) {
			connection.removeSyncStanzaListener(xmppListener);
			connection.getMessageDeliveryManager().removeMessageDeliveryListener(xmppListener);
			connection.getHistoryExchangeManager().removeHistoryExchangeListener(xmppListener);
			connection = null;
		}
	}

	/* Listeners */

	public void addListener(MessageListener listener, int priority) {
		// A lower number is told earlier. Adding a listener again keeps one entry and can only
		// lower its number: added at 5 and then at 2 gives 2, and added at 2 and then at 5 stays
		// 2.
		synchronized (listeners) {
			for (Registration item : listeners) {
				if (item.listener == listener) {
					// one registration a listener; the higher priority wins
					item.priority = Math.min(item.priority, priority);
					sortListeners();
					return;
				}
			}
			listeners.add(new Registration(listener, priority));
			sortListeners();
		}
	}

	/**
	 * Matches by identity, so only this exact object is removed.
	 */
	public void removeListener(MessageListener listener) {
		synchronized (listeners) {
			for (Iterator<Registration> it = listeners.iterator(); it.hasNext();) {
				if (it.next().listener == listener) {
					it.remove();
				}
			}
		}
	}

	private void sortListeners() {
		Collections.sort(listeners, new Comparator<Registration>() {
			@Override
			public int compare(Registration a, Registration b) {
				// Ascending order, so priority 0 is told before priority 10.
				return a.priority - b.priority;
			}
		});
	}

	/**
	 * Copies the listeners under the lock, so the notification loops run without holding it and
	 * are not disturbed by changes made mid-loop.
	 */
	private List<MessageListener> getListeners() {
		List<MessageListener> result = new ArrayList<MessageListener>();
		synchronized (listeners) {
			for (Registration item : listeners) {
				result.add(item.listener);
			}
		}
		return result;
	}

	private static class Registration {
		MessageListener listener;
		int priority;

		Registration(MessageListener listener, int priority) {
			this.listener = listener;
			this.priority = priority;
		}
	}

	/**
	 * An unread incoming message is in the unread cache while the listeners run; it leaves it when
	 * one of them reports it read.
	 */
	protected void fireMessageReceived(final Colleague colleague, final Message message) {
		// The cache update, the listener calls and the system notification all run together on the
		// main thread, in that order.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only incoming messages not yet received count as unread. Outgoing messages and
				// history stored as received never enter the cache.
				boolean unread = message.getDirection() == Message.Direction.INCOMING && !message.isReceived();
				if (unread) {
					addUnread(colleague, message);
				}
				boolean read = false;
				for (MessageListener listener : getListeners()) {
					try {
						// One listener reporting the message as shown is enough to count it as
						// read. A listener that throws is logged and the remaining listeners still
						// run.
						read |= listener.onMessageReceived(colleague, message);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A read message leaves the cache at once. An unread live message raises a system
				// notification when the service is running and chat notifications are on; history
				// never does.
				if (unread && read) {
					removeUnread(message.getId());
				} else if (unread && !message.isHistory() && LinphoneService.instance() != null && LinphonePreferences.instance().isChatNotification()) {
					LinphoneService.instance().showMessageNotification(colleague.getName(), message.getBody());
				}
			}
		});
	}

	/**
	 * Hands the whole batch to each listener in priority order; history does not touch the unread
	 * cache.
	 */
	protected void fireHistoryReceived(final Colleague colleague, final List<Message> messages) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (MessageListener listener : getListeners()) {
					listener.onHistoryReceived(colleague, messages);
				}
			}
		});
	}

	/**
	 * Tells listeners, by id only, that an outgoing message reached the peer.
	 */
	protected void fireMessageDelivered(final String id) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (MessageListener listener : getListeners()) {
					listener.onMessageDelivered(id);
				}
			}
		});
	}

	/**
	 * Tells listeners, by id only, that an incoming message is now read. Callers have already
	 * updated the row and the cache.
	 */
	protected void fireMessageRead(final String id) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (MessageListener listener : getListeners()) {
					listener.onMessageRead(id);
				}
			}
		});
	}

	/* Unread cache */

	public void updateUnreadedMessageCache() {
		// The map is filled locally and swapped in under the lock, so readers never see a
		// half-built cache.
		Map<Long, List<Message>> unread = new HashMap<Long, List<Message>>();
		// type % 10 picks the direction whatever the kind, so incoming text, file and post-it rows
		// all match. The CAST makes the text argument compare as a number, and sorting by time
		// keeps each list oldest first.
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, COLUMN_TYPE + " % 10 = CAST(? AS INTEGER) AND " + COLUMN_RECEIVED + " = 0",
				new String[] {Integer.toString(Message.Direction.asInt(Message.Direction.INCOMING))}, null, null, COLUMN_TIME);
		try {
			while (cursor.moveToNext()) {
				Message message = getMessageFromCursor(cursor);
				List<Message> list = unread.get(message.getColId());
				if (list == null) {
					list = new ArrayList<Message>();
					unread.put(message.getColId(), list);
				}
				list.add(message);
			}
		} finally {
			cursor.close();
		}
		synchronized (unreadMessages) {
			unreadMessages.clear();
			unreadMessages.putAll(unread);
		}
	}

	public boolean hasUnreadMessages() {
		synchronized (unreadMessages) {
			return !unreadMessages.isEmpty();
		}
	}

	public boolean hasColleagueUnreadMessages(Colleague colleague) {
		synchronized (unreadMessages) {
			return unreadMessages.containsKey(colleague.getId());
		}
	}

	public List<Message> getColleagueUnreadMessages(Colleague colleague) {
		synchronized (unreadMessages) {
			List<Message> list = unreadMessages.get(colleague.getId());
			// Returns a copy, so the caller may change it without affecting the cache and later
			// cache changes do not show through. With no entry it returns an empty list, never
			// null.
			return list != null ? new ArrayList<Message>(list) : new ArrayList<Message>();
		}
	}

	private void addUnread(Colleague colleague, Message message) {
		synchronized (unreadMessages) {
			List<Message> list = unreadMessages.get(colleague.getId());
			if (list == null) {
				list = new ArrayList<Message>();
				unreadMessages.put(colleague.getId(), list);
			}
			// Uses Message equality, so a message posted twice is listed only once.
			if (!list.contains(message)) {
				list.add(message);
			}
		}
	}

	/**
	 * Every colleague's list is searched because only the id is known. A list that becomes empty
	 * is removed, so hasColleagueUnreadMessages turns false.
	 */
	private void removeUnread(String id) {
		synchronized (unreadMessages) {
			for (Iterator<List<Message>> it = unreadMessages.values().iterator(); it.hasNext();) {
				List<Message> list = it.next();
				for (Iterator<Message> itm = list.iterator(); itm.hasNext();) {
					if (itm.next().getId().equals(id)) {
						itm.remove();
					}
				}
				if (list.isEmpty()) {
					it.remove();
				}
			}
		}
	}

	/* Store */

	public List<Message> getAllMessages(Colleague colleague) {
		// Returns the whole conversation, oldest first.
		return queryMessages(COLUMN_COLLEAGUE + " = ?", new String[] {Long.toString(colleague.getId())}, COLUMN_TIME, null);
	}

	public Message getLastIncomingMessage(Colleague colleague) {
		// Returns the newest incoming row only, via LIMIT 1 on time descending, or null when the
		// colleague has sent nothing.
		List<Message> messages = queryMessages(COLUMN_COLLEAGUE + " = ? AND " + COLUMN_TYPE + " % 10 = CAST(? AS INTEGER)",
				new String[] {Long.toString(colleague.getId()), Integer.toString(Message.Direction.asInt(Message.Direction.INCOMING))},
				COLUMN_TIME + " DESC", "1");
		return messages.isEmpty() ? null : messages.get(0);
	}

	private Message getLastMessage(Colleague colleague) {
		List<Message> messages = queryMessages(COLUMN_COLLEAGUE + " = ?", new String[] {Long.toString(colleague.getId())},
				COLUMN_TIME + " DESC", "1");
		return messages.isEmpty() ? null : messages.get(0);
	}

	private Message getMessage(String id) {
		// Returns null when no row has this id.
		List<Message> messages = queryMessages(COLUMN_ID + " = ?", new String[] {id}, null, null);
		return messages.isEmpty() ? null : messages.get(0);
	}

	/**
	 * The selection uses ? placeholders filled from args. The limit is passed as text, for example
	 * "1", and null means no limit.
	 */
	private List<Message> queryMessages(String selection, String[] args, String orderBy, String limit) {
		List<Message> messages = new ArrayList<Message>();
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, selection, args, null, null, orderBy, limit);
		try {
			while (cursor.moveToNext()) {
				messages.add(getMessageFromCursor(cursor));
			}
		} finally {
			cursor.close();
		}
		return messages;
	}

	private Message getMessageFromCursor(Cursor cursor) {
		// Reads by position, matching COLUMNS. For type 22 the direction is 22 % 10 = 2 and the
		// kind is 22 - 2 = 20, a post-it.
		int type = cursor.getInt(2);
		Message.Direction direction = Message.Direction.fromInt(type % 10);
		int kind = type - type % 10;
		Date when = new Date(cursor.getLong(3));
		// Only 1 counts as received; any other stored value reads as false.
		boolean received = cursor.getInt(4) == 1;
		Message message;
		if (kind == KIND_POSTIT) {
			message = new PostIt(cursor.getString(0), direction, when, cursor.getString(5), received);
		} else {
			message = new Message(cursor.getString(0), direction, when, cursor.getString(5), received);
		}
		// File rows hold file data rather than text in the body column (see storeMessage), so
		// loadFileData is called on them.
		if (kind == KIND_FILE) {
			message.loadFileData();
		}
		// The constructors take no colleague id, so it is set afterwards from column 1.
		message.setColId(cursor.getLong(1));
		return message;
	}

	/**
	 * Stores the message unless one with its id is stored already; returns whether it was new.
	 */
	private boolean storeMessage(Colleague colleague, Message message) {
		// PostIt is checked before isFile, so a post-it is never stored as a file.
		int kind = KIND_TEXT;
		if (message instanceof PostIt) {
			kind = KIND_POSTIT;
		} else if (message.isFile()) {
			kind = KIND_FILE;
		}
		int extension = 0;
		try {
			// Stays 0 when the extension is not a number.
			extension = colleague.getExtensionInt();
		} catch (NumberFormatException e) {
			// visitors have no numeric extension
		}
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ID, message.getId());
		cv.put(COLUMN_COLLEAGUE, colleague.getId());
		cv.put(COLUMN_TYPE, kind + Message.Direction.asInt(message.getDirection()));
		cv.put(COLUMN_EXTENSION, extension);
		cv.put(COLUMN_TIME, message.getWhen().getTime());
		cv.put(COLUMN_RECEIVED, message.isReceived() ? 1 : 0);
		cv.put(COLUMN_BODY, kind == KIND_FILE ? message.getFileData() : message.getBody());
		// Sets the colleague id on the caller's object even when the row already existed.
		message.setColId(colleague.getId());
		// With CONFLICT_IGNORE an existing id leaves the row untouched and the insert returns -1.
		// A repeated delivery, or a second copy from history, is therefore stored and reported
		// only once.
		return database.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1;
	}

	/**
	 * With notify false the message is stored silently. Listeners hear only about rows that were
	 * new.
	 */
	public void insertMessage(Colleague colleague, Message message, boolean notify) {
		if (storeMessage(colleague, message) && notify) {
			fireMessageReceived(colleague, message);
		}
	}

	/**
	 * Changes only the body column. File messages write their file data, as storeMessage does.
	 */
	public void updateMessageBody(Message message) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_BODY, message.isFile() ? message.getFileData() : message.getBody());
		database.update(TABLE_NAME, cv, COLUMN_ID + " = ?", new String[] {message.getId()});
	}

	/**
	 * Marks the message read (incoming) or delivered (outgoing); returns whether it was not yet.
	 */
	private boolean setReceived(String id) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_RECEIVED, 1);
		// The received = 0 condition makes this a one-time switch. A second call for the same id
		// updates no row and returns false, which stops duplicate events.
		return database.update(TABLE_NAME, cv, COLUMN_ID + " = ? AND " + COLUMN_RECEIVED + " = 0", new String[] {id}) > 0;
	}

	/* Recents */

	public void addNewRecent(Colleague colleague) {
		// Moves the colleague to the front. For example, adding A, then B, then A gives A, B.
		synchronized (newRecents) {
			newRecents.remove(colleague);
			newRecents.add(0, colleague);
		}
	}

	/**
	 * Colleagues with a conversation, newest first, each with its last message; colleagues added
	 * through addNewRecent without messages yet come first, with no message.
	 */
	public HashMap<Colleague, Message> getRecentMessages() {
		// Built in two passes, so colleagues without messages come first and each colleague
		// appears only once. The LinkedHashMap keeps this order even though the declared return
		// type is HashMap.
		LinkedHashMap<Colleague, Message> recents = new LinkedHashMap<Colleague, Message>();
		ColleaguesDataSource colleagues = ColleaguesDataSource.getInstance(context);
		Map<Colleague, Message> withMessages = new LinkedHashMap<Colleague, Message>();
		// Groups rows by colleague and orders the groups by their newest time. The MAX column only
		// sets the order; each last message is fetched again per colleague.
		Cursor cursor = database.query(TABLE_NAME, new String[] {COLUMN_COLLEAGUE, "MAX(" + COLUMN_TIME + ") AS last"},
				null, null, COLUMN_COLLEAGUE, null, "last DESC");
		try {
			while (cursor.moveToNext()) {
				Colleague colleague = colleagues.getColleague(cursor.getLong(0));
				// Rows whose colleague id is no longer known are left out.
				if (colleague != null) {
					withMessages.put(colleague, getLastMessage(colleague));
				}
			}
		} finally {
			cursor.close();
		}
		synchronized (newRecents) {
			for (Colleague colleague : newRecents) {
				if (!withMessages.containsKey(colleague)) {
					recents.put(colleague, null);
				}
			}
		}
		// Entries with messages go after the message-less recents, which keeps the order: newest
		// recent first, then newest conversation.
		recents.putAll(withMessages);
		return recents;
	}

	/**
	 * The function keys in the PBX's order. Colleague keys (EXT) are the stored colleagues; other
	 * keys become colleagues whose group is the key type and whose JID is the key's value.
	 */
	public HashMap<Colleague, Message> getFunctionKeys(boolean withLastMessages) {
		LinkedHashMap<Colleague, Message> keys = new LinkedHashMap<Colleague, Message>();
		ColleaguesDataSource colleagues = ColleaguesDataSource.getInstance(context);
		// Iterates over a copy, so changes to the key list during the loop do not disturb it.
		for (PbxHelper.FunctionKey key : new ArrayList<PbxHelper.FunctionKey>(PbxHelper.getFunctionKey())) {
			Colleague colleague;
			if (Colleague.F_KEY_COLLEAGUE.equals(key.keyType)) {
				Colleague stored = colleagues.getColleague(key.value);
				if (stored == null) {
					// Keys for colleagues that are not stored are skipped.
					continue;
				}
				// A new Colleague copies the stored one but takes the key type as its group, so
				// the stored record is left unchanged.
				colleague = new Colleague(stored.getId(), stored.getExtension(), stored.getName(), key.keyType,
						stored.getMobileNumber(), stored.getEmail(), stored.getSubscription(), stored.getJIDOrig());
			} else {
				// A missing or empty title falls back to a name that PbxHelper builds from the key
				// type and value.
				String name = key.title != null && key.title.length() > 0 ? key.title : PbxHelper.getFunctionKeyField(key.keyType, key.value);
				// Uses id 0 and no subscription; the key value serves as both the extension and
				// the JID.
				colleague = new Colleague(0, key.value, name, key.keyType, "", "", Colleague.UNSUBSCRIBED, key.value);
			}
			colleague.setFKMod(true);
			// Without withLastMessages every value is null and no query runs.
			keys.put(colleague, withLastMessages ? getLastMessage(colleague) : null);
		}
		return keys;
	}

	/* Sending */

	public Message send(Colleague colleague, String text) {
		// The stanza id is also the row id, so a later receipt or marker for this stanza finds the
		// row.
		Message message = new Message(StanzaIdUtil.newStanzaId(), Message.Direction.OUTGOING, new Date(), text, false);
		return sendMessage(colleague, message, text, null);
	}

	public Message sendPostIt(Colleague colleague, String text) {
		Message message = new PostIt(StanzaIdUtil.newStanzaId(), Message.Direction.OUTGOING, new Date(), text, false);
		// The body stays plain text; only the extension marks the message as a post-it for the
		// receiver.
		return sendMessage(colleague, message, text, new DefaultExtensionElement(POSTIT_ELEMENT, POSTIT_NAMESPACE));
	}

	/**
	 * The file message is stored already (PbxHelper.sendFiles); it goes out as the web client's
	 * file link, which Message.setFileFields reads on the other side.
	 */
	public void sendFile(Colleague colleague, Message message) {
		// Only the delivery flag is reset here; the row is not written again, and the link text is
		// what goes out.
		message.setDeliveredToServer(false);
		sendPacket(colleague, message, getFileLink(message), null);
	}

	/**
	 * The row is written before the send, so the message is kept even with no connection or a
	 * failed send. In that case it stays undelivered.
	 */
	private Message sendMessage(Colleague colleague, Message message, String body, ExtensionElement extension) {
		message.setDeliveredToServer(false);
		storeMessage(colleague, message);
		sendPacket(colleague, message, body, extension);
		return message;
	}

	private void sendPacket(Colleague colleague, final Message message, String body, ExtensionElement extension) {
		org.jivesoftware.smack.packet.Message packet = new org.jivesoftware.smack.packet.Message(colleague.getJID(),
				org.jivesoftware.smack.packet.Message.Type.chat);
		// Reusing the message id lets receipts and markers from the peer be matched to the stored
		// row.
		packet.setStanzaId(message.getId());
		packet.setBody(body);
		if (extension != null) {
			packet.addExtension(extension);
		}
		// With no connection the message stays stored but is neither sent nor marked as delivered
		// to the server.
		Connection con = connection;
		if (con == null) {
			return;
		}
		try {
			boolean acknowledged = true;
			// With stream management, the message counts as delivered to the server only when the
			// server acknowledges it; the ack listener is registered before the send so an early
			// ack is not missed. Without stream management, a send that does not throw counts as
			// delivered.
			if (con.isSmEnabled()) {
				// the server's stream management ack tells that it has the message
				con.addStanzaIdAcknowledgedListener(message.getId(), new StanzaListener() {
					@Override
					public void processPacket(Stanza packet) {
						onDeliveredToServer(message);
					}
				});
				acknowledged = false;
			}
			con.sendStanza(packet);
			if (acknowledged) {
				onDeliveredToServer(message);
			}
		} catch (Exception e) {
			// A failed send is only logged. The row stays, and deliveredToServer stays false.
			Log.e(TAG, "Message not sent", e);
		}
	}

	/**
	 * Updates the Message object and tells the open chat screen, if there is one.
	 */
	private void onDeliveredToServer(Message message) {
		message.setDeliveredToServer(true);
		ChatFragment chat = ChatFragment.getInstance();
		if (chat != null) {
			chat.onResponseDeliveryToServer(message.getId());
		}
	}

	/**
	 * Every value is URL-encoded, so quotes or spaces in a file name cannot end an attribute
	 * early. The name appears twice, as the title and as the link text.
	 */
	private static String getFileLink(Message message) {
		String name = encode(message.getFileNname());
		return "###lt###a class=\"module_chat_file_links_in_chat\" href=\"" + encode(message.getUrl())
				+ "\" title=\"" + name + "\" size=\"" + encode(message.getSize())
				+ "\" type=\"" + encode(message.getFileType())
				+ "\" thumbnail=\"" + encode(message.getThumbnail()) + "\"###gt###"
				+ name + "###lt###/a###gt###";
	}

	private static String encode(String value) {
		try {
			// Null becomes an empty string, so a missing field gives an empty attribute.
			return value != null ? URLEncoder.encode(value, "UTF-8") : "";
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Receipt for an incoming message that is now shown; it is then read.
	 */
	public void sendDelivered(String messageId) {
		// Stops early for unknown ids, for outgoing messages and for messages already marked
		// received, so each incoming message is confirmed at most once.
		Message message = getMessage(messageId);
		if (message == null || message.getDirection() != Message.Direction.INCOMING || !setReceived(messageId)) {
			return;
		}
		Colleague colleague = ColleaguesDataSource.getInstance(context).getColleague(message.getColId());
		Connection con = connection;
		// The row was already marked read above, even when there is no connection or colleague to
		// send the receipt to.
		if (colleague != null && con != null) {
			con.getMessageDeliveryManager().sendDeliveredNotification(colleague.getJID(), messageId);
		}
		removeUnread(messageId);
		fireMessageRead(messageId);
	}

	/**
	 * XEP-0333 "displayed" for the message; it and every incoming message before it are read.
	 */
	public void sendDeliveredMarkersSupport(Colleague colleague, Message message) {
		org.jivesoftware.smack.packet.Message packet = new org.jivesoftware.smack.packet.Message(colleague.getJID(),
				org.jivesoftware.smack.packet.Message.Type.chat);
		packet.addExtension(new ChatMarkersElements.DisplayedExtension(message.getId()));
		Connection con = connection;
		if (con != null) {
			try {
				con.sendStanza(packet);
			} catch (SmackException.NotConnectedException e) {
				Log.e(TAG, "Marker not sent", e);
			}
		}
		// Runs even when the marker could not be sent. Every unread incoming row from this
		// colleague up to the marked message's time, inclusive, becomes read: marking a message
		// from 10:05 also reads one from 10:01 but not one from 10:07.
		List<Message> read = queryMessages(COLUMN_COLLEAGUE + " = ? AND " + COLUMN_TYPE + " % 10 = CAST(? AS INTEGER) AND "
				+ COLUMN_RECEIVED + " = 0 AND " + COLUMN_TIME + " <= ?",
				new String[] {Long.toString(colleague.getId()), Integer.toString(Message.Direction.asInt(Message.Direction.INCOMING)),
						Long.toString(message.getWhen().getTime())}, null, null);
		for (Message item : read) {
			// Each row is updated, removed from the cache and announced separately, giving one
			// read event per id.
			setReceived(item.getId());
			removeUnread(item.getId());
			fireMessageRead(item.getId());
		}
	}

	/**
	 * Nothing is stored, and with no connection the state is dropped.
	 */
	public void sendChatState(Colleague colleague, ChatState state) {
		org.jivesoftware.smack.packet.Message packet = new org.jivesoftware.smack.packet.Message(colleague.getJID(),
				org.jivesoftware.smack.packet.Message.Type.chat);
		packet.addExtension(new ChatStateExtension(state));
		Connection con = connection;
		if (con != null) {
			try {
				con.sendStanza(packet);
			} catch (SmackException.NotConnectedException e) {
				Log.e(TAG, "Chat state not sent", e);
			}
		}
	}

	/**
	 * Asks for the history with an extension (or "ALL_HISTORY") going back depthSeconds: from the
	 * server archive when it keeps the history, else from the peer itself.
	 */
	public boolean updateHistory(String user, int depthSeconds) {
		Connection con = connection;
		// false tells the caller that nothing was requested.
		if (con == null || !con.isAuthenticated()) {
			return false;
		}
		long now = System.currentTimeMillis();
		String time = Long.toString(now);
		// When the server keeps history, the request goes out as given, with the current time.
		// Otherwise it needs a known colleague, goes to that colleague's JID, and the time is
		// moved back by the depth: depth 3600 at 1,000,000,000 ms gives 996,400,000. In that case
		// ALL_HISTORY is refused.
		if (!LinphoneManager.getInstance().mDetails.isSaveChatHistory()) {
			if ("ALL_HISTORY".equals(user)) {
				return false;
			}
			Colleague colleague = ColleaguesDataSource.getInstance(context).getColleagueByJID(user);
			if (colleague == null) {
				return false;
			}
			user = colleague.getJID();
			time = Long.toString(now - depthSeconds * 1000L);
		}
		con.getHistoryExchangeManager().sendHistoryExchangeRequest(user, time, depthSeconds);
		return true;
	}

	/* Receiving */

	private String getOwnUsername() {
		// Returns the local part of our own JID, or null when not connected. A null makes every
		// outgoing check below compare false.
		Connection con = connection;
		return con != null && con.getUser() != null ? XmppStringUtils.parseLocalpart(con.getUser()) : null;
	}

	private Colleague getColleagueFromJid(String jid, org.jivesoftware.smack.packet.Message packet) {
		ColleaguesDataSource colleagues = ColleaguesDataSource.getInstance(context);
		// The resource is dropped, so all devices of one colleague map to the same colleague.
		String bare = XmppStringUtils.parseBareJid(jid);
		Colleague colleague = colleagues.getColleagueByJID(bare);
		if (colleague == null) {
			// a visitor: kept as a Kite colleague
			String extension = XmppStringUtils.parseLocalpart(bare);
			String name = extension;
			// The sender's nickname, when present, names a visitor. Calls that pass no packet fall
			// back to the local part.
			ExtensionElement nick = packet != null ? packet.getExtension(Nick.ELEMENT_NAME, Nick.NAMESPACE) : null;
			if (nick instanceof Nick) {
				name = ((Nick) nick).getName();
			}
			colleague = colleagues.getColleagueKite(extension, name, bare);
		}
		return colleague;
	}

	private void setTyping(Colleague colleague, long time) {
		// The typing map is keyed by the username taken from the extension, not by colleague id.
		ChatFragment.typingMap.put(LinphoneUtils.getUsernameFromAddress(colleague.getExtension()), time);
		ChatFragment chat = ChatFragment.getInstance();
		if (chat != null) {
			chat.updateTypingSync();
		}
	}

	protected void processMessage(org.jivesoftware.smack.packet.Message packet) {
		// Error stanzas, history exchange stanzas and receipts without a body are left to their
		// managers. A receipt that carries a body continues as a message.
		if (packet.getType() == org.jivesoftware.smack.packet.Message.Type.error
				|| packet.getExtension(HistoryExchangeExtension.NAMESPACE) != null
				|| (packet.getExtension(MessageDeliveryExtension.NAMESPACE) != null && TextUtils.isEmpty(packet.getBody()))) {
			// history exchange and receipts have their own managers
			return;
		}
		// Archived copies arrive wrapped in a forward element. The inner message is handled
		// instead, and the wrapper is dropped even when it holds no message.
		ExtensionElement forwarded = packet.getExtension(Forwarded.ELEMENT, Forwarded.NAMESPACE);
		if (forwarded instanceof Forwarded) {
			Stanza inner = ((Forwarded) forwarded).getForwardedPacket();
			if (inner instanceof org.jivesoftware.smack.packet.Message) {
				processArchived((org.jivesoftware.smack.packet.Message) inner);
			}
			return;
		}
		// Without a sender there is no colleague to file the message under.
		if (packet.getFrom() == null) {
			return;
		}
		Colleague colleague = getColleagueFromJid(packet.getFrom(), packet);
		if (colleague == null) {
			return;
		}

		ExtensionElement state = packet.getExtension(ChatStateExtension.NAMESPACE);
		if (state instanceof ChatStateExtension) {
			// Composing stores the current time; any other chat state stores 0, which clears
			// typing.
			setTyping(colleague, ((ChatStateExtension) state).getChatState() == ChatState.composing ? System.currentTimeMillis() : 0L);
		}

		ExtensionElement displayed = packet.getExtension(ChatMarkersElements.DisplayedExtension.ELEMENT, ChatMarkersElements.NAMESPACE);
		// A marker with no body only updates delivery. A marker carried on a message with a body
		// falls through, and that message is stored too.
		if (displayed instanceof ChatMarkersElements.DisplayedExtension && TextUtils.isEmpty(packet.getBody())) {
			onDisplayed(colleague, ((ChatMarkersElements.DisplayedExtension) displayed).getId());
			return;
		}

		if (TextUtils.isEmpty(packet.getBody())) {
			return;
		}
		// a message ends the peer's typing
		setTyping(colleague, 0L);
		Message message = toMessage(packet, Message.Direction.INCOMING, false);
		// Only a new row raises the event, so a stanza redelivered with the same id is ignored.
		if (storeMessage(colleague, message)) {
			fireMessageReceived(colleague, message);
		}
	}

	/**
	 * A message from the server archive: history, read already.
	 */
	private void processArchived(org.jivesoftware.smack.packet.Message packet) {
		if (TextUtils.isEmpty(packet.getBody()) || packet.getFrom() == null || packet.getTo() == null) {
			return;
		}
		// The direction comes from comparing the sender's local part with ours; the colleague is
		// then the other party.
		boolean outgoing = XmppStringUtils.parseLocalpart(packet.getFrom()).equals(getOwnUsername());
		Colleague colleague = getColleagueFromJid(outgoing ? packet.getTo() : packet.getFrom(), outgoing ? null : packet);
		if (colleague == null) {
			return;
		}
		// Archived messages are stored as received, so they never enter the unread cache.
		Message message = toMessage(packet, outgoing ? Message.Direction.OUTGOING : Message.Direction.INCOMING, true);
		message.setHistory(true);
		if (storeMessage(colleague, message)) {
			List<Message> messages = new ArrayList<Message>();
			messages.add(message);
			fireHistoryReceived(colleague, messages);
		}
	}

	private Message toMessage(org.jivesoftware.smack.packet.Message packet, Message.Direction direction, boolean received) {
		// A time carried by the packet is kept; without one, the arrival time is used.
		Date when = packet.getWhen() != null ? packet.getWhen() : new Date();
		// A packet without an id gets a fresh one, so it can never match an existing row and is
		// always stored as new.
		String id = packet.getStanzaId() != null ? packet.getStanzaId() : StanzaIdUtil.newStanzaId();
		Message message;
		if (packet.getExtension(POSTIT_ELEMENT, POSTIT_NAMESPACE) != null) {
			message = new PostIt(id, direction, when, packet.getBody(), received);
		} else {
			message = new Message(id, direction, when, packet.getBody(), received);
		}
		message.setFileFields(packet);
		return message;
	}

	/**
	 * The peer has shown our message: it and every earlier one sent to the peer are delivered.
	 */
	private void onDisplayed(Colleague colleague, String id) {
		// An unknown id leaves nothing to mark. Otherwise every undelivered outgoing row to this
		// colleague, up to the shown message's time, becomes delivered.
		Message shown = getMessage(id);
		if (shown == null) {
			return;
		}
		List<Message> delivered = queryMessages(COLUMN_COLLEAGUE + " = ? AND " + COLUMN_TYPE + " % 10 = CAST(? AS INTEGER) AND "
				+ COLUMN_RECEIVED + " = 0 AND " + COLUMN_TIME + " <= ?",
				new String[] {Long.toString(colleague.getId()), Integer.toString(Message.Direction.asInt(Message.Direction.OUTGOING)),
						Long.toString(shown.getWhen().getTime())}, null, null);
		for (Message item : delivered) {
			setReceived(item.getId());
			// Each row raises two events: an update through fireMessageReceived, then
			// fireMessageDelivered. Being outgoing, it never touches the unread cache.
			fireMessageReceived(colleague, new Message(item.getId(), true, true));
			fireMessageDelivered(item.getId());
		}
	}

	private void onReceipt(String id) {
		Message message = getMessage(id);
		// Receipts for incoming or unknown messages, and repeated receipts, are ignored.
		if (message == null || message.getDirection() != Message.Direction.OUTGOING || !setReceived(id)) {
			return;
		}
		Colleague colleague = ColleaguesDataSource.getInstance(context).getColleague(message.getColId());
		if (colleague != null) {
			fireMessageReceived(colleague, new Message(id, true, true));
		}
		fireMessageDelivered(id);
	}

	private void onHistoryRequested(String from, String time) {
		Connection con = connection;
		String own = con != null ? con.getUser() : null;
		Colleague colleague = getColleagueFromJid(from, null);
		// Answers only while logged in and for a sender that resolves to a colleague or visitor.
		if (own == null || colleague == null) {
			return;
		}
		long since;
		try {
			// The start time arrives as milliseconds in text, as updateHistory sends it; anything
			// that does not parse is ignored.
			since = Long.parseLong(time);
		} catch (NumberFormatException e) {
			return;
		}
		String peer = XmppStringUtils.parseBareJid(from);
		own = XmppStringUtils.parseBareJid(own);
		List<org.jivesoftware.smack.packet.Message> packets = new ArrayList<org.jivesoftware.smack.packet.Message>();
		// Sends every message from that time on, oldest first, in both directions.
		for (Message message : queryMessages(COLUMN_COLLEAGUE + " = ? AND " + COLUMN_TIME + " >= ?",
				new String[] {Long.toString(colleague.getId()), Long.toString(since)}, COLUMN_TIME, null)) {
			org.jivesoftware.smack.packet.Message packet = message.toMsgPacketHist(peer, own);
			if (message.isFile()) {
				// Files go out as the link markup, the same text that sendFile sends.
				packet.setBody(getFileLink(message));
			}
			if (message.isReceived()) {
				// The delivery element tells the peer that the message was received or read;
				// onHistoryReceived reads it back on the other side.
				packet.addExtension(new MessageDeliveryExtension());
			}
			packets.add(packet);
		}
		con.getHistoryExchangeManager().sendHistoryResponse(from, own, packets);
	}

	private void onHistoryReceived(String from, List<org.jivesoftware.smack.packet.Message> packets) {
		if (from == null) {
			return;
		}
		Colleague colleague = getColleagueFromJid(from, null);
		if (colleague == null) {
			return;
		}
		String own = getOwnUsername();
		List<Message> messages = new ArrayList<Message>();
		for (org.jivesoftware.smack.packet.Message packet : packets) {
			// Packets without an id or body are skipped, since the id is the row key.
			if (packet.getStanzaId() == null || packet.getBody() == null) {
				continue;
			}
			boolean outgoing = packet.getFrom() != null && XmppStringUtils.parseLocalpart(packet.getFrom()).equals(own);
			// history counts as read; for our own messages the peer tells whether it got them
			boolean received = !outgoing || packet.getExtension(MessageDeliveryExtension.NAMESPACE) != null;
			Message message = toMessage(packet, outgoing ? Message.Direction.OUTGOING : Message.Direction.INCOMING, received);
			message.setHistory(true);
			// Only rows new to the table are reported, so asking twice for the same range fires
			// nothing the second time.
			if (storeMessage(colleague, message)) {
				messages.add(message);
			}
		}
		// An empty or fully duplicate batch raises no event.
		if (!messages.isEmpty()) {
			fireHistoryReceived(colleague, messages);
		}
	}

	private class XmppListener implements SimpleConnectionListener, ConnectionCreationListener, StanzaListener,
			MessageDeliveryListener, HistoryExchangeListener {

		@Override
		public void connectionCreated(XMPPConnection con) {
			// Other connections are ignored; only the service's current connection is attached.
			if (con instanceof Connection && xmppService != null && con == xmppService.getConnection()) {
				attach((Connection) con);
			}
		}

		@Override
		public void onConnecting() {
		}

		@Override
		public void onConnected() {
			// A second way to attach, covering a connection whose creation event came before init
			// or was missed.
			if (xmppService.getConnection() != null) {
				attach(xmppService.getConnection());
			}
		}

		@Override
		public void onDisconnected(String error) {
		}

		@Override
		public void processPacket(Stanza packet) {
			try {
				// The stanza filter passes only messages, so the cast holds. Exceptions are logged
				// here and go no further.
				processMessage((org.jivesoftware.smack.packet.Message) packet);
			} catch (Exception e) {
				Log.e(TAG, "Message not handled", e);
			}
		}

		@Override
		public void onMessageDelivered(String id) {
			onReceipt(id);
		}

		@Override
		public void onHistoryRequested(String from, String time) {
			MessagesDataSource.this.onHistoryRequested(from, time);
		}

		@Override
		public void onHistoryReceived(String from, List<org.jivesoftware.smack.packet.Message> messages) {
			MessagesDataSource.this.onHistoryReceived(from, messages);
		}
	}
}
