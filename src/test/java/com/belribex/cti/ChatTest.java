package com.belribex.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.util.SectionListItem;
import com.belribex.cti2.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.Host;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.setup.SetupActivity;
import org.robolectric.RobolectricTestRunner;

/** The chat jobs end to end: the program logged in as 201, a second Smack client plays 202. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private Host host;
	private XMPPTCPConnection bob;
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
		if (bob != null) {
			bob.disconnect();
		}
		host.stop();
	}

	/** Logs 201 in, brings Bob (202) online and shows the chat tab; the PBX keeps the history or not. */
	private LinphoneActivity logIn(boolean saveHistory) throws Exception {
		host.standIns.pbx.data().setSaveChatHistory(saveHistory);
		host.launch(LinphoneLauncherActivity.class, 0);
		host.settleUntil("the login screen", 30000, () -> host.top() instanceof SetupActivity);
		SetupActivity setup = (SetupActivity) host.top();
		((EditText) setup.findViewById(R.id.usernameEditText)).setText("201");
		((EditText) setup.findViewById(R.id.passwordEditText)).setText("pbx201");
		((EditText) setup.findViewById(R.id.hostEditText)).setText(host.standIns.host());
		setup.findViewById(R.id.login).performClick();
		host.settleUntil("the chat logs in", 30000, () -> App.getInstance().getObserverService() != null
				&& App.getInstance().getObserverService().isXmppConnected());
		bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("pbx.example").setHost("127.0.0.1")
				.setPort(5223).setSocketFactory(SSLSocketFactory.getDefault()).setSecurityMode(SecurityMode.disabled)
				.setUsernameAndPassword("202@pbx.example", "xmpp202").setResource("bob").build());
		bob.addAsyncStanzaListener(p -> toBob.add((Message) p), StanzaTypeFilter.MESSAGE);
		bob.connect().login();
		LinphoneActivity main = LinphoneActivity.instance();
		main.findViewById(R.id.chat).performClick();
		host.settleUntil("the conversation list", 30000, () -> rowOf("Bob Rossi") >= 0);
		return main;
	}

	private ListView list() {
		return (ListView) MessagingFragment.instanceAlt.getView().findViewById(R.id.list);
	}

	private int rowOf(String name) {
		ListView list = list();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (name.equals(((Colleague) ((SectionListItem) list.getAdapter().getItem(i)).item).getName())) {
				return i;
			}
		}
		return -1;
	}

	private ChatFragment open(String name) {
		host.settle(300);
		ListView list = list();
		int row = rowOf(name);
		shadowOf(list).performItemClick(row);
		host.settleUntil("the chat with " + name, 30000, () -> ChatFragment.getInstance() != null
				&& name.equals(ChatFragment.getInstance().getCollegue().getName()) && ChatFragment.getInstance().getView() != null);
		return ChatFragment.getInstance();
	}

	private Message bobGets(String what, Predicate<Message> p) {
		host.settleUntil(what, 30000, () -> toBob.stream().anyMatch(p));
		return toBob.stream().filter(p).findFirst().get();
	}

	@Test
	public void theListShowsTheColleaguesFiltersThemAndATapOpensTheChat() throws Exception {
		logIn(false);
		assertTrue(rowOf("Carla Bianchi") >= 0);
		EditText search = (EditText) MessagingFragment.instanceAlt.getView().findViewById(R.id.newFastChat);
		search.setText("carl");
		host.settleUntil("the search result", 30000, () -> list().getAdapter().getCount() == 1);
		assertEquals(0, rowOf("Carla Bianchi"));
		MessagingFragment.instanceAlt.getView().findViewById(R.id.cancel_but).performClick();
		host.settleUntil("the full list again", 30000, () -> rowOf("Bob Rossi") >= 0);

		ChatFragment chat = open("Bob Rossi");
		assertEquals("Bob Rossi", ((TextView) chat.getView().findViewById(R.id.collocutor_name_text_view)).getText().toString());
	}

	@Test
	public void aMessageTypedAndSentReachesTheColleagueAndIsAcknowledged() throws Exception {
		logIn(false);
		ChatFragment chat = open("Bob Rossi");
		EditText edit = (EditText) chat.getView().findViewById(R.id.send_edit_text);
		edit.setText("Hello Bob");
		chat.getView().findViewById(R.id.send_button).performClick();
		Message got = bobGets("the message at Bob", m -> "Hello Bob".equals(m.getBody()));
		assertEquals("", edit.getText().toString());
		ListView messages = (ListView) chat.getView().findViewById(R.id.messages_list);
		host.settleUntil("the bubble", 30000, () -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
		com.belribex.cti.data.Message sent = (com.belribex.cti.data.Message) ((SectionListItem) messages.getAdapter().getItem(0)).item;
		host.settleUntil("the server's ack", 30000, sent::isDeliveredToServer);
		assertEquals(got.getStanzaId(), sent.getId());
	}
}
