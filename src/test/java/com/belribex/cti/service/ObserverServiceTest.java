package com.belribex.cti.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.belribex.cti.App;
import com.belribex.cti.ChatFragment;
import com.belribex.cti.ChatLogin;
import com.belribex.cti.service.xmpp.Connection;
import com.belribex.cti.service.xmpp.XMPPService;
import com.belribex.cti2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.ChangePresenceDialog;
import org.linphone.Host;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ObserverServiceTest {
	/**
	 * Created in setUp before every test and stopped in tearDown after it, so each test starts
	 * from its own host.
	 */
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Resolves a string resource against the Robolectric application, so the expected status texts
	 * follow the app's resources rather than literal words.
	 */
	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The send button's colour in the open chat. */
	private static int sendColour() {
		ChatFragment chat = ChatFragment.getInstance();
		// Gives 0 while no chat is open or its view is not yet inflated, so a poll on the colour
		// sees a mismatch and keeps waiting instead of throwing a NullPointerException.
		return chat == null || chat.getView() == null ? 0 : ((TextView) chat.getView().findViewById(R.id.send_button)).getCurrentTextColor();
	}

	@Test
	public void theChatConnectsShowsTheErrorWhileDroppedAndComesBackOnTheNextPort() throws Exception {
		host.standIns.xmpp.listen(80);
		LinphoneActivity main = ChatLogin.logIn(host);
		TextView status = (TextView) main.findViewById(R.id.status);
		host.settleUntil("the own status", 30000, () -> string(R.string.presence_online).equals(status.getText().toString()));
		// Before the drop, the first connection is made on 5223.
		assertEquals("5223", App.getInstance().getCurrentXMPPPort());
		ChatFragment bob = ChatLogin.openChat(host, "Bob");
		// Opening a second chat replaces the first, and the next line requires the first fragment
		// to have left the service's presence listeners.
		ChatLogin.openChat(host, "Carla");
		assertFalse(ChatLogin.service().presenceListeners.contains(bob)); // the closed chat is let go
		// This is the send button's colour when the chat is usable. Later checks compare against
		// it, first for a difference while offline and then for a match after the reconnect.
		int enabled = RuntimeEnvironment.getApplication().getResources().getColor(R.color.text_menu);
		host.settle(5000); // a reconnect within 5 s of the last connect is dropped

		host.standIns.xmpp.drop("201");
		host.settleUntil("the error status", 30000, () -> string(R.string.presence_offline).equals(status.getText().toString()));
		assertFalse(LinphoneManager.isChatOnline);
		assertFalse(sendColour() == enabled);
		// Clicking the status while offline must open no ChangePresenceDialog.
		status.performClick(); // no own status to change meanwhile
		assertFalse(ShadowDialog.getLatestDialog() instanceof ChangePresenceDialog);

		// 443 does not answer as a chat server; 80 does
		host.settleUntil("back online", 60000, () -> ChatLogin.service().isXmppConnected()
				&& string(R.string.presence_online).equals(status.getText().toString()));
		// App's current port is the one the successful reconnect used.
		assertEquals("80", App.getInstance().getCurrentXMPPPort());
		// The enabled colour comes back only some time after the online status, so it is polled
		// rather than asserted.
		host.settleUntil("the chat usable again", 30000, () -> sendColour() == enabled);
	}

	@Test
	public void aLostNetworkShowsTheChatOffline() throws Exception {
		LinphoneActivity main = ChatLogin.logIn(host);
		TextView status = (TextView) main.findViewById(R.id.status);
		host.settleUntil("the own status", 30000, () -> string(R.string.presence_online).equals(status.getText().toString()));
		// Builds a Wi-Fi NetworkInfo in the DISCONNECTED state through the shadow, because
		// NetworkInfo has no public constructor.
		NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
				NetworkInfo.State.DISCONNECTED);
		// Sent the way the system sends a connectivity change, with EXTRA_NO_CONNECTIVITY set to
		// true.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// A lost network gives its own status string, different from the presence_offline text of
		// a dropped server.
		host.settleUntil("the network error", 30000, () -> string(R.string.presence_offline_connectivity_error).equals(status.getText().toString()));
		assertFalse(LinphoneManager.isChatOnline);
	}

	@Test
	public void aReconnectPendingWhenTheProgramEndsIsNotMade() throws Exception {
		ChatLogin.logIn(host);
		// The XMPPService is taken before the restart, so its connection can be compared
		// afterwards.
		XMPPService xmpp = ChatLogin.service().getXMPPService();
		host.settle(5000); // a reconnect within 5 s of the last connect is dropped
		// Clears the log, so that the search below only sees lines written after the drop.
		ShadowLog.clear();
		host.standIns.xmpp.drop("201");
		// Waits until the CONNECT log shows that connectNow() has scheduled a delayed reconnect,
		// so the restart falls inside that delay.
		host.settleUntil("the reconnect's delay", 30000, () -> ShadowLog.getLogsForTag("CONNECT").stream()
				.anyMatch(l -> l.msg.startsWith("XMPPService->connectNow() delay")));
		// The assertion at the end requires the service to still hold this very object after the
		// restart and five more seconds of settling.
		Connection ended = xmpp.getConnection();
		host.restart(0);
		host.settle(5000);
		assertSame(ended, xmpp.getConnection());
	}
}
