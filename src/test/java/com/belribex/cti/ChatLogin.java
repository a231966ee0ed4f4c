/*
 * Static helpers shared by the chat tests. logIn resets static chat state, logs in as 201 and
 * waits for XMPP. search and openChat then drive the chat tab's list through the running UI, and
 * colleague builds an independent Smack client. service() is the one route to the ObserverService
 * that the waits poll.
 */
package com.belribex.cti;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti2.R;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.linphone.Host;
import org.linphone.LinphoneActivity;

import stubs.StandIns;

/**
 * For the chat tests: logs the program in as 201 until the chat service is connected, and logs a
 * colleague in to the XMPP stand-in with a second Smack client.
 */
public final class ChatLogin {
	private ChatLogin() {
	}

	/** Launches the program, logs in as 201 and waits for the main screen with the chat connected. */
	public static LinphoneActivity logIn(Host host) {
		// a new process: no colleague store or recent chat is left from an earlier test
		ColleaguesDataSource.instance = null;
		// addNewExt is static and outlives a test, so it is emptied before the new login.
		ChatFragment.addNewExt.clear();
		host.logIn("201");
		host.settleUntil("the chat service logs in", 30000, () -> service() != null && service().isXmppConnected()
				&& host.top() instanceof LinphoneActivity);
		return (LinphoneActivity) host.top();
	}

	/** Searches the chat tab's list for a colleague and returns their row once it shows. */
	public static View search(Host host, String name) {
		// Typing only after the colleague store knows the name keeps the search from running
		// against an empty store.
		host.settleUntil("the colleagues from the PBX", 30000, () -> !service().getColleaguesDataSource().getColleaguesByQuery(name).isEmpty());
		LinphoneActivity.instance().findViewById(R.id.chat).performClick();
		((EditText) MessagingFragment.instanceAlt.getView().findViewById(R.id.newFastChat)).setText(name);
		ListView list = (ListView) MessagingFragment.instanceAlt.getView().findViewById(R.id.list);
		host.settleUntil("the search finds " + name, 30000, () -> row(list, name) != null);
		return row(list, name);
	}

	private static View row(ListView list, String name) {
		// Only rows currently laid out as children are checked, and a row matches when its name
		// starts with the given text.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().startsWith(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Opens the chat with a colleague: searched for and tapped in the chat tab's list. */
	public static ChatFragment openChat(Host host, String name) {
		View row = search(host, name);
		// The click goes through the ListView with the row's adapter position, as a user tap
		// would.
		ListView list = (ListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		host.settleUntil("the chat opens", 30000, () -> ChatFragment.getInstance() != null && ChatFragment.getInstance().getView() != null
				&& name.equals(ChatFragment.getInstance().getColleague().getName().substring(0, name.length())));
		return ChatFragment.getInstance();
	}

	public static ObserverService service() {
		return App.getInstance().getObserverService();
	}

	/** A colleague's own chat client, logged in to the XMPP stand-in. */
	public static XMPPTCPConnection colleague(String extension) throws Exception {
		XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
				.setServiceName("pbx.example").setHost("127.0.0.1").setPort(StandIns.XMPP_PORT)
				.setSocketFactory(SSLSocketFactory.getDefault())
				.setUsernameAndPassword(extension + "@pbx.example", "xmpp" + extension)
				.setResource("desk").build();
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		// login needs an open connection, so connect must come first.
		connection.connect();
		connection.login();
		return connection;
	}
}
