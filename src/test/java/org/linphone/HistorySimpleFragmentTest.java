/*
 * Robolectric tests drive the call-history tab: each one logs a PBX user in through Host, opens
 * the history tab and reads the ListView adapter's rows as "uri|direction|duration" strings. Rows
 * are found by the prefix of that string and tapped to open a dialog whose buttons call back,
 * delete, archive or download. Anything the PBX or the engine answers arrives from other threads,
 * so every check that depends on it waits in Host.settleUntil, which keeps the main looper moving.
 * The list field must be set, by showHistory or directly, before any row helper runs.
 */
package org.linphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.PbxHelper;
import com.belribex.cti2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.setup.SetupActivity;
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

@RunWith(RobolectricTestRunner.class)
public class HistorySimpleFragmentTest {
	/**
	 * A new Host per test, started before each test and stopped after it, so that no service,
	 * activity or pending step carries over between tests.
	 */
	private Host host;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
		// Gives every media source a 1000 ms length and no preparation delay, so the shadow
		// MediaPlayer accepts whatever the program plays without a per-source registration.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Logs in and waits for the SIP registration. */
	static void logIn(Host host, String user) {
		SetupActivity screen = host.logIn(user);
		// A finishing login screen alone is not enough: the engine's default proxy must also
		// exist, which is why it is checked for null first, and must report RegistrationOk, all
		// within 60 s.
		host.settleUntil("logged in and registered", 60000, () -> screen.isFinishing() && LinphoneManager.getLc().getDefaultProxyConfig() != null
				&& LinphoneManager.getLc().getDefaultProxyConfig().getState() == LinphoneCore.RegistrationState.RegistrationOk);
	}

