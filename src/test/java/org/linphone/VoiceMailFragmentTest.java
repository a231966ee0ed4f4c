/*
 * Exercises the voicemail tab against the mailbox that host.standIns.pbx serves. setUp logs in as
 * extension 201, opens the tab and waits for its two rows. Tests inspect rows by having the
 * adapter build a fresh view, and they read the PBX's side (folder, cached file) through
 * PbxHelper. Faults are injected through the PBX controls holdSpoolFiles and cutSpoolFiles, and an
 * XMPP login of another user produces the ringing presence used for pickup.
 */
package org.linphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.PbxHelper;
import com.belribex.cti.App;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti2.R;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class VoiceMailFragmentTest {
	/**
	 * The two texts the play button switches between: PLAY when idle, STOP while playing.
	 */
	private static final String PLAY = "\uf04b", STOP = "\uf04d";
	private Host host;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
		// Every media source reports a duration of 2000 and no preparation delay, so playback ends
		// by itself, as the play test waits for.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Extension 201 owns the mailbox whose rows setUp waits for.
		HistorySimpleFragmentTest.logIn(host, "201");
		LinphoneActivity.instance().findViewById(R.id.voiceMail).performClick();
		// The same ListView stays in use for the whole test; only its adapter's contents change.
		list = (ListView) VoiceMailFragment.instance().getView().findViewById(R.id.listView);
		waitForRows(2);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void waitForRows(int count) {
		// Holds only once an adapter exists and its count equals the exact number asked for.
		host.settleUntil(count + " voicemail rows", 30000, () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
	}

	/** The row as the list shows it now. */
	private View row(int i) {
		// With a null convertView the adapter builds a new view each time, so a row view kept from
		// earlier does not show later changes; tests call row(i) again to see the current state.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean bold(View row) {
		TextView name = (TextView) row.findViewById(R.id.callerName);
		// Either fake bold on the paint or a bold typeface counts; && binds tighter than ||, so a
		// null typeface is never dereferenced.
		return name.getPaint().isFakeBoldText() || name.getTypeface() != null && (name.getTypeface().getStyle() & Typeface.BOLD) != 0;
	}

	/** The folder the PBX keeps the voicemail in. */
	private static String folder(String id) {
		// Scans the PBX's current list for the id and returns null when it is absent. Any
		// exception becomes an AssertionError, so the settleUntil lambdas can call it without
		// handling checked exceptions.
		try {
			for (VoiceMailItem item : PbxHelper.getVoiceMailList()) {
				if (item.getId().equals(id)) {
					return item.getFolder();
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return null;
	}

	private static File cached(String path) {
		// The cache name is the mailbox path with slashes turned into underscores, for example
		// "201/msg0001.wav" becomes "201_msg0001.wav".
		return new File(PbxHelper.getVoiceMailCachePath(path.replace("/", "_")));
	}

	@Test
	public void theTabListsNewAndOldVoicemailAndRefreshesWhileShown() throws Exception {
		assertEquals("Carla Bianchi (203)", text(row(0), R.id.callerName));
		// Bold marks a new voicemail and plain an old one, as the second row shows.
		assertTrue(bold(row(0)));
		assertEquals("0:01", text(row(0), R.id.duration));
		assertEquals("Acme Supplies (0612340001)", text(row(1), R.id.callerName));
		assertFalse(bold(row(1)));

		// A new 75-second message; the duration column shows it as m:ss, so 75 becomes "1:15".
		host.standIns.pbx.data().addVoiceMail("201", "\"Bob Rossi\" <202>", 75, "tone.wav");
		VoiceMailFragment.instance().updateFragment(false); // reloads at once on a worker thread
		// For 3 seconds, in 100 ms steps, the count must stay at 2; only the wait in waitForRows
		// lets the new list reach the adapter.
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			assertEquals(2, list.getAdapter().getCount()); // the rows the list was told of, until the UI thread takes the new list
		}
		waitForRows(3);
		// The newly added voicemail sorts into the first row.
		assertEquals("Bob Rossi (202)", text(row(0), R.id.callerName));
		assertEquals("1:15", text(row(0), R.id.duration));
	}

	@Test
	public void playingDownloadsWithAProgressArcPlaysAndMarksRead() throws Exception {
		View row = row(0);
		row.findViewById(R.id.playBut).performClick();
		// The arc shows right after the click, before anything settles.
		assertEquals(View.VISIBLE, row.findViewById(R.id.progressBar).getVisibility());

		host.settleUntil("playing", 30000, () -> STOP.equals(text(row(0), R.id.playBut)));
		// The cached file must hold exactly the bytes of the resource the PBX serves.
		try (InputStream in = getClass().getResourceAsStream("/stubs/pbx/tone.wav")) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(cached("201/msg0001.wav").toPath()));
		}
		assertFalse(bold(row(0)));
		// The arc is checked on a freshly built row, since the row view kept at the top does not
		// update.
		host.settleUntil("the arc goes", 30000, () -> row(0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
		// Playing moves the voicemail with id 1 from INBOX to Old on the PBX.
		host.settleUntil("marked read on the PBX", 30000, () -> "Old".equals(folder("1")));
		// Playback ends by itself because every media source reports a duration of 2000.
		host.settleUntil("played to the end", 30000, () -> PLAY.equals(text(row(0), R.id.playBut)));
	}

	@Test
	public void aCancelledOrBrokenDownloadIsNotKeptNorPlayed() throws Exception {
		// Holds the download open so the arc can be tapped while it is still running.
		host.standIns.pbx.holdSpoolFiles(true);
		View row = row(0);
		row.findViewById(R.id.playBut).performClick();
		host.settle(300);
		View arc = row.findViewById(R.id.progressBar);
		assertEquals(View.VISIBLE, arc.getVisibility());
		// Tapping the arc cancels the download, and the arc hides at once.
		arc.performClick();
		assertEquals(View.GONE, arc.getVisibility());
		host.standIns.pbx.holdSpoolFiles(false);
		// Releasing the held data and then settling gives the cancelled download time to finish,
		// so the next check shows that nothing was written.
		host.settle(1500);
		assertFalse(cached("201/msg0001.wav").exists());
		assertEquals(PLAY, text(row(0), R.id.playBut));
		// A cancelled play does not mark the voicemail read.
		assertEquals("INBOX", folder("1"));

		// With this limit set, the download ends in the "Download error..." toast, and neither a
		// cached file nor playback may follow.
		host.standIns.pbx.cutSpoolFiles(1000);
		row(0).findViewById(R.id.playBut).performClick();
		host.settleUntil("the download error", 30000, () -> "Download error...".equals(ShadowToast.getTextOfLatestToast()));
		host.settle(500);
		assertFalse(cached("201/msg0001.wav").exists());
		assertEquals(PLAY, text(row(0), R.id.playBut));

		// With -1 the limit is lifted and the same voicemail plays.
		host.standIns.pbx.cutSpoolFiles(-1);
		row(0).findViewById(R.id.playBut).performClick();
		host.settleUntil("playing after all", 30000, () -> STOP.equals(text(row(0), R.id.playBut)));
	}

	@Test
	public void selectedVoicemailIsMarkedReadAndAllIsDeleted() throws Exception {
		View fragment = VoiceMailFragment.instance().getView();
		// Mark-read stays disabled until a row is checked.
		assertFalse(fragment.findViewById(R.id.markRead).isEnabled());
		row(0).findViewById(R.id.gCheck_container).performClick();
		assertTrue(fragment.findViewById(R.id.markRead).isEnabled());
		fragment.findViewById(R.id.markRead).performClick();
		// Mark-read turns disabled again when the list is shown again after the action, which
		// clears the selection.
		host.settleUntil("the list shown again", 30000, () -> !fragment.findViewById(R.id.markRead).isEnabled());
		assertFalse(bold(row(0)));
		assertEquals("Old", folder("1"));

		// The fragment-level check container selects every row before removing.
		fragment.findViewById(R.id.gCheck_container).performClick();
		fragment.findViewById(R.id.remove).performClick();
		host.settleUntil("the empty list", 30000, () -> fragment.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());
		// The PBX's own list must be empty too, not just the adapter.
		assertEquals(0, PbxHelper.getVoiceMailList().size());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_messages), text(fragment, R.id.empty));
	}

	@Test
	public void theCallerIsCalledBackOrPickedUpWhileRinging() throws Exception {
		Dialog dialog = tapCaller();
		dialog.findViewById(R.id.callGSM).performClick();
		// Call back dials the caller's extension, 203.
		host.settleUntil("the call back", 30000, () -> LinphoneManager.getLc().getCallsNb() == 1);
		assertEquals("203", LinphoneManager.getLc().getCalls()[0].getRemoteAddress().getUserName());
		// The call back is ended first so that the call count awaited later counts only the
		// pickup.
		LinphoneManager.getLc().terminateAllCalls();
		host.settleUntil("the call ends", 30000, () -> LinphoneManager.getLc().getCallsNb() == 0);

		// Carla's phone rings: the dialog offers to pick it up
		host.settleUntil("the chat service", 30000, () -> App.getInstance().getObserverService() != null
				&& App.getInstance().getObserverService().isXmppConnected());
		// Logs in to the local XMPP server as 203, the caller in row 0, over TLS.
		XMPPTCPConnection carla = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setServiceName("pbx.example").setHost("127.0.0.1").setPort(StandIns.XMPP_PORT)
				.setUsernameAndPassword("203@pbx.example", "xmpp203").setResource("test")
				.setSocketFactory(SSLSocketFactory.getDefault()).build());
		try {
			carla.connect().login();
			// A custom IQ carrying device-show "ringing" in the urn:belribex:presence namespace,
			// sent as type set.
			IQ ringing = new IQ("query", "urn:belribex:presence") {
				@Override
				protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
					xml.rightAngleBracket();
					xml.append("<extra><device-show>ringing</device-show></extra>");
					return xml;
				}
			};
			ringing.setType(IQ.Type.set);
			carla.sendStanza(ringing);
			host.settleUntil("Carla's phone rings", 30000, () -> {
				ColleaguesDataSource ds = App.getInstance().getObserverService().getColleaguesDataSource();
				// getColleague is called twice, and a missing colleague gives null instead of an
				// exception inside the wait.
				ColleaguePresence p = ds.getColleague("203") == null ? null : ds.getColleaguePresence(ds.getColleague("203"));
				return p != null && "ringing".equals(p.getDeviceShow());
			});
			tapCaller().findViewById(1006).performClick();
			host.settleUntil("the pickup", 30000, () -> LinphoneManager.getLc().getCallsNb() == 1);
			// The pickup dials the ringing extension with the "pickup*" prefix.
			assertEquals("pickup*203", LinphoneManager.getLc().getCalls()[0].getRemoteAddress().getUserName());
		} finally {
			// Disconnects in finally so that a failed assertion still closes Carla's connection.
			carla.disconnect();
		}
	}

	/**
	 * Taps the caller name in row 0 and returns the latest dialog without settling first.
	 */
	private Dialog tapCaller() {
		row(0).findViewById(R.id.callerName).performClick();
		return ShadowDialog.getLatestDialog();
	}
}
