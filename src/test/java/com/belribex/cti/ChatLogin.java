package com.belribex.cti;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.cti.service.ObserverService;
import com.belribex.cti2.R;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.linphone.Host;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.setup.SetupActivity;

/**
 * For the chat tests: logs the program in as 201 until the chat service is connected, and logs a
 * colleague in to the XMPP stand-in with a second Smack client.
 */
public final class ChatLogin {
	private ChatLogin() {
	}

	/** Launches the program, logs in as 201 and waits for the main screen with the chat connected. */
	public static LinphoneActivity logIn(Host host) {
		host.launch(LinphoneLauncherActivity.class, 0);
		host.settleUntil("the login screen", 30000, () -> host.top() instanceof SetupActivity);
		SetupActivity screen = (SetupActivity) host.top();
		((EditText) screen.findViewById(R.id.usernameEditText)).setText("201");
		((EditText) screen.findViewById(R.id.passwordEditText)).setText("pbx201");
		((EditText) screen.findViewById(R.id.hostEditText)).setText(host.standIns.host());
		screen.findViewById(R.id.login).performClick();
		host.settleUntil("the chat service logs in", 30000, () -> service() != null && service().isXmppConnected()
				&& host.top() instanceof LinphoneActivity);
		return (LinphoneActivity) host.top();
	}

	/** Searches the chat tab's list for a colleague and returns the list once it shows them first. */
	public static ListView search(Host host, String name) {
		host.settleUntil("the colleagues from the PBX", 30000, () -> !service().getColleaguesDataSource().getColleaguesByQuery(name).isEmpty());
		((EditText) MessagingFragment.instanceAlt.getView().findViewById(R.id.newFastChat)).setText(name);
		ListView list = (ListView) MessagingFragment.instanceAlt.getView().findViewById(R.id.list);
		host.settleUntil("the search finds " + name, 30000, () -> list.getChildCount() > 0
				&& ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString().startsWith(name));
		return list;
	}

	/** Opens the chat with a colleague: searched for and tapped in the chat tab's list. */
	public static ChatFragment openChat(Host host, String name) {
		ListView list = search(host, name);
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.settleUntil("the chat opens", 30000, () -> ChatFragment.getInstance() != null && ChatFragment.getInstance().getView() != null);
		return ChatFragment.getInstance();
	}

	public static ObserverService service() {
		return App.getInstance().getObserverService();
	}

	/** A colleague's own chat client, logged in to the XMPP stand-in. */
	public static XMPPTCPConnection colleague(String extension) throws Exception {
		XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
				.setServiceName("pbx.example").setHost("127.0.0.1").setPort(5223)
				.setSocketFactory(SSLSocketFactory.getDefault())
				.setUsernameAndPassword(extension + "@pbx.example", "xmpp" + extension)
				.setResource("desk").build();
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		connection.connect();
		connection.login();
		return connection;
	}
}
