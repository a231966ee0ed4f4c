/*
 * Tests the dialer's fast search. type() writes into the Adress field and returns the
 * fastContactList, whose rows InCallFragmentTest.row finds by name. setUp logs in through
 * InCallFragmentTest.logIn. called() waits for a call and returns the user name of the last call
 * in the list.
 */
package org.linphone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belribex.cti2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.linphone.CallTypeDialog;
import org.linphone.ChatContactsFragmentTest;
import org.linphone.Host;
import org.linphone.InCallFragmentTest;
import org.linphone.LinphoneManager;
import org.linphone.NewCallFragment;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Fast search in the dialer: colleagues and phone-book contacts of the PBX, called with a tap. */
@RunWith(RobolectricTestRunner.class)
public class ListViewFastSearchTest {
	private static final long WAIT = 30000;
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
		InCallFragmentTest.logIn(host);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private ListViewFastSearch type(String text) {
		View dialer = NewCallFragment.instance().getView();
		((EditText) dialer.findViewById(R.id.Adress)).setText(text);
		return (ListViewFastSearch) dialer.findViewById(R.id.fastContactList);
	}

	private String called() {
		host.settleUntil("a call", WAIT, () -> LinphoneManager.getCallsNbLp() > 0);
		// The last entry in the call list is taken as the call just placed.
		LinphoneCall call = LinphoneManager.getCallsLp()[LinphoneManager.getCallsNbLp() - 1];
		return call.getRemoteAddress().getUserName();
	}

	@Test
	public void aColleagueFoundByNameIsListedWithPresenceAndCalledWithATap() throws Exception {
		XMPPTCPConnection bob = ChatContactsFragmentTest.online("202", "xmpp202");
		try {
			// Bob's away presence has to reach the list before his row shows statusLed2.
			bob.sendStanza(new Presence(Presence.Type.available, "", 0, Presence.Mode.away));
			ListViewFastSearch list = type("bob");
			host.settleUntil("Bob away in the list", WAIT, () -> {
				View row = InCallFragmentTest.row(host, list, "Bob Rossi");
				return row.findViewById(R.id.statusLed2).getVisibility() == View.VISIBLE;
			});
			InCallFragmentTest.row(host, list, "Bob Rossi").performClick();
			assertEquals("202", called());
			// Calling from a row clears the dialer's number.
			assertEquals("", NewCallFragment.instance().getTextNumber().toString());
		} finally {
			bob.disconnect();
		}
	}

	@Test
	public void aContactWithSeveralNumbersAsksWhichOne() {
		InCallFragmentTest.row(host, type("giulia"), "Giulia Fontana").performClick();
		host.settle(200);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet instanceof CallTypeDialog && sheet.isShowing());
		View mobile = null;
		// Looks for the number by each touchable's tag; if none matches, mobile stays null and the
		// click below throws.
		for (View v : sheet.findViewById(R.id.itemContainer).getTouchables()) {
			if ("3334445555".equals(v.getTag())) {
				mobile = v;
			}
		}
		mobile.performClick();
		assertEquals("3334445555", called());
	}

	@Test
	public void clearingDropsASearchStillWaitingOnTheServer() throws Exception {
		ListViewFastSearch list = type("bob");
		Thread.sleep(1300); // the search starts from the main thread once its second is up
		// Running the main looper lets the due search send its request; clear then follows within
		// a few milliseconds, while the reply is still pending.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(5);
		list.clear();
		Thread.sleep(3000); // meanwhile the server answers
		host.settle(300);
		// The late reply must not fill the cleared list.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void oneLetterSearchesNothing() {
		ListViewFastSearch list = type("b");
		host.settle(2500);
		// A single letter starts no search, so the adapter is either absent or empty.
		assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == 0);
	}
}
