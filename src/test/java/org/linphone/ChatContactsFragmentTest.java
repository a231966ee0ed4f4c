package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belribex.cti.data.Colleague;
import com.belribex.cti.util.SectionListItem;
import com.belribex.cti2.R;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallImpl;
import org.linphone.core.LinphoneCoreImpl;
import org.linphone.ui.DrawGridView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import javax.net.ssl.SSLSocketFactory;

import stubs.StandIns;

/** The function keys (BLF grid): keys from the PBX, their states, and the action sheet of a key. */
@RunWith(RobolectricTestRunner.class)
public class ChatContactsFragmentTest {
	private static final long WAIT = 30000;
	private Host host;
	/**
	 * Kept for setFriendPresenceNote and the calls the tests inspect.
	 */
	private LinphoneCoreImpl lc;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
		InCallFragmentTest.logIn(host);
		lc = (LinphoneCoreImpl) LinphoneManager.getLc();
		showKeys();
	}

	private void showKeys() {
		LinphoneActivity.instance().findViewById(R.id.contacts).performClick();
		// the colleague keys come once the chat service has synchronised the colleagues
		host.settleUntil("the keys", 2 * WAIT, () -> grid() != null && grid().getChildCount() == 6);
		host.settle(500);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private ViewPager pages() {
		return (ViewPager) ChatContactsFragment.instanceAlt().getView().findViewById(R.id.listPager);
	}

	private DrawGridView grid() {
		ViewPager pages = pages();
		// The grid is taken from the pager child at the current item; null while the pager has no
		// child yet.
		return pages.getChildCount() == 0 ? null : (DrawGridView) pages.getChildAt(pages.getCurrentItem()).findViewById(R.id.list);
	}

	private String key(int i) {
		// Each grid item wraps a Colleague in a SectionListItem, and a key's name is the
		// colleague's name.
		return ((Colleague) ((SectionListItem) grid().getItemAtPosition(i)).item).getName();
	}

	/** Taps the k-th key of a 3x6 page (filled column first) and returns its action sheet. */
	private Dialog tapKey(int k) {
		touchKey(k);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet instanceof CallTypeDialog && sheet.isShowing());
		return sheet;
	}

	private void touchKey(int k) {
		DrawGridView grid = grid();
		// Three columns and six rows: x = width/6 is the centre of the first column, and y =
		// height/6 * (k + 0.5) is the centre of row k. For k = 3, y is 3.5/6 of the height.
		float x = grid.getWidth() / 6f;
		float y = grid.getHeight() / 6f * (k + 0.5f);
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point make a tap; the 300 ms of settling lets
		// the sheet appear.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.settle(300);
	}

	private LinphoneCall newestCall() {
		// Waits for any call, then returns the last one in the list.
		host.settleUntil("a call", WAIT, () -> LinphoneManager.getCallsNbLp() > 0);
		return LinphoneManager.getCallsLp()[LinphoneManager.getCallsNbLp() - 1];
	}

	@Test
	public void theKeysFillPagesOfTheChosenSizeAndShowTheSipBlfState() {
		assertEquals("Bob Rossi", key(0));
		assertEquals("Acme Supplies", key(2));
		// All six keys fit on a single page.
		assertEquals(1, pages().getAdapter().getCount());

		// Each dialog-info note is expected to give a numeric key state, as the waits' labels
		// show: early gives 2 (ringing), confirmed gives 1 (talking) and terminated gives 0
		// (idle).
		assertTrue(lc.setFriendPresenceNote("202", "<dialog-info><dialog><state>early</state></dialog></dialog-info>"));
		host.settleUntil("ringing", WAIT, () -> LinphoneManager.lastPresence.get("202") != null && LinphoneManager.lastPresence.get("202").state == 2);
		lc.setFriendPresenceNote("203", "<dialog-info><dialog><state>confirmed</state></dialog></dialog-info>");
		host.settleUntil("talking", WAIT, () -> LinphoneManager.lastPresence.get("203") != null && LinphoneManager.lastPresence.get("203").state == 1);
		lc.setFriendPresenceNote("202", "<dialog-info><dialog><state>terminated</state></dialog></dialog-info>");
		host.settleUntil("idle", WAIT, () -> LinphoneManager.lastPresence.get("202").state == 0);

		// settings: 4 keys a page
		LinphoneActivity.instance().findViewById(R.id.settings).performClick();
		host.settle(200);
		LinphoneActivity.instance().findViewById(R.id.advancedButton).performClick();
		host.settleUntil("the advanced settings", WAIT, () -> LinphoneActivity.instance().findViewById(R.id.blf_per_page) != null);
		LinphoneActivity.instance().findViewById(R.id.blf_per_page).performClick();
		host.settle(200);
		ShadowDialog.getLatestDialog().findViewById(1004).performClick();
		LinphoneActivity.instance().findViewById(R.id.contacts).performClick();
		// At 4 keys a page, six keys need two pages: 6 / 4 rounded up.
		host.settleUntil("pages of 4 keys", WAIT, () -> pages().getAdapter().getCount() == 2);
		assertEquals(4, LinphonePreferences.instance().getBLFPerPage());
	}

	@Test
	public void aLoadCutShortByAPauseRunsAgainOnResume() {
		LinphonePreferences.instance().setBLFPerPage(4);
		// Starts a reload with 4 keys a page.
		ChatContactsFragment.instanceAlt().onFkUpdated(); // as a change of the PBX's keys does
		// Only 60 ms of the main looper pass before the pause, so the reload is cut short.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(LinphoneActivity.instance());
		instrumentation.callActivityOnResume(LinphoneActivity.instance());
		// After the resume, the load runs again and ends in two pages.
		host.settleUntil("pages of 4 keys", WAIT, () -> pages().getAdapter().getCount() == 2);
	}

	@Test
	public void aKeyCallsAfterItsCountdown() {
		Dialog sheet = tapKey(0);
		assertEquals("Bob Rossi", ((TextView) sheet.findViewById(R.id.dlgTitle)).getText().toString());
		// The sheet counts down before it calls, so no call exists while it is open.
		assertEquals(0, LinphoneManager.getCallsNbLp());
		LinphoneCall call = newestCall();
		assertEquals("202", call.getRemoteAddress().getUserName());
		host.settleUntil("the sheet is dismissed, not only hidden", WAIT, () -> shadowOf(sheet).hasBeenDismissed());
	}

	@Test
	public void duringACallAKeyTransfersTheCallOrSendsItsDigits() {
		// Places the call directly through the activity; showKeys then goes back to the keys page.
		LinphoneActivity.instance().newOutgoingCallINSD("203", null);
		final LinphoneCall call = newestCall();
		host.settleUntil("the call runs", WAIT, () -> call.getState() == State.StreamsRunning);
		showKeys();

		// During a call, this key sends its digits, 123, on the running call.
		touchKey(3); // the DTMF key "Door"
		host.settleUntil("the digits", WAIT, () -> "123".equals(((LinphoneCallImpl) call).getSentDtmfs()));

		Dialog sheet = tapKey(0);
		// During a call, the sheet has a TRANSFER entry. It refers the call to the key's number,
		// and the local call ends in CallReleased.
		View transfer = sheet.findViewById(CallTypeDialog.TRANSFER);
		assertNotNull(transfer);
		transfer.performClick();
		host.settleUntil("transferred", WAIT, () -> call.getState() == State.CallReleased);
		assertEquals("202@pbx.example", ((LinphoneCallImpl) call).getReferTo());
	}

	/** A colleague's own chat client, online. */
	public static XMPPTCPConnection online(String user, String password) throws Exception {
		XMPPTCPConnection colleague = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setHost("127.0.0.1").setPort(StandIns.XMPP_PORT).setServiceName("pbx.example").setUsernameAndPassword(user, password)
				.setSocketFactory(SSLSocketFactory.getDefault()).build());
		colleague.connect().login();
		// An available presence makes this colleague online to others.
		colleague.sendStanza(new Presence(Presence.Type.available));
		return colleague;
	}

	/** Draws the grid as the screen does and returns its first key, whose ring animation runs. */
	private static DrawGridView.DrawItem ringingKey(DrawGridView grid) throws Exception {
		// Draws into an off-screen bitmap of the grid's size, so the grid lays out its cells as
		// the screen would.
		grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
		// itemsRaw is private, so it is read by reflection; [0][0] is the first cell.
		Field cells = DrawGridView.class.getDeclaredField("itemsRaw");
		cells.setAccessible(true);
		DrawGridView.DrawItem key = ((DrawGridView.DrawItem[][]) cells.get(grid))[0][0];
		assertTrue(key.isRingingAnimation());
		return key;
	}

	@Test
	public void aRingingColleagueIsPickedUp() throws Exception {
		XMPPTCPConnection bob = online("202", "xmpp202");
		try {
			// An anonymous IQ whose child carries a presence extra with device-show set to
			// ringing.
			IQ ringing = new IQ("query", "urn:belribex:presence") {
				@Override
				protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
					// Closes the query's start tag before the child XML is appended.
					xml.rightAngleBracket();
					xml.append("<extra xmlns='urn:belribex:presence'><device-show>ringing</device-show></extra>");
					return xml;
				}
			};
			// A set IQ, sent as the colleague's own change of device state.
			ringing.setType(IQ.Type.set);
			bob.sendStanza(ringing);
			host.settleUntil("Bob's phone rings", WAIT, () -> LinphoneManager.lastPresence.get("202") != null
					&& "ringing".equals(LinphoneManager.lastPresence.get("202").getDeviceShow()));
			DrawGridView grid = grid();
			DrawGridView.DrawItem key = ringingKey(grid);
			// setGridSize rebuilds the cells, so the animation of the dropped key must stop.
			grid.setGridSize(6, 3); // the keys page rebuilds its grid so
			assertFalse("a dropped key still rings", key.isRingingAnimation());
			key = ringingKey(grid);
			ViewGroup page = (ViewGroup) grid.getParent();
			// Taking the grid off its page must also stop the animation of the current key.
			page.removeView(grid); // the screen closes
			assertFalse("a closed screen still rings", key.isRingingAnimation());
			page.addView(grid);
			host.settle(300);
			ringingKey(grid); // back on the screen, it rings again

			// The entry clicked on the sheet places a pickup call to the ringing colleague's
			// number.
			tapKey(0).findViewById(1006).performClick();
			assertEquals("pickup*202", newestCall().getRemoteAddress().getUserName());
		} finally {
			// Disconnects the colleague even when an assertion fails.
			bob.disconnect();
		}
	}
}
