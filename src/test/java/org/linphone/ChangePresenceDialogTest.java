/*
 * Changes the own status through ChangePresenceDialog and checks the result in three places: the
 * main screen's status text, the Presence stored by the chat service, and the presence stanzas
 * that a colleague's Smack connection receives. Before the app logs in, another connection of the
 * same user stores a location in the server's copy of the status, and every change must keep it.
 * The second half sets online with an until still ticked and expects the until to be dropped.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belribex.cti.ChatLogin;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.xmpp.presence.PresenceLocation;
import com.belribex.cti.service.xmpp.presence.PresencePacket;
import com.belribex.cti2.R;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangePresenceDialogTest {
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
	 * Clicking the status opens the dialog, and the dialog shown last is taken to be it.
	 */
	private ChangePresenceDialog open(TextView status) {
		status.performClick();
		return (ChangePresenceDialog) ShadowDialog.getLatestDialog();
	}

	private ColleaguePresence last(List<org.jivesoftware.smack.packet.Presence> seen, String what, java.util.function.Predicate<ColleaguePresence> condition) {
		// Only the newest collected stanza counts. It is wrapped anew on each poll, and after the
		// wait the same newest stanza is returned.
		host.settleUntil(what, 30000, () -> !seen.isEmpty() && condition.test(new ColleaguePresence(seen.get(seen.size() - 1))));
		return new ColleaguePresence(seen.get(seen.size() - 1));
	}

	@Test
	public void theOwnStatusIsChangedStoredShownAndSeenByAColleague() throws Exception {
		// the user's desk phone has put a location in the own status the server keeps
		XMPPTCPConnection desk = ChatLogin.colleague("201");
		Presence located = new Presence();
		located.setLocation(new PresenceLocation("45.46", "9.19", "Via Roma 1, Milano"));
		// Waits for the server's result before disconnecting, so the location is stored before the
		// app logs in.
		desk.createPacketCollectorAndSend(new PresencePacket(located)).nextResultOrThrow();
		desk.disconnect();
		XMPPTCPConnection bob = ChatLogin.colleague("202");
		// A copy-on-write list, because Smack's async listener adds to it on its own thread while
		// the test reads it.
		List<org.jivesoftware.smack.packet.Presence> seen = new CopyOnWriteArrayList<org.jivesoftware.smack.packet.Presence>();
		// Only presence stanzas from user 201's bare address are collected.
		bob.addAsyncStanzaListener(stanza -> seen.add((org.jivesoftware.smack.packet.Presence) stanza),
				new AndFilter(StanzaTypeFilter.PRESENCE, FromMatchesFilter.createBare("201@pbx.example")));
		try {
			TextView status = (TextView) ChatLogin.logIn(host).findViewById(R.id.status);
			host.settleUntil("the own status", 30000, () -> "Online".equals(status.getText().toString()));

			ChangePresenceDialog dialog = open(status);
			dialog.findViewById(R.id.stat_but).performClick();
			dialog.findViewById(R.id.away).performClick();
			((EditText) dialog.findViewById(R.id.message_edit_text)).setText("At lunch");
			// A touch-down on the until-date field opens the DateTimeDialog.
			dialog.findViewById(R.id.until_date).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			DateTimeDialog picker = (DateTimeDialog) ShadowDialog.getLatestDialog();
			((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2030, Calendar.JANUARY, 2);
			((TimePicker) picker.findViewById(R.id.timePicker)).setHour(15);
			((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(30);
			picker.findViewById(R.id.ok).performClick();
			// ok carries the picked time back into the dialog, and apply then sends the new
			// status.
			dialog.findViewById(R.id.apply_button).performClick();

			Calendar until = Calendar.getInstance();
			until.clear();
			until.set(2030, Calendar.JANUARY, 2, 15, 30);
			// The status text joins the away label and the message with " - ".
			host.settleUntil("the new status", 30000, () -> "Away - At lunch".equals(status.getText().toString()));
			Presence mine = ChatLogin.service().getPresence();
			assertEquals(until.getTime(), mine.getUntil());
			// The location that was stored on the server before login survives the change.
			assertEquals("Via Roma 1, Milano", mine.getLocation().getAddress());
			// Waits for an away presence to reach the colleague, then checks that its message,
			// until and location match.
			ColleaguePresence asBobSeesIt = last(seen, "Bob sees the new status", p -> p.isAway());
			assertEquals("At lunch", asBobSeesIt.getStatus());
			assertEquals(until.getTime(), asBobSeesIt.getUntil());
			assertEquals("Via Roma 1, Milano", asBobSeesIt.getLocation().getAddress());

			// online takes no until, even when it was ticked
			dialog = open(status);
			dialog.findViewById(R.id.stat_but).performClick();
			dialog.findViewById(R.id.online).performClick();
			((EditText) dialog.findViewById(R.id.message_edit_text)).setText("");
			dialog.findViewById(R.id.apply_button).performClick();
			host.settleUntil("online again", 30000, () -> "Online".equals(status.getText().toString()));
			// Choosing online drops the until, both in the stored status and in what the colleague
			// sees.
			assertNull(ChatLogin.service().getPresence().getUntil());
			assertNull(last(seen, "Bob sees it", p -> !p.isAway()).getUntil());
		} finally {
			// Disconnects the colleague even when an assertion fails.
			bob.disconnect();
		}
	}
}
