/*
 * Robolectric tests of the phone side of the main screen. setUp logs in as 201 and waits until the
 * dialer and calls fragments exist and the proxy is registered. The tests then act through views,
 * key events and hardware-key broadcasts, and through LinphoneCoreImpl, which rings incoming calls
 * and declines outgoing ones on the remote side. Small helpers do the common steps: dialer and
 * incall find views in the current fragments, type sends digits as key events, and ring waits
 * until a new call is shown and selected. waitState and waitNoCall poll the newest call and the
 * empty state. Every step that the app handles asynchronously is followed by a host.settle or
 * settleUntil before its result is checked.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;

import com.belribex.cti2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallImpl;
import org.linphone.core.LinphoneCoreImpl;
import org.linphone.core.Reason;
import org.linphone.setup.SetupActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.belribex.PbxHelper;

import java.util.HashMap;
import java.util.Map;

/** Calls from the dialer, incoming calls and the controls of a call, from the main screen of user 201. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	/**
	 * The limit in milliseconds for every settleUntil wait in these tests.
	 */
	private static final long WAIT = 30000;
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
		SetupActivity setup = host.logIn("201");
		// All of these must hold before any test runs. dialer() and incall() need both fragments
		// and their views, and calls need the default proxy to be in RegistrationOk.
		host.settleUntil("the main screen with its dialer", WAIT, () -> setup.isFinishing() && NewCallFragment.instance() != null
				&& InCallFragment.isInstanciated() && lc().getDefaultProxyConfig() != null
				&& lc().getDefaultProxyConfig().getState() == org.linphone.core.LinphoneCore.RegistrationState.RegistrationOk);
		// the colleagues' avatars arrive after the login; a half-written one would fail to decode here
		for (int i = 0; i < 100 && PbxHelper.getAvatarCachePath(app(), "202").length() == 0; i++) {
			// Polls in 50 ms steps for at most 100 rounds (about 5 s of settling) until 202's
			// avatar cache path is non-empty. The loop ends without failing if the path never
			// appears.
			host.settle(50);
		}
		host.settle(200);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private static LinphoneCoreImpl lc() {
		// The cast exposes the test core's own methods, such as ringIncomingCall, remoteDecline,
		// setRemoteAutoAnswer and terminateAllCalls.
		return (LinphoneCoreImpl) LinphoneManager.getLc();
	}

	private static View dialer(int id) {
		// Requires NewCallFragment to be instantiated with a view, which setUp waits for;
		// otherwise this throws.
		return NewCallFragment.instance().getView().findViewById(id);
	}

	private static View incall(int id) {
		return InCallFragment.instance().getView().findViewById(id);
	}

	/** The slide of the calls screen showing the given call. */
	private static View slide(int index) {
		android.view.ViewGroup pager = ((org.linphone.ui.SlideContainer) incall(R.id.pager_container)).getViewPager();
		// Gives null while the pager has not yet created a child for that index, so waits on a
		// slide can keep polling.
		return pager.getChildCount() > index ? pager.getChildAt(index) : null;
	}

	private static EditText number() {
		return (EditText) dialer(R.id.Adress);
	}

	private static void type(View field, String keys) {
		for (char c : keys.toCharArray()) {
			// '*' and '#' get their own codes, and a digit gets KEYCODE_0 plus its value: for '7',
			// '7' - '0' is 7, so the code is KEYCODE_0 + 7, which is KEYCODE_7.
			int code = c == '*' ? KeyEvent.KEYCODE_STAR : c == '#' ? KeyEvent.KEYCODE_POUND : KeyEvent.KEYCODE_0 + (c - '0');
			// Each key is sent as a down and then an up on the field itself, as a hardware
			// keyboard would send it.
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
	}

	private LinphoneCall waitState(String what, State state) {
		// The newest call is the last one in getCallsLp(). The wait fails after WAIT if that call
		// never reaches the state.
		host.settleUntil(what, WAIT, () -> LinphoneManager.getCallsNbLp() > 0
				&& LinphoneManager.getCallsLp()[LinphoneManager.getCallsNbLp() - 1].getState() == state);
		// The list is read again after the wait, so the call returned is the newest one at that
		// moment.
		return LinphoneManager.getCallsLp()[LinphoneManager.getCallsNbLp() - 1];
	}

	@Test
	public void aTypedNumberIsCalledAndShownWithARunningTimer() {
		// Pressing Call with an empty number field must place no call.
		dialer(R.id.Call).performClick();
		host.settle(200);
		assertEquals("an empty number places nothing", 0, LinphoneManager.getCallsNbLp());

		number().requestFocus();
		// The number is typed as key events, so the dialer's own key handling fills the field.
		type(number(), "202");
		assertEquals("202", number().getText().toString());
		dialer(R.id.Call).performClick();
		LinphoneCall call = waitState("the call runs", State.StreamsRunning);
		assertEquals("202", call.getRemoteAddress().getUserName());
		// A running call switches the main screen to the calls gallery.
		assertTrue(LinphoneActivity.instance().isGalleryCallsVisible());
		host.settleUntil("the slide shows the number", WAIT, () -> slide(0) != null
				&& ((TextView) slide(0).findViewById(R.id.avatarContactNumber)).getText().toString().equals("202"));
		Chronometer timer = (Chronometer) slide(0).findViewById(R.id.callTimer);
		// A text that no longer ends in "00" means the chronometer has counted past its start, for
		// example "00:01".
		host.settleUntil("the timer runs", WAIT, () -> timer.getVisibility() == View.VISIBLE && !timer.getText().toString().endsWith("00"));
		// Placing the call cleared the dialer field.
		assertEquals("", number().getText().toString());

		// The call is ended on the core directly, not through a button.
		lc().terminateAllCalls();
		waitNoCall();
		type(number(), "203");
		// Enter in the number field dials, just as the Call button does.
		keyOn(number(), KeyEvent.KEYCODE_ENTER);
		assertEquals("Enter dials", "203", waitState("the call to 203", State.StreamsRunning).getRemoteAddress().getUserName());
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A desk-phone key or headset event, as the phone's system sends it; then lets it act. */
	private void key(String action, int state) {
		// The key's state travels in the "state" extra of an application broadcast. 700 ms of
		// settling then lets the receiver act before the caller checks anything.
		app().sendBroadcast(new Intent(action).putExtra("state", state));
		host.settle(700);
	}

	private static void keyOn(View field, int code) {
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private LinphoneCall ring(String from, String header, String value) {
		Map<String, String> headers = new HashMap<String, String>();
		// A null header name leaves the map empty, which gives a plain incoming call.
		if (header != null) {
			headers.put(header, value);
		}
		LinphoneCall call = lc().ringIncomingCall(from, false, headers);
		// The call counts as shown once it is ringing, the gallery is visible and the last slide's
		// tag is this call object. Slide indexes follow getCallsNb(), so an earlier call keeps
		// slide 0.
		host.settleUntil("the call rings on the calls screen", WAIT, () -> call.getState() == State.IncomingReceived
				&& LinphoneActivity.instance().isGalleryCallsVisible() && slide(LinphoneManager.getCallsNb() - 1) != null
				&& slide(LinphoneManager.getCallsNb() - 1).getTag() == call);
		// Selecting the new slide makes this call InCallFragment's current call, which the answer
		// and hang-up buttons then act on.
		select(LinphoneManager.getCallsNb() - 1);
		assertEquals(call, InCallFragment.instance().getCurCall());
		assertEquals(View.VISIBLE, incall(R.id.menuIncoming).getVisibility());
		return call;
	}

	private void waitNoCall() {
		// Checks both the call count and the gallery, because the view switches back to the dialer
		// only after the calls are gone.
		host.settleUntil("no call is left and the dialer shows", WAIT, () -> LinphoneManager.getCallsNbLp() == 0
				&& !LinphoneActivity.instance().isGalleryCallsVisible());
	}

	private LinphoneCall dial(String number) {
		number().requestFocus();
		type(number(), number);
		dialer(R.id.Call).performClick();
		return waitState("the call to " + number + " runs", State.StreamsRunning);
	}

	/** Selects the call's slide as a swipe does. */
	private void select(int index) {
		((org.linphone.ui.SlideContainer) incall(R.id.pager_container)).getViewPager().setCurrentItem(index);
		// 300 ms of settling lets the pager's page change reach InCallFragment.
		host.settle(300);
	}

	@Test
	public void eraseEndOfDialDigitAndTheHandsetInterdigitTimeout() {
		number().requestFocus();
		type(number(), "2024");
		// Erase removes one digit, and a long press on it clears the whole field.
		dialer(R.id.Erase).performClick();
		assertEquals("202", number().getText().toString());
		dialer(R.id.Erase).performLongClick();
		assertEquals("", number().getText().toString());

		type(number(), "203#");
		// A trailing '#' dials at once, without pressing Call; the dialed user name leaves the '#'
		// out.
		LinphoneCall call = waitState("the end-of-dial digit dials", State.StreamsRunning);
		assertEquals("203", call.getRemoteAddress().getUserName());
		// After a further 600 ms there is still only one call, so the end-of-dial digit dials only
		// once.
		host.settle(600);
		assertEquals("one call only", 1, LinphoneManager.getCallsNbLp());
		InCallFragment.instance().getView().findViewById(R.id.hangUp).performClick();
		waitNoCall();

		// State 0 lifts the handset, as the hardware-key test's "lifting" labels show, and the
		// voice source then reads 1.
		key(BackgroundHardwareKey.SN_ACTION_HANDSET, 0);
		assertEquals(1, LinphoneActivity.getVoiceSource());
		type(number(), "204");
		// With the handset lifted, typed digits dial by themselves after an interdigit timeout: no
		// call exists after 2 s, and the wait that follows sees the call.
		host.settle(2000);
		assertEquals("the interdigit timeout is not over", 0, LinphoneManager.getCallsNbLp());
		call = waitState("the interdigit timeout dials", State.StreamsRunning);
		assertEquals("204", call.getRemoteAddress().getUserName());
		// State 1 puts the handset down, which ends the call.
		key(BackgroundHardwareKey.SN_ACTION_HANDSET, 1);
		waitNoCall();
	}

	@Test
	public void theVoicemailKeyDialsVoicemailAccess() {
		number().requestFocus();
		// F2 with an empty field calls the user's own voicemail, vmaccess* followed by 201.
		keyOn(number(), KeyEvent.KEYCODE_F2);
		LinphoneCall call = waitState("the own voicemail", State.StreamsRunning);
		assertEquals("vmaccess*201", call.getRemoteAddress().getUserName());
		lc().terminateAllCalls();
		waitNoCall();

		type(number(), "205");
		// With digits typed, F2 calls that box instead and clears the field.
		keyOn(number(), KeyEvent.KEYCODE_F2);
		call = waitState("the typed box", State.StreamsRunning);
		assertEquals("vmaccess*205", call.getRemoteAddress().getUserName());
		assertEquals("", number().getText().toString());
	}

	@Test
	public void anIncomingCallShowsItsAssertedNameIsSilencedAnsweredAndDeclined() {
		// The slide shows the display name and user part of the P-Asserted-Identity header, 299,
		// instead of the calling 203.
		LinphoneCall call = ring("203", "P-Asserted-Identity", "\"Front Desk\" <sip:299@pbx.example>");
		host.settleUntil("the asserted name", WAIT, () -> slide(0) != null
				&& ((TextView) slide(0).findViewById(R.id.avatarContactName)).getText().toString().equals("Front Desk")
				&& ((TextView) slide(0).findViewById(R.id.avatarContactNumber)).getText().toString().equals("299"));
		assertTrue(LinphoneManager.getInstance().isRinging());

		// Silencing disables the button, but the call stays in IncomingReceived.
		incall(R.id.disableRingBut).performClick();
		assertFalse("silenced", incall(R.id.disableRingBut).isEnabled());
		assertEquals(State.IncomingReceived, call.getState());

		incall(R.id.answerBut).performClick();
		host.settleUntil("answered", WAIT, () -> call.getState() == State.StreamsRunning);
		// Answering stops the ringing.
		assertFalse(LinphoneManager.getInstance().isRinging());
		incall(R.id.hangUp).performClick();
		waitNoCall();

		LinphoneCall second = ring("202", null, null);
		// hangUpIcall on a ringing call declines it. getCallLogs()[0] then holds the Declined
		// status.
		incall(R.id.hangUpIcall).performClick();
		waitNoCall();
		assertEquals(org.linphone.core.LinphoneCallLog.CallStatus.Declined, lc().getCallLogs()[0].getStatus());
		// Either end state is accepted, because the release follows the end.
		assertTrue(second.getState() == State.CallEnd || second.getState() == State.CallReleased);
	}

	@Test
	public void callInfoAnswersByItselfOnlyWithAnswerAfter() {
		// A Call-Info header with answer-after=1 makes the app answer without any tap.
		LinphoneCall call = lc().ringIncomingCall("202", false, map("Call-Info", "<sip:pbx.example>;answer-after=1"));
		host.settleUntil("answered by itself", WAIT, () -> call.getState() == State.StreamsRunning);
		lc().terminateAllCalls();
		waitNoCall();

		// answer-after without a value also makes the app answer by itself.
		LinphoneCall bare = lc().ringIncomingCall("202", false, map("Call-Info", "<sip:pbx.example>;answer-after"));
		host.settleUntil("answered without a delay given", WAIT, () -> bare.getState() == State.StreamsRunning);
		lc().terminateAllCalls();
		waitNoCall();

		// A Call-Info without answer-after, here an icon, leaves the call ringing: it is still in
		// IncomingReceived after 2 s.
		LinphoneCall icon = ring("203", "Call-Info", "<http://pbx.example/203.png>;purpose=icon");
		host.settle(2000);
		assertEquals(State.IncomingReceived, icon.getState());
	}

	/**
	 * Builds the one-entry header map that ringIncomingCall takes.
	 */
	private static Map<String, String> map(String k, String v) {
		Map<String, String> m = new HashMap<String, String>();
		m.put(k, v);
		return m;
	}

	@Test
	public void hangingUpEndsTheSelectedCallAndTheLastOneReturnsToTheDialer() {
		LinphoneCall first = dial("202");
		LinphoneCall second = ring("203", null, null);
		// Answering the second call puts the first one on hold.
		incall(R.id.answerBut).performClick();
		host.settleUntil("two calls, the first held", WAIT, () -> second.getState() == State.StreamsRunning && first.getState() == State.Paused);

		// hangUp acts on the selected slide, which ring() set to the second call. The first call
		// remains, and the gallery stays visible.
		incall(R.id.hangUp).performClick();
		host.settleUntil("the selected call ends", WAIT, () -> LinphoneManager.getCallsNbLp() == 1);
		assertEquals(first, LinphoneManager.getCallsLp()[0]);
		assertTrue(LinphoneActivity.instance().isGalleryCallsVisible());

		// Slide 0 is selected so that the first call becomes current before it is hung up.
		select(0);
		incall(R.id.hangUp).performClick();
		waitNoCall();
		// With no call left, the main screen returns to the dialer.
		assertTrue(LinphoneActivity.instance().isDiallerSelected());
	}

	@Test
	public void holdResumeAndSwapBetweenTwoCalls() {
		LinphoneCall first = dial("202");
		LinphoneCall second = ring("203", null, null);
		incall(R.id.answerBut).performClick();
		host.settleUntil("two calls", WAIT, () -> second.getState() == State.StreamsRunning && first.getState() == State.Paused);

		// pause toggles the selected call. It holds the running second call, then resumes the held
		// first call. Resuming the second call while the first runs holds the first, which swaps
		// them.
		select(1);
		incall(R.id.pause).performClick();
		host.settleUntil("both held", WAIT, () -> second.getState() == State.Paused);
		select(0);
		incall(R.id.pause).performClick();
		host.settleUntil("the first resumed", WAIT, () -> first.getState() == State.StreamsRunning);
		select(1);
		incall(R.id.pause).performClick();
		host.settleUntil("swapped", WAIT, () -> first.getState() == State.Paused && second.getState() == State.StreamsRunning);
	}

	@Test
	public void muteAndTheAudioRoutes() {
		dial("202");
		incall(R.id.micro).performClick();
		assertTrue("muted", lc().isMicMuted());
		// The mic container's background is checked through the resource id that the shadow
		// records for it.
		assertEquals(R.drawable.circle_but_checked, shadowOf(incall(R.id.microContainer).getBackground()).getCreatedFromResId());
		host.settle(300);
		incall(R.id.micro).performClick();
		assertFalse(lc().isMicMuted());
		assertEquals(R.drawable.circle_but, shadowOf(incall(R.id.microContainer).getBackground()).getCreatedFromResId());

		// Lifting the handset turns the speaker off.
		key(BackgroundHardwareKey.SN_ACTION_HANDSET, 0);
		assertFalse("handset", lc().isSpeakerEnabled());
		// The first headset key press routes audio to the headset, and a second press routes it to
		// the speaker.
		key(BackgroundHardwareKey.SN_ACTION_HEADSET, 1);
		assertTrue(LinphoneActivity.isHeadsetSourceOn());
		key(BackgroundHardwareKey.SN_ACTION_HEADSET, 1);
		assertTrue("speaker", lc().isSpeakerEnabled());
		boolean registered = false;
		// Looks for a BackgroundHardwareKey registered at run time whose filter holds only
		// ACTION_HEADSET_PLUG.
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
			// the manifest's receiver (all the keys) does not get headset plugs on a device
			registered |= w.broadcastReceiver instanceof BackgroundHardwareKey && w.intentFilter.countActions() == 1
					&& w.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG);
		}
		assertTrue("headset plugs reach a receiver registered at run time", registered);
		// Unplugging the headset (state 0) while the handset is still lifted sends the audio back
		// to the handset.
		key(BackgroundHardwareKey.SN_ACTION_HEADSET_PLUG, 0);
		assertTrue("headset unplugged, handset lifted", LinphoneActivity.isHandsetSourceOn());
		assertFalse(lc().isSpeakerEnabled());
		// Putting the handset down ends the call and turns the speaker back on.
		key(BackgroundHardwareKey.SN_ACTION_HANDSET, 1);
		waitNoCall();
		assertTrue(lc().isSpeakerEnabled());
	}

	@Test
	public void dtmfFromTheKeypadAndTheUnlockButton() {
		LinphoneCallImpl call = (LinphoneCallImpl) dial("202");
		// During a call, the calls screen has its own Adress field, and keys typed into it go out
		// as DTMF.
		View field = incall(R.id.Adress);
		field.requestFocus();
		type(field, "12#");
		// getSentDtmfs gives the digits in the order they were sent.
		assertEquals("12#", call.getSentDtmfs());
		lc().terminateAllCalls();
		waitNoCall();

		// An Unlock-Button header shows an unlock button; pressing it answers the call and sends
		// the header's digits.
		LinphoneCallImpl door = (LinphoneCallImpl) ring("209", "Unlock-Button", "*9");
		host.settleUntil("the unlock button", WAIT, () -> incall(R.id.unlockContainer2).getVisibility() == View.VISIBLE);
		incall(R.id.unlock2).performClick();
		host.settleUntil("answered and the digits sent", WAIT, () -> "*9".equals(door.getSentDtmfs()));
	}

	@Test
	public void aFailedCallOffersRecallAndClosesByItself() {
		// The remote side no longer answers by itself, so the call stays in OutgoingRinging until
		// it is declined.
		lc().setRemoteAutoAnswer(false);
		dialer(R.id.Adress).requestFocus();
		type(number(), "202");
		dialer(R.id.Call).performClick();
		LinphoneCall call = waitState("ringing", State.OutgoingRinging);
		// A busy decline from the remote side brings up NoServiceDialog.
		lc().remoteDecline(call, Reason.Busy);
		host.settleUntil("the call-failed dialog", WAIT, () -> NoServiceDialog.instance != null && NoServiceDialog.instance.isShowing());
		// The dialog's action button calls the same number again.
		NoServiceDialog.instance.findViewById(R.id.action_button).performClick();
		LinphoneCall again = waitState("the recall", State.OutgoingRinging);
		assertEquals("202", again.getRemoteAddress().getUserName());

		lc().remoteDecline(again, Reason.Busy);
		host.settleUntil("the dialog again", WAIT, () -> NoServiceDialog.instance != null && NoServiceDialog.instance.isShowing());
		// Wall-clock time when the dialog shows for the second time. The dialog must close by
		// itself more than 3000 ms after this.
		long shown = System.currentTimeMillis();
		host.settleUntil("it closes by itself", WAIT, () -> NoServiceDialog.instance == null);
		assertTrue(System.currentTimeMillis() - shown > 3000);
		assertEquals(0, LinphoneManager.getCallsNbLp());
		assertFalse(LinphoneActivity.instance().isGalleryCallsVisible());
	}

	@Test
	public void hardwareKeysAnswerDialHangUpRedialAndOpenScreens() {
		type(number(), "202");
		// Lifting the handset while digits are typed dials them.
		key(BackgroundHardwareKey.SN_ACTION_HANDSET, 0);
		LinphoneCall call = waitState("lifting dials the typed number", State.StreamsRunning);
		key(BackgroundHardwareKey.SN_ACTION_HANDSET, 1);
		waitNoCall();

		LinphoneCall ringing = ring("203", null, null);
		key(BackgroundHardwareKey.SN_ACTION_HANDSET, 0);
		host.settleUntil("lifting answers", WAIT, () -> ringing.getState() == State.StreamsRunning);
		key(BackgroundHardwareKey.SN_ACTION_HANDSET, 1);
		waitNoCall();

		// The recall key redials 202, the earlier outgoing call, not the incoming call from 203
		// that came between.
		key(BackgroundHardwareKey.SN_ACTION_RECALL, 1);
		LinphoneCall redial = waitState("the recall key redials", State.StreamsRunning);
		assertEquals("202", redial.getRemoteAddress().getUserName());
		// The call-app key with state 0 during a call ends it.
		key(BackgroundHardwareKey.SN_ACTION_CALLAPP, 0);
		waitNoCall();

		type(number(), "204");
		// With digits typed and no call, the same key dials them, and the call uses the speaker.
		key(BackgroundHardwareKey.SN_ACTION_CALLAPP, 0);
		waitState("the call key dials", State.StreamsRunning);
		assertTrue(lc().isSpeakerEnabled());
		lc().terminateAllCalls();
		waitNoCall();

		// The SMS key selects voicemail, and the contact key opens the colleagues page.
		key(BackgroundHardwareKey.SN_ACTION_OPEN_SMS, 1);
		assertTrue(LinphoneActivity.instance().isVoiceMailSelect());
		key(BackgroundHardwareKey.SN_ACTION_CONTACT, 0);
		assertEquals(FragmentsAvailable.COLLEAGUES.ordinal(), LinphoneActivity.instance().getCurrentPage());
		// Clears earlier started activities, so the loop below only sees what this broadcast
		// starts.
		shadowOf(app()).clearNextStartedActivities();
		app().sendBroadcast(new Intent(BackgroundHardwareKey.SN_ACTION_OPEN_CONTACTS).putExtra("state", 1));
		// Runs the main looper's pending work, which includes delivering the broadcast.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent contacts = null;
		// Polls for up to 100 rounds of 20 ms (about 2 s) in real time, since the start may come
		// later than the looper idle.
		for (int i = 0; i < 100 && contacts == null; i++) {
			contacts = shadowOf(app()).getNextStartedActivity();
			sleep(20);
		}
		assertNotNull("the contacts key opens the contacts", contacts);
		assertEquals(android.provider.ContactsContract.Contacts.CONTENT_URI, contacts.getData());
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which catching the exception cleared.
			Thread.currentThread().interrupt();
		}
	}

	@Test
	public void theCallTypeChoosesVoipOrThePhoneDialer() {
		TextView label = (TextView) dialer(R.id.callTypeText);
		// Clicking the call-type label switches it to GSM, and the label's text shows this.
		label.performClick();
		assertEquals(app().getString(R.string.content_description_call_type_gsm), label.getText().toString());
		number().requestFocus();
		type(number(), "0612345");
		shadowOf(app()).clearNextStartedActivities();
		dialer(R.id.Call).performClick();
		// In GSM mode, Call starts the phone's ACTION_CALL with a tel: URI, and after 300 ms no
		// VoIP call has been counted.
		Intent gsm = shadowOf(app()).getNextStartedActivity();
		assertNotNull(gsm);
		assertEquals(Intent.ACTION_CALL, gsm.getAction());
		assertEquals("tel:0612345", gsm.getDataString());
		host.settle(300);
		assertEquals(0, LinphoneManager.getCallsNbLp());

		// A second click returns to VoIP, so the next dial places a SIP call.
		label.performClick();
		assertTrue(LinphoneActivity.callTypeVOIP);
		LinphoneCall call = dial("202");
		assertEquals("202", call.getRemoteAddress().getUserName());
	}

	@Test
	public void aMobilityCallIsPostedToThePbxAndItsAnswerShown() {
		LinphonePreferences prefs = LinphonePreferences.instance();
		// Posts a mobility request for 201 to the PBX at the current host and port; the latest
		// toast carries the PBX's answer.
		PbxHelper.callMobility("201", "pbx201", prefs.getCurrentHost(), prefs.getCurrentPort(), "202");
		host.settleUntil("the PBX's answer", WAIT, () -> "Request sent to PBX".equals(ShadowToast.getTextOfLatestToast()));
		// An empty target number is declined by the PBX.
		PbxHelper.callMobility("201", "pbx201", prefs.getCurrentHost(), prefs.getCurrentPort(), "");
		host.settleUntil("the refusal", WAIT, () -> "Declined by PBX!".equals(ShadowToast.getTextOfLatestToast()));
		PbxHelper.callMobility("201", "wrong", prefs.getCurrentHost(), prefs.getCurrentPort(), "202");
		// A wrong password gives some other toast. The wait passes once the latest toast is
		// anything but the decline text.
		host.settleUntil("the failure", WAIT, () -> !"Declined by PBX!".equals(ShadowToast.getTextOfLatestToast()));
	}
}