	private void showHistory(String user) {
		logIn(host, user);
		// The click must show the fragment before the next line returns, because instance() and
		// its view are read at once.
		LinphoneActivity.instance().findViewById(R.id.history).performClick();
		list = (ListView) HistorySimpleFragment.instance().getView().findViewById(R.id.historyList);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(i);
			// Builds one string per row, for example "204|Outgoing|0:00", so that whole rows can
			// be compared and found by prefix.
			rows.add(text(row, R.id.sipUri) + "|" + text(row, R.id.callDirection) + "|" + text(row, R.id.duration));
		}
		return rows;
	}

	private View row(int i) {
		// With a null convertView the adapter inflates a fresh row each time, so every row can be
		// read, including rows that would be off screen.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private int indexOf(String name) {
		List<String> rows = rows();
		for (int i = 0; i < rows.size(); i++) {
			// The first row whose string starts with the name wins, so a name without number or
			// direction picks the newest matching row; -1 means no row matched.
			if (rows.get(i).startsWith(name)) {
				return i;
			}
		}
		return -1;
	}

	private Dialog tapRow(String name) {
		int i = indexOf(name);
		// Position and id are both the row index; the dialog returned is the newest one, so the
		// click must open its dialog at once.
		list.performItemClick(null, i, i);
		return ShadowDialog.getLatestDialog();
	}

	private void waitForRows(int count) {
		// The count must match exactly: a list that grows past the expected size keeps waiting
		// until the 30 s run out.
		host.settleUntil(count + " history rows", 30000, () -> list.getAdapter().getCount() == count);
	}

	@Test
	public void theTabListsThePbxHistoryWithTheEngineLogsAndATapCallsBack() throws Exception {
		logIn(host, "201");
		// A call that is placed and ended at once gives the engine one outgoing log entry lasting
		// 0:00.
		LinphoneManager.getLc().invite("204");
		LinphoneManager.getLc().terminateAllCalls();
		// The log entry must exist before the tab opens, so that the tab's first load already
		// merges it with the PBX rows.
		host.settleUntil("the engine's call log", 30000, () -> LinphoneManager.getLc().getCallLogs().length == 1);
		LinphoneActivity.instance().findViewById(R.id.history).performClick();
		list = (ListView) HistorySimpleFragment.instance().getView().findViewById(R.id.historyList);

		// the voicemail row (Carla) and the archived one are left out; the engine's call is the newest
		waitForRows(7);
		// Seven rows: the six PBX rows that the other tests see for user 201, plus the engine's
		// call on top.
		List<String> rows = rows();
		// Row 0 is the engine's own call and row 6 the oldest PBX row, so the PBX rows follow the
		// engine's by time.
		assertEquals("204|Outgoing|0:00", rows.get(0));
		assertEquals("Bob Rossi (202)|Incoming|1:05", rows.get(1));
		assertEquals("Acme Supplies (0612340001)|Outgoing|2:00", rows.get(2));
		assertEquals("Giulia Fontana (3334445555)|Missed|0:00", rows.get(3));
		assertEquals("Dario Verdi (204)|Missed|0:00", rows.get(6));
		assertFalse(rows.toString().contains("Carla"));

		Dialog dialog = tapRow("Bob Rossi");
		// The call-back button must start exactly one engine call, addressed to the number in the
		// tapped row.
		dialog.findViewById(R.id.callGSM).performClick();
		host.settleUntil("the call back", 30000, () -> LinphoneManager.getLc().getCallsNb() == 1);
		LinphoneCall call = LinphoneManager.getLc().getCalls()[0];
		assertEquals("202", call.getRemoteAddress().getUserName());
	}

	@Test
	public void aConfirmedDeleteAndAnArchiveTakeRowsOffThePbxAndTheList() {
		showHistory("201");
		waitForRows(6);

		tapRow("Bob Rossi").findViewById(CallTypeDialog.BUT_REMOVE).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
		// After a cancelled delete, half a second gives any request that went out time to reach
		// the list; the count must still be 6.
		host.settle(500);
		assertEquals(6, list.getAdapter().getCount());

		tapRow("Bob Rossi").findViewById(CallTypeDialog.BUT_REMOVE).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The confirmation dialog carries the delete prompt, which shows that the remove button
		// asks first and acts only on the action button.
		assertEquals(string(R.string.hist_item_del_req), ((TextView) confirm.findViewById(R.id.description)).getText().toString());
		confirm.findViewById(R.id.action_button).performClick();
		waitForRows(5);
		// The direction is part of the prefix, because the same contact also has an outgoing row,
		// which must survive this delete.
		assertEquals(-1, indexOf("Bob Rossi (202)|Incoming"));

		// Archive needs no confirmation: the PBX takes the row off and the list drops to four.
		tapRow("Giulia Fontana").findViewById(CallTypeDialog.BUT_ARCHIVE).performClick();
		waitForRows(4);
		assertEquals(-1, indexOf("Giulia Fontana"));
	}

	@Test
	public void aPbxThatRefusesTheDeleteSaysSoAndTheRowStays() {
		// User 203 has a single row, and the PBX refuses to delete it.
		showHistory("203");
		waitForRows(1);

		tapRow("Bob Rossi").findViewById(CallTypeDialog.BUT_REMOVE).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.action_button).performClick();
		// The refusal shows up only as the toast text, which is compared with the app's own
		// string.
		host.settleUntil("the refusal", 30000, () -> string(R.string.call_deleting_is_not_permitted).equals(ShadowToast.getTextOfLatestToast()));
		// The extra half second lets a reload that would wrongly drop the row show before the
		// count is checked.
		host.settle(500);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void aRowFetchesItsRecordingsOrItsFaxFromThePbx() throws Exception {
		showHistory("201");
		waitForRows(6);
		// An incoming row with nothing to fetch hides its download button.
		assertEquals(View.GONE, row(indexOf("Bob Rossi (202)|Incoming")).findViewById(R.id.download_but).getVisibility());

		// two recordings: a list to pick from
		View download = row(indexOf("Acme Supplies (0612340001)")).findViewById(R.id.download_but);
		assertEquals(string(R.string.download_recording), ((TextView) download).getText().toString());
		download.performClick();
		View records = ShadowDialog.getLatestDialog().findViewById(R.id.itemContainer);
		// Two recordings give two entries; clicking the second fetches the file whose name ends in
		// -1.
		assertEquals(2, ((android.view.ViewGroup) records).getChildCount());
		((android.view.ViewGroup) records).getChildAt(1).performClick();
		assertFetched("history_2026.12.14-08.30.10-201-0612340001-1797233410-1.wav", "tone.wav");

		// one recording: fetched at once
		row(indexOf("Bob Rossi (202)|Outgoing")).findViewById(R.id.download_but).performClick();
		// With one recording the button fetches at once, with no list to pick from.
		assertFetched("history_2026.12.13-17.45.00-201-202-1797180300-0.wav", "tone.wav");

		View fax = row(indexOf("Acme Supplies (0612340009)")).findViewById(R.id.download_but);
		// A fax row labels the same button differently and fetches a PDF instead of a recording.
		assertEquals(string(R.string.download_fax), ((TextView) fax).getText().toString());
		fax.performClick();
		assertFetched("history_fax-0004.pdf", "fax.pdf");
	}

	private void assertFetched(String name, String original) throws Exception {
		// Fetched files land in the PBX cache directory under the name the PBX gives them; the
		// wait ends once the file exists.
		File file = new File(PbxHelper.getCacheDirectory(RuntimeEnvironment.getApplication()), name);
		host.settleUntil(name + " fetched", 30000, file::exists);
		try (InputStream in = getClass().getResourceAsStream("/stubs/pbx/" + original)) {
			// The fetched bytes must equal, byte for byte, the test resource under /stubs/pbx that
			// the PBX serves.
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
	}

	private static String string(int id) {
		// Reads strings from the running application's resources, so the assertions follow its
		// language and texts.
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
