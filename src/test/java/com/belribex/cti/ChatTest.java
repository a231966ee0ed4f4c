/*
 * End-to-end Robolectric tests of the chat. They cover listing and searching colleagues, sending
 * and receiving with receipts, markers and typing, post-its, calls from a chat, copying, archive
 * loading, offline sending, and file upload and download. setUp starts a fresh Host and clears
 * static chat state. logIn then registers 201, brings Bob online as a second Smack client whose
 * incoming messages land in toBob, and opens the chat tab. open, bubble, row and settleRows read
 * the live chat UI, while bobSends and bobGets drive and observe the far end. Media stands in for
 * the device's media store in the file tests.
 */
package com.belribex.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.PostIt;
import com.belribex.cti.service.xmpp.messaging.HistoryExchangeExtension;
import com.belribex.cti.service.xmpp.messaging.HistoryExchangeFromArchiveExtension;
import com.belribex.cti.service.xmpp.messaging.HistoryExchangeReceiverFromArchiveExtension;
import com.belribex.cti.service.xmpp.messaging.HistoryExchangeRequestExtension;
import com.belribex.cti.util.SectionListItem;
import com.belribex.cti2.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.Host;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.SelectFileDialog;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

/** The chat jobs end to end: the program logged in as 201, a second Smack client plays 202. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private Host host;
	private XMPPTCPConnection bob;
	/**
	 * Smack's listener adds to the list from its own threads while the test streams over it, hence
	 * a copy-on-write list. It is never cleared, so every message Bob got during the test stays in
	 * it.
	 */
	private final List<Message> toBob = new CopyOnWriteArrayList<Message>();

	@Before
	public void setUp() throws Exception {
		host = Host.start();
		// a process per test: no data source of the last test's database, no chat state of its own
		ColleaguesDataSource.instance = null;
		ChatFragment.updateHistoryTime.clear();
		ChatFragment.typingMap.clear();
	}

	@After
	public void tearDown() {
		// The finally block stops the host even when Bob's disconnect throws.
		try {
			if (bob != null) {
				bob.disconnect();
			}
		} finally {
			host.stop();
		}
	}

	/** Logs 201 in, brings Bob (202) online and shows the chat tab; the PBX keeps the history or not. */
	private LinphoneActivity logIn(boolean saveHistory) throws Exception {
		// Set before the login. The archive and marker tests pass true, the others false.
		host.standIns.pbx.data().setSaveChatHistory(saveHistory);
		host.logIn("201");
		host.settleUntil("the chat logs in", 30000, () -> App.getInstance().getObserverService() != null
				&& App.getInstance().getObserverService().isXmppConnected());
		// the colleague sync otherwise waits for a roster push, which races with the login
		App.getInstance().getObserverService().getColleaguesDataSource().synchronizeAsync();
		// Bob connects only after 201 is online, and his listener records every message stanza
		// addressed to him.
		bob = client("202", "bob");
		bob.addAsyncStanzaListener(p -> toBob.add((Message) p), StanzaTypeFilter.MESSAGE);
		LinphoneActivity main = LinphoneActivity.instance();
		main.findViewById(R.id.chat).performClick();
		// Without saved history, the wait also requires Bob's row in the list; with it, the
		// colleague being known to the store is enough.
		host.settleUntil("the colleagues", 30000, () -> App.getInstance().getObserverService().getColleaguesDataSource().getColleagueByJID("202@pbx.example") != null
				&& (saveHistory || rowOf("Bob Rossi") >= 0));
		host.settle(1500); // the list opens its last chat a second after it loads
		return main;
	}

	private ListView list() {
		return (ListView) MessagingFragment.instanceAlt.getView().findViewById(R.id.list);
	}

	private int rowOf(String name) {
		ListView list = list();
		// Walks the adapter, not the laid-out children, so rows scrolled out of view still count.
		// -1 means there is no adapter yet or no such name.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (name.equals(((Colleague) ((SectionListItem) list.getAdapter().getItem(i)).item).getName())) {
				return i;
			}
		}
		return -1;
	}

	private ChatFragment open(String name) {
		host.settle(300);
		// A name not in the list is searched by its first four characters; a name such as "Abcdef"
		// is typed as "Abcd".
		if (rowOf(name) < 0) {
			((EditText) MessagingFragment.instanceAlt.getView().findViewById(R.id.newFastChat)).setText(name.substring(0, 4));
			host.settleUntil("the search for " + name, 30000, () -> rowOf(name) >= 0);
		}
		ListView list = list();
		shadowOf(list).performItemClick(rowOf(name));
		// Waits for the fragment of exactly that colleague, with its view already created.
		host.settleUntil("the chat with " + name, 30000, () -> ChatFragment.getInstance() != null
				&& name.equals(ChatFragment.getInstance().getColleague().getName()) && ChatFragment.getInstance().getView() != null);
		return ChatFragment.getInstance();
	}

	private void bobSends(String body, ExtensionElement extension) throws Exception {
		// Messages go to 201's bare JID as chat type. The body may be null for stanzas that carry
		// only a receipt, a marker or a chat state.
		Message m = new Message("201@pbx.example", Message.Type.chat);
		m.setBody(body);
		if (extension != null) {
			m.addExtension(extension);
		}
		bob.sendStanza(m);
	}

	private static ListView messages(ChatFragment chat) {
		// the list reopens the chat now and then (selectLastItem): the live one is shown
		return (ListView) (chat.isAdded() ? chat : ChatFragment.getInstance()).getView().findViewById(R.id.messages_list);
	}

	private static com.belribex.cti.data.Message bubble(ChatFragment chat, int i) {
		return (com.belribex.cti.data.Message) ((SectionListItem) messages(chat).getAdapter().getItem(i)).item;
	}

	/** The row of the bubble, scrolled into view. */
	private View row(ChatFragment chat, int i) {
		ListView list = messages(chat);
		// setSelection scrolls the bubble into view. Its child index is its position minus the
		// first visible position, and the extra settle lets the row finish binding.
		list.setSelection(i);
		host.settleUntil("the row of bubble " + i, 30000, () -> list.getChildAt(i - list.getFirstVisiblePosition()) != null);
		host.settle(300);
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private void settleRows(ChatFragment chat, int n) {
		// Waits for exactly n bubbles, so an extra bubble also keeps the wait from ending.
		host.settleUntil(n + " bubbles", 30000, () -> messages(chat).getAdapter() != null && messages(chat).getAdapter().getCount() == n);
	}

	private Message bobGets(String what, Predicate<Message> p) {
		// Any earlier message in toBob that matches also satisfies the wait, and the first match
		// is returned.
		host.settleUntil(what, 30000, () -> toBob.stream().anyMatch(p));
		return toBob.stream().filter(p).findFirst().get();
	}

	@Test
	public void theListShowsTheColleaguesFiltersThemAndATapOpensTheChat() throws Exception {
		logIn(false);
		assertTrue(rowOf("Carla Bianchi") >= 0);
		// Adds a roster entry with no name at all; the later list and search steps must cope with
		// it once the roster shows it.
		host.standIns.pbx.data().putColleague("209", null, null, null, null); // a roster entry without a name
		host.settleUntil("the entry without a name", 30000, () -> App.getInstance().getObserverService().getXMPPService()
				.getConnection().getRoster().getEntry("209@pbx.example") != null);
		EditText search = (EditText) MessagingFragment.instanceAlt.getView().findViewById(R.id.newFastChat);
		// The lower-case search must still narrow the list to exactly one colleague, 203.
		search.setText("carl");
		host.settleUntil("the search result", 30000, () -> list().getAdapter().getCount() == 1);
		assertEquals(0, rowOf("Carla Bianchi"));
		MessagingFragment.instanceAlt.getView().findViewById(R.id.cancel_but).performClick();
		host.settleUntil("the full list again", 30000, () -> rowOf("Bob Rossi") >= 0);

		ChatFragment chat = open("Bob Rossi");
		assertEquals("Bob Rossi", ((TextView) chat.getView().findViewById(R.id.collocutor_name_text_view)).getText().toString());

		// a message to Carla is her recent message alone; a chat opened from elsewhere stays open
		chat = open("Carla Bianchi");
		((EditText) chat.getView().findViewById(R.id.send_edit_text)).setText("Hello Carla");
		chat.getView().findViewById(R.id.send_button).performClick();
		// Bob's row shows no time, because the message just sent went to 203, not to him.
		assertEquals("", ((TextView) list().getAdapter().getView(rowOf("Bob Rossi"), null, list()).findViewById(R.id.time)).getText().toString());
		LinphoneActivity.instance().startChatActivity(App.getInstance().getObserverService().getColleaguesDataSource().getColleagueByJID("202@pbx.example"));
		// Five seconds later, the chat opened for Bob from outside the list is still the one
		// shown.
		host.settle(5000);
		assertEquals("Bob Rossi", ChatFragment.getInstance().getColleague().getName());
	}

	@Test
	public void aMessageTypedAndSentReachesTheColleagueAndIsAcknowledgedThenReceived() throws Exception {
		logIn(false);
		ChatFragment chat = open("Bob Rossi");
		EditText edit = (EditText) chat.getView().findViewById(R.id.send_edit_text);
		edit.setText("Hello Bob");
		chat.getView().findViewById(R.id.send_button).performClick();
		Message got = bobGets("the message at Bob", m -> "Hello Bob".equals(m.getBody()));
		assertEquals("", edit.getText().toString());
		settleRows(chat, 1);
		com.belribex.cti.data.Message sent = bubble(chat, 0);
		// The stanza ID Bob received is the stored message's ID, which is what lets his receipt
		// find this bubble.
		assertEquals(got.getStanzaId(), sent.getId());
		host.settleUntil("the server's ack", 30000, sent::isDeliveredToServer);
		// The server acknowledgement alone does not mark the message received. Only Bob's receipt
		// below does, and it turns on the check mark.
		assertFalse(sent.isReceived());

		bobSends(null, new DeliveryReceipt(sent.getId()));
		host.settleUntil("the receipt", 30000, () -> bubble(chat, 0).isReceived());
		assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.check).getVisibility());
	}

	@Test
	public void aMessageFromTheColleagueIsUnreadUntilItsChatOpensThenItIsAcknowledged() throws Exception {
		LinphoneActivity main = logIn(false);
		// Another colleague's chat is open, so Bob's message arrives for a closed chat and must
		// count as unread.
		open("Carla Bianchi");
		bobSends("Are you there?", null);
		TextView missed = (TextView) main.findViewById(R.id.missedChats);
		host.settleUntil("the unread count", 30000, () -> missed.getVisibility() == View.VISIBLE && "1".equals(missed.getText().toString()));
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		Predicate<Message> receipt = m -> m.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE) != null;
		// No receipt goes out while the message is unread; it is sent once Bob's chat is opened.
		assertFalse(toBob.stream().anyMatch(receipt));

		ChatFragment chat = open("Bob Rossi");
		settleRows(chat, 1);
		assertEquals("Are you there?", bubble(chat, 0).getBody());
		bobGets("the receipt", receipt);
		host.settleUntil("the count gone", 30000, () -> missed.getVisibility() == View.GONE);
		// Opening the chat also removes the notification.
		assertEquals(0, shadowOf(notifications).size());

		// in the open chat a message is read at once
		bobSends("Fine", null);
		settleRows(chat, 2);
		// With the chat open, the second message gets its receipt at once, making two receipts in
		// total, and no unread count appears.
		host.settleUntil("the second receipt", 30000, () -> toBob.stream().filter(receipt).count() == 2);
		assertEquals(View.GONE, missed.getVisibility());
	}

	@Test
	public void noMessageNotificationWhileTheChatNotificationBoxIsOff() throws Exception {
		LinphoneActivity main = logIn(false);
		LinphonePreferences.instance().setChatNotification(false);
		open("Carla Bianchi");
		bobSends("Are you there?", null);
		TextView missed = (TextView) main.findViewById(R.id.missedChats);
		host.settleUntil("the unread count", 30000, () -> missed.getVisibility() == View.VISIBLE && "1".equals(missed.getText().toString()));
		// The unread count still rises, but no notification is posted.
		assertEquals(0, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void withMarkersTypingGoesBothWaysAndTheDisplayedMarkerTicksTheMessage() throws Exception {
		logIn(true);
		ChatFragment chat = open("Bob Rossi");
		View typing = chat.getView().findViewById(R.id.typing_container);
		bobSends(null, new ChatStateExtension(ChatState.composing));
		// Bob's composing state shows the typing indicator, and paused hides it.
		host.settleUntil("Bob typing", 30000, () -> typing.getVisibility() == View.VISIBLE);
		bobSends(null, new ChatStateExtension(ChatState.paused));
		host.settleUntil("Bob stops typing", 30000, () -> typing.getVisibility() != View.VISIBLE);

		EditText edit = (EditText) chat.getView().findViewById(R.id.send_edit_text);
		edit.setText("Hel");
		// Typing "Hel" must send composing and later paused to Bob; each bobGets waits for its own
		// match.
		bobGets("composing", m -> m.getExtension(ChatStateExtension.NAMESPACE) instanceof ChatStateExtension
				&& ((ChatStateExtension) m.getExtension(ChatStateExtension.NAMESPACE)).getChatState() == ChatState.composing);
		bobGets("paused", m -> m.getExtension(ChatStateExtension.NAMESPACE) instanceof ChatStateExtension
				&& ((ChatStateExtension) m.getExtension(ChatStateExtension.NAMESPACE)).getChatState() == ChatState.paused);

		edit.setText("Hello");
		// An Enter key press alone must send the text.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Message got = bobGets("the message", m -> "Hello".equals(m.getBody()));
		bobSends(null, new ChatMarkersElements.DisplayedExtension(got.getStanzaId()));
		settleRows(chat, 1);
		// Bob's displayed marker sets the same received flag that a delivery receipt sets.
		host.settleUntil("the displayed marker", 30000, () -> bubble(chat, 0).isReceived());
	}

	private void settleCallTo(String number) {
		// Expects exactly one call whose remote URI contains the number. All calls are then ended,
		// and waiting until none is left keeps the next call check clean.
		host.settleUntil("a call to " + number, 30000, () -> LinphoneManager.getLc().getCalls().length == 1
				&& LinphoneManager.getLc().getCalls()[0].getRemoteAddress().asStringUriOnly().contains(number));
		LinphoneManager.getLc().terminateAllCalls();
		host.settleUntil("the call ends", 30000, () -> LinphoneManager.getLc().getCalls().length == 0);
	}

	@Test
	public void aPostItGoesOutAsOneAndAnIncomingCallMeBackCallsBackOnTap() throws Exception {
		logIn(false);
		ChatFragment chat = open("Bob Rossi");
		((EditText) chat.getView().findViewById(R.id.send_edit_text)).setText("Call the supplier");
		chat.getView().findViewById(R.id.add_file_but).performClick();
		// The picked entry of the add-file dialog must send the typed text as a single message
		// carrying the postit extension.
		ShadowDialog.getLatestDialog().findViewById(1003).performClick();
		bobGets("the post-it", m -> "Call the supplier".equals(m.getBody()) && m.getExtension("postit", "urn:belribex:postit") != null);
		settleRows(chat, 1);
		assertTrue(bubble(chat, 0) instanceof PostIt);

		// An incoming "CallMeBack" with the postit extension becomes a PostIt bubble, and tapping
		// its body calls Bob back.
		bobSends("CallMeBack", new DefaultExtensionElement("postit", "urn:belribex:postit"));
		settleRows(chat, 2);
		assertTrue(bubble(chat, 1) instanceof PostIt);
		host.settle(500);
		row(chat, 1).findViewById(R.id.body_container).performClick();
		settleCallTo("202");
	}

	@Test
	public void theHeaderCallsTheColleagueAndTheCardShowsAndCallsThem() throws Exception {
		LinphoneActivity main = logIn(false);
		ChatFragment chat = open("Bob Rossi");
		// The header's more button calls the colleague of the open chat.
		chat.getView().findViewById(R.id.more_image_button).performClick();
		settleCallTo("202");

		// The card is opened by JID. Its email, phone and name fields must match 203's entry, and
		// tapping the address calls 203.
		main.showChatDetail("203@pbx.example"); // as a colleague key does
		host.settleUntil("the card", 30000, () -> main.findViewById(R.id.contactEmail) != null
				&& "carla.bianchi@pbx.example".equals(((TextView) main.findViewById(R.id.contactEmail)).getText().toString()));
		assertEquals("3351234503", ((TextView) main.findViewById(R.id.contactPhone)).getText().toString());
		assertEquals("Carla Bianchi", ((TextView) main.findViewById(R.id.contactName)).getText().toString());
		main.findViewById(R.id.contactAddress).performClick();
		settleCallTo("203");
	}

	@Test
	public void selectedMessagesAreCopiedWithTheirSendersAndTimes() throws Exception {
		logIn(false);
		ChatFragment chat = open("Bob Rossi");
		bobSends("First line", null);
		bobSends("Second line", null);
		settleRows(chat, 2);
		host.settle(500);
		// Long presses select both bodies, which switches the more button into a copy button.
		row(chat, 0).findViewById(R.id.body).performLongClick();
		row(chat, 1).findViewById(R.id.body).performLongClick();
		TextView more = (TextView) chat.getView().findViewById(R.id.more_image_button);
		assertEquals(chat.getString(R.string.copy), more.getText().toString());
		more.performClick();
		String copied = ((android.text.ClipboardManager) chat.getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		// Each copied line starts with "[" and ends with the sender's name, "] " and the body;
		// lines are split by CRLF.
		String[] lines = copied.split("\r\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].startsWith("[") && lines[0].endsWith("Bob Rossi] First line"));
		assertTrue(lines[1], lines[1].endsWith("Bob Rossi] Second line"));
		assertEquals("2 " + chat.getString(R.string.messages_copied), ShadowToast.getTextOfLatestToast());
		// After copying, the button leaves copy mode and shows its own glyph again.
		assertEquals("\uf095", more.getText().toString());
	}

	private XMPPTCPConnection client(String user, String resource) throws Exception {
		// SecurityMode.disabled keeps this connection from negotiating TLS. connect returns the
		// connection, so login chains on it.
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("pbx.example").setHost("127.0.0.1")
				.setPort(StandIns.XMPP_PORT).setSocketFactory(SSLSocketFactory.getDefault()).setSecurityMode(SecurityMode.disabled)
				.setUsernameAndPassword(user + "@pbx.example", "xmpp" + user).setResource(resource).build());
		c.connect().login();
		return c;
	}

	@Test
	public void openingAChatFetchesTheServerArchiveInPages() throws Exception {
		// Jane's desk phone got 60 messages from Bob: the server archived them and keeps none offline
		XMPPTCPConnection desk = client("201", "desk");
		XMPPTCPConnection bob2 = client("202", "web");
		for (int i = 0; i < 60; i++) {
			Message m = new Message("201@pbx.example", Message.Type.chat);
			m.setBody("Archived " + i);
			bob2.sendStanza(m);
		}
		// The second before disconnecting gives the server time to store all 60 messages.
		Thread.sleep(1000);
		desk.disconnect();
		bob2.disconnect();

		logIn(true);
		ChatFragment chat = open("Bob Rossi");
		// All 60 must load, oldest first, with the program never having received them live.
		settleRows(chat, 60);
		assertEquals("Archived 0", bubble(chat, 0).getBody());
		assertEquals("Archived 59", bubble(chat, 59).getBody());
	}

	/** The archive's chat list and an archived chat as the server may lay them out, with microsecond times. */
	@Test
	public void archivedChatsAreReadAcrossWhitespaceWithTheirTimes() throws Exception {
		logIn(true);
		assertTrue(PacketParserUtils.parseStanza("<iq type='result' id='q1'><query xmlns='urn:xmpp:mam:1'>\n"
				+ "  <chat with='202' start='2030-01-02T03:04:05.000000Z' version='1'/>\n</query></iq>") instanceof HistoryExchangeFromArchiveExtension);
		HistoryExchangeReceiverFromArchiveExtension chat = (HistoryExchangeReceiverFromArchiveExtension) PacketParserUtils.parseStanza(
				"<iq type='result' id='c1'><chat xmlns='urn:xmpp:mam:1' with='202' start='2030-01-02T03:04:05.000000Z'>\n"
				+ "  <from id='a1' utc='2030-01-02T03:04:05.999999Z'><body>Morning</body></from>\n"
				+ "  <to id='a2' utc='2030-01-02T03:06:00.250000Z'><body>Hi Bob</body></to>\n</chat></iq>");
		assertEquals(2, chat.getMessages().size());
		// Microseconds are cut to milliseconds, not rounded: 05.999999Z reads as 1893553445999 ms,
		// ending in 999.
		assertEquals(1893553445999L, chat.getMessages().get(0).getWhen().getTime());
		assertEquals("Hi Bob", chat.getMessages().get(1).getBody());
	}

	@Test
	public void withoutAConnectionTheSendButtonSaysSoAndSendingWaitsForTheConnection() throws Exception {
		logIn(false);
		ChatFragment chat = open("Bob Rossi");
		TextView send = (TextView) chat.getView().findViewById(R.id.send_button);
		int online = chat.getResources().getColor(R.color.text_menu);
		int offline = chat.getResources().getColor(R.color.text_gray);
		host.standIns.xmpp.setDown(true);
		host.settleUntil("the chat offline", 30000, () -> send.getCurrentTextColor() == offline);
		EditText edit = (EditText) chat.getView().findViewById(R.id.send_edit_text);
		edit.setText("Still there?");
		send.performClick();
		host.settle(500);
		assertEquals("Still there?", edit.getText().toString());

		host.standIns.xmpp.setDown(false);
		// Up to 60 s are allowed for the reconnect. Once the button is back to the online colour,
		// the kept text goes out on the next send.
		host.settleUntil("the chat back online", 60000, () -> send.getCurrentTextColor() == online);
		bob.connect(); // logs in again as before
		send.performClick();
		bobGets("the message after the connection came back", m -> "Still there?".equals(m.getBody()));
	}

	/* Files */

	/** The media store of the device: the images it lists (no videos). */
	public static class Media extends ContentProvider {
		/**
		 * Static, so the test fills and inspects the same lists the provider instance reads; the
		 * file test clears them first.
		 */
		static final List<String> images = new CopyOnWriteArrayList<String>();
		static final List<Cursor> cursors = new CopyOnWriteArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME });
			// Only URIs whose path contains "images" get rows, each in bucket "Camera". Any other
			// query, such as one for videos, returns an empty cursor.
			for (String path : uri.getPath().contains("images") ? images : new ArrayList<String>()) {
				cursor.addRow(new Object[] { path, "Camera" });
			}
			// Every cursor handed out is kept so the test can check that the program closed them
			// all.
			cursors.add(cursor);
			return cursor;
		}

		public boolean onCreate() { return true; }
		/**
		 * The provider only answers queries; type, insert, delete and update return null or 0.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static File picture(File dir, String name) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		// Writes a 40 by 30 PNG with ImageIO; mkdirs runs first so the folder exists.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private Message bobGetsFile(String name) {
		// File messages are recognised by the link class in the body and by a title attribute
		// equal to the file name.
		return bobGets("the file message", m -> m.getBody() != null && m.getBody().contains("module_chat_file_links_in_chat")
				&& m.getBody().contains("title=\"" + name + "\""));
	}

	private static String href(Message m) {
		String body = m.getBody();
		// Takes the text between href=" and the next quote and URL-decodes it; the body must
		// contain an href attribute.
		int at = body.indexOf("href=\"") + 6;
		return Uri.decode(body.substring(at, body.indexOf('"', at)));
	}

	private static long fileMessages(List<Message> messages) {
		return messages.stream().filter(m -> m.getBody() != null && m.getBody().contains("module_chat_file_links_in_chat")).count();
	}

	/** Sends a file of the storage's top folder through the file picker. */
	private void pick(ChatFragment chat, String name) throws Exception {
		chat.getView().findViewById(R.id.add_file_but).performClick();
		// This entry of the add-file dialog must open SelectFileDialog. Every list item equal to
		// the name is then clicked.
		ShadowDialog.getLatestDialog().findViewById(1002).performClick();
		host.settleUntil("the file picker", 30000, () -> host.top() instanceof SelectFileDialog);
		ListView files = (ListView) host.top().findViewById(R.id.fileList);
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (name.equals(files.getAdapter().getItem(i))) {
				shadowOf(files).performItemClick(i);
			}
		}
		host.settleUntil("back in the chat", 30000, () -> host.top() instanceof LinphoneActivity);
	}

	@Test
	public void aFileFromTheMediaGridOrTheFilePickerIsUploadedOnceAndAnnounced() throws Exception {
		File camera = picture(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "shot.png");
		Media.images.clear();
		Media.cursors.clear();
		Media.images.add(camera.getAbsolutePath());
		// The provider is registered under the authority "media" before the login, so the
		// program's media queries reach it.
		Robolectric.setupContentProvider(Media.class, "media");
		logIn(false);
		ChatFragment chat = open("Bob Rossi");

		chat.getView().findViewById(R.id.add_file_but).performClick();
		ShadowDialog.getLatestDialog().findViewById(1001).performClick();
		GridView grid = (GridView) chat.getView().findViewById(R.id.images_thumbs);
		host.settle(300);
		// 300 ms after the grid opens, at least one cursor must have been queried and all of them
		// closed.
		assertTrue(!Media.cursors.isEmpty() && Media.cursors.stream().allMatch(Cursor::isClosed));
		grid.getChildAt(0).findViewById(R.id.thumb).performClick();
		Message first = bobGetsFile("shot.png");
		assertTrue(href(first).startsWith("https://fs.service.example/api/v1/File/"));
		// Uploading the grid's thumbnail also leaves a PHP session ID in the preferences.
		assertNotNull(LinphonePreferences.instance().getFileServerPhpSessid()); // from the token the server asked for

		Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), "Minutes".getBytes("UTF-8"));
		host.standIns.pbx.acceptFileSessions(false); // the upload goes with a token
		pick(chat, "notes.txt");
		Message second = bobGetsFile("notes.txt");
		settleRows(chat, 2);
		// The second bubble's URL must equal the link Bob received.
		host.settleUntil("the upload on the row", 30000, () -> href(second).equals(bubble(chat, 1).getUrl()));
		host.settle(2000);
		// Two more seconds without a third file message show that each file was announced exactly
		// once.
		assertEquals(2, fileMessages(toBob));
	}

	@Test
	public void aCancelledUploadIsNotAnnouncedAndItsRetrySendsIt() throws Exception {
		logIn(false);
		ChatFragment chat = open("Bob Rossi");
		// Held uploads stay in progress, so the progress arc stays up long enough to be tapped,
		// which cancels the upload.
		host.standIns.pbx.holdUploads(true);
		Files.write(new File(Environment.getExternalStorageDirectory(), "draft.txt").toPath(), "Draft".getBytes("UTF-8"));
		pick(chat, "draft.txt");
		settleRows(chat, 1);
		View arc = row(chat, 0).findViewById(R.id.thumb_progress);
		host.settleUntil("the progress arc", 30000, () -> arc.getVisibility() == View.VISIBLE);
		arc.performClick();
		host.standIns.pbx.holdUploads(false);
		View retry = row(chat, 0).findViewById(R.id.upload_but);
		host.settleUntil("the retry button", 30000, () -> retry.getVisibility() == View.VISIBLE);
		// The cancelled upload shows a retry button and has sent Bob nothing; a tap on retry sends
		// it, exactly once.
		assertEquals(0, fileMessages(toBob));

		retry.performClick();
		bobGetsFile("draft.txt");
		host.settle(2000);
		assertEquals(1, fileMessages(toBob));
	}

	@Test
	public void aFileFromTheColleagueShowsItsThumbnailDownloadsUnderAFreeNameAndOpens() throws Exception {
		LinphoneActivity main = logIn(false);
		ChatFragment chat = open("Bob Rossi");
		File photo = picture(Environment.getExternalStorageDirectory(), "photo.png");
		pick(chat, "photo.png");
		Message sent = bobGetsFile("photo.png");
		// Bob sends the same picture back, and then one the server no longer has
		bobSends(sent.getBody(), null);
		settleRows(chat, 2);
		View row = row(chat, 1);
		assertTrue(((TextView) row.findViewById(R.id.body)).getText().toString().contains("photo.png"));
		ImageView thumb = (ImageView) row.findViewById(R.id.thumb_file);
		host.settleUntil("the thumbnail", 30000, () -> thumb.getDrawable() != null && row.findViewById(R.id.empty_image).getVisibility() != View.VISIBLE);

		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhoneImages");
		// photo.png already exists in PhoneImages, so the download is saved as photo_0.png, with
		// the same byte length as the original.
		picture(folder, "photo.png"); // taken: the download gets a free name
		thumb.performClick();
		File saved = new File(folder, "photo_0.png");
		host.settleUntil("the download", 30000, () -> saved.length() == photo.length() && bubble(chat, 1).getFileSavePath() != null
				&& bubble(chat, 1).getFileSavePath().endsWith("photo_0.png"));
		host.settle(1000);
		row(chat, 1).findViewById(R.id.thumb_file).performClick();
		// A second tap on the downloaded file starts a view intent for its file URI.
		Intent view = shadowOf(main).peekNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file://" + saved.getAbsolutePath(), view.getDataString());

		// The size attribute is raised to 99999999999999999 bytes. The tap then shows the no-space
		// toast, writes no file and leaves the progress arc hidden.
		String huge = sent.getBody().replaceFirst("size=\"[0-9]+\"", "size=\"99999999999999999\"").replace("photo.png", "huge.png");
		bobSends(huge, null);
		settleRows(chat, 3);
		row(chat, 2).findViewById(R.id.thumb_file).performClick();
		assertEquals(chat.getString(R.string.not_free_space), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(folder, "huge.png").exists());
		assertEquals(View.INVISIBLE, row(chat, 2).findViewById(R.id.thumb_progress).getVisibility());

		// The last path segment of the link is replaced by "gone" everywhere in the body. The
		// server has nothing under that name, so the tap reports a missing file.
		String gone = href(sent).substring(href(sent).lastIndexOf('/') + 1);
		bobSends(sent.getBody().replace(gone, "gone").replace("photo.png", "lost.png"), null);
		settleRows(chat, 4);
		host.settle(1000);
		row(chat, 3).findViewById(R.id.thumb_file).performClick();
		host.settleUntil("the missing file", 30000, () -> chat.getString(R.string.failed_no_file).equals(ShadowToast.getTextOfLatestToast()));

		// a row reused for a message whose thumbnail is at hand keeps it
		ListView list = messages(chat);
		// A row view made for bubble 3 is reused for bubble 1, whose thumbnail is at hand; after 3
		// s the empty image must stay hidden.
		View reused = list.getAdapter().getView(3, null, list);
		list.getAdapter().getView(1, reused, list);
		host.settle(3000);
		assertEquals(View.INVISIBLE, reused.findViewById(R.id.empty_image).getVisibility());
	}

	@Test
	public void aFileWithoutASizeShowsItsNameWhenItsChatIsLoaded() throws Exception {
		LinphoneActivity main = logIn(false);
		open("Carla Bianchi");
		// Sends a file link whose size attribute is empty, in the form this test writes it. Once
		// the chat loads, the bubble's body is just the file name.
		bobSends("###lt###a class=\"module_chat_file_links_in_chat\" href=\"https://fs.service.example/api/v1/File/n1\" title=\"notes.txt\""
				+ " size=\"\" type=\"text/plain\" thumbnail=\"\"###gt###notes.txt###lt###/a###gt###", null);
		TextView missed = (TextView) main.findViewById(R.id.missedChats);
		host.settleUntil("the unread file", 30000, () -> missed.getVisibility() == View.VISIBLE);
		ChatFragment chat = open("Bob Rossi");
		settleRows(chat, 1);
		assertEquals("notes.txt", bubble(chat, 0).getBody());
	}

	@Test
	public void aFileOf100MiBShowsTheNotice() throws Exception {
		logIn(false);
		ChatFragment chat = open("Bob Rossi");
		try (RandomAccessFile big = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "big.bin"), "rw")) {
			// 100 * 1024 * 1024 = 104857600 bytes; a file of this size must show the system notice
			// on its row.
			big.setLength(100L * 1024 * 1024);
		}
		pick(chat, "big.bin");
		settleRows(chat, 1);
		host.settle(500);
		assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.sys_mes).getVisibility());
	}

	@Test
	public void withoutAServerArchiveOpeningAChatAsksTheColleaguesClient() throws Exception {
		logIn(false);
		ChatFragment chat = open("Bob Rossi");
		// With no server archive, opening the chat sends Bob a history request, and his response
		// carries the message to show.
		bobGets("the history request", m -> m.getExtension(HistoryExchangeExtension.NAMESPACE) instanceof HistoryExchangeRequestExtension);
		Message old = new Message("201@pbx.example", Message.Type.chat);
		old.setStanzaId("old-1");
		old.setFrom("202@pbx.example");
		old.setBody("Yesterday's note");
		// Dated a day earlier by 86400000 ms. The message is set as from 202 and must show as
		// incoming.
		old.setWhen(new Date(System.currentTimeMillis() - 86400000L));
		bobSends(null, HistoryExchangeExtension.createResponseExtension(List.of(old)));
		settleRows(chat, 1);
		assertEquals("Yesterday's note", bubble(chat, 0).getBody());
		assertEquals(com.belribex.cti.data.Message.Direction.INCOMING, bubble(chat, 0).getDirection());
	}
}
