/*
 * Drives the in-call screen end to end on a Robolectric host. Each test logs in as 201, places or
 * receives calls through the core, taps the screen's buttons, and then waits through settleUntil
 * until the core and the screen agree. The helpers chain together: call places a call and hands it
 * to running, which waits until it streams and is the call on screen. tap and type act on the
 * fragment's current view, and gone waits for a call to leave both the core's list and the screen.
 * The host and core are built in setUp and stopped in tearDown, so no state carries from one test
 * to the next.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.belribex.cti2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallImpl;
import org.linphone.core.LinphoneCoreImpl;
import org.linphone.setup.SetupActivity;
import org.linphone.ui.ListViewFastSearch;
import org.linphone.ui.SlideContainer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/** The calls gallery's jobs: transfers, conference, video and paging groups. */
@RunWith(RobolectricTestRunner.class)
public class InCallFragmentTest {
	/**
	 * Limit handed to every settleUntil in this class, including the static logIn helper that
	 * other tests reuse.
	 */
	private static final long WAIT = 30000;
	private Host host;
	private LinphoneCoreImpl lc;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
		// Registers two cameras, with facings 0 and 1, under indexes 0 and 1; the video test's
		// switchCamera needs this second device, since it asserts video device 1.
		for (int i = 0; i < 2; i++) {
			Camera.CameraInfo camera = new Camera.CameraInfo();
			camera.facing = i;
			ShadowCamera.addCameraInfo(i, camera);
		}
		// lc is fetched only after logging in, once the main screen and the calls gallery are up.
		logIn(host);
		lc = (LinphoneCoreImpl) LinphoneManager.getLc();
	}

	@After
	public void tearDown() {
		// JUnit runs this even when the test fails, so the next test always gets a fresh host.
		host.stop();
	}

	/** Launches the program and logs in as 201; ends on the main screen with the calls gallery made. */
	public static void logIn(final Host host) {
		SetupActivity screen = host.logIn("201");
		// All three must hold at once: the login screen is finishing, the in-call fragment exists,
		// and a default proxy config is set.
		host.settleUntil("the main screen", WAIT, () -> screen.isFinishing() && InCallFragment.isInstanciated()
				&& LinphoneManager.getLc().getDefaultProxyConfig() != null);
	}

	private LinphoneCall call(String number) {
		LinphoneActivity.instance().newOutgoingCallINSD(number, null);
		// The new call is taken as the last entry of getCallsLp, indexed by getCallsNbLp minus
		// one, so this relies on a new outgoing call being appended at the end.
		final LinphoneCall call = LinphoneManager.getCallsLp()[LinphoneManager.getCallsNbLp() - 1];
		running(call);
		return call;
	}

	private void running(final LinphoneCall call) {
		// The core state and the screen's current call must both match, so a call that streams but
		// is not yet shown keeps waiting; the short settle afterwards gives the screen extra time
		// before the next tap.
		host.settleUntil("the call runs and is shown", WAIT, () -> call.getState() == State.StreamsRunning
				&& InCallFragment.instance().getCurCall() == call);
		host.settle(200);
	}

	private void tap(int id) {
		// Clicks through the fragment's current view, then settles 300 so the click's effects run
		// before the test goes on.
		InCallFragment.instance().getView().findViewById(id).performClick();
		host.settle(300);
	}

	/**
	 * Only fills the address field; nothing is submitted, so a tap or a key press must follow.
	 */
	private void type(String number) {
		((EditText) InCallFragment.instance().getView().findViewById(R.id.Adress)).setText(number);
	}

	private void gone(final LinphoneCall call) {
		// The call must be gone from the core's call list and no longer be the call on screen.
		host.settleUntil("the call leaves the screen", WAIT, () -> !Arrays.asList(LinphoneManager.getCalls()).contains(call)
				&& InCallFragment.instance().getCurCall() != call);
	}

	@Test
	public void blindTransferToATypedNumber() {
		LinphoneCall call = call("202");
		// Opening the transfer dialog, typing a number and pressing TransferCall makes a blind
		// transfer: the call leaves, and its refer-to must be exactly the typed number.
		tap(R.id.transferContainer);
		type("203");
		tap(R.id.TransferCall);
		gone(call);
		assertEquals("203", ((LinphoneCallImpl) call).getReferTo());
	}

	/** The row of the fast search list (in-call or dialer) whose text contains this. */
	public static android.view.View row(Host host, final ListViewFastSearch list, final String text) {
		// A one-element array carries the found row out of the lambda, because captured locals
		// must be effectively final.
		final android.view.View[] found = new android.view.View[1];
		host.settleUntil("a row with " + text, WAIT, () -> {
			// Only children currently laid out are scanned, so the row must be on screen; rows
			// without a name view are skipped, and the first name containing the text wins.
			for (int i = 0; i < list.getChildCount(); i++) {
				android.widget.TextView name = (android.widget.TextView) list.getChildAt(i).findViewById(R.id.name);
				if (name != null && name.getText().toString().contains(text)) {
					found[0] = list.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private ListViewFastSearch inCallList() {
		return (ListViewFastSearch) InCallFragment.instance().getView().findViewById(R.id.fastContactList);
	}

	@Test
	public void blindTransferToAFoundColleague() {
		LinphoneCall call = call("202");
		tap(R.id.transferContainer);
		// Typing a name instead of a number searches the in-call contact list; clicking the
		// matching row transfers to that colleague's number, 203, the same result as typing it.
		type("carla");
		row(host, inCallList(), "Carla Bianchi").performClick();
		gone(call);
		assertEquals("203", ((LinphoneCallImpl) call).getReferTo());
	}

	@Test
	public void consultTransferCallsTheTargetThenTransfersTheFirstCallToIt() {
		LinphoneCall first = call("202");
		tap(R.id.transferContainer);
		// The first tap on transfer only opens the dialog; no transfer happens yet.
		assertTrue(InCallFragment.instance().isShowTransferDialog());
		type("203");
		// Enter in the address field starts a consult call to the typed number instead of a blind
		// transfer; that new call is the last in the list.
		InCallFragment.instance().getView().findViewById(R.id.Adress).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		LinphoneCall consult = LinphoneManager.getCallsLp()[LinphoneManager.getCallsNbLp() - 1];
		assertTrue(consult != first);
		running(consult);
		// Placing the consult call puts the first call on hold.
		assertEquals(State.Paused, first.getState());

		// With a consult call up, the same transfer button completes the transfer, joining the
		// first call to the consult call, after which both leave.
		tap(R.id.transferContainer);
		gone(first);
		gone(consult);
		assertEquals(consult, first.getTransferTargetCall());
	}

	@Test
	public void transferToAnotherCallAlreadyThere() {
		LinphoneCall first = call("202");
		LinphoneCall second = call("203");
		tap(R.id.transferContainer);
		// With two calls up, the transfer list offers the other call; clicking the row for 202,
		// the first call, must make the second call its transfer target.
		row(host, inCallList(), "202").performClick();
		gone(first);
		gone(second);
		assertEquals(second, first.getTransferTargetCall());
	}

	@Test
	public void conferenceMergesLeavesReentersTakesOneOutAndEnds() {
		LinphoneCall first = call("202");
		LinphoneCall second = call("203");
		tap(R.id.conference);
		// Merging two calls must give a conference of size 3 with the first call streaming again.
		host.settleUntil("the conference", WAIT, () -> lc.isInConference() && lc.getConferenceSize() == 3
				&& first.getState() == State.StreamsRunning);
		tap(R.id.transferContainer); // no transfer out of a conference
		assertFalse(InCallFragment.instance().isShowTransferDialog());

		// the conference button leaves it (the calls wait on hold), and merges them again
		tap(R.id.conference);
		host.settleUntil("left", WAIT, () -> !lc.isInConference() && first.getState() == State.Paused && second.getState() == State.Paused);
		tap(R.id.conference);
		host.settleUntil("back in the conference", WAIT, () -> lc.isInConference() && lc.getConferenceSize() == 3
				&& first.getState() == State.StreamsRunning && second.getState() == State.StreamsRunning);

		// the selected call's hold button takes it out of the conference
		LinphoneCall out = InCallFragment.instance().getCurCall();
		// Inside a conference, hold takes only the selected call out and pauses it; the conference
		// size drops from 3 to 2.
		tap(R.id.pause);
		host.settleUntil("one call out", WAIT, () -> out.getState() == State.Paused && !out.isInConference());
		assertEquals(2, lc.getConferenceSize());

		// Hanging up a conference ends every call in it, leaving no calls at all.
		tap(R.id.hangUp);
		gone(first);
		gone(second);
		assertEquals(0, LinphoneManager.getCallsNb());
	}

	private Object snapshots() {
		// Whatever drives the avatar refresh is kept in the tag of the first slide's contact
		// picture; this returns null while the pager has no slides, so callers can keep polling it
		// before the call is shown.
		ViewPager slides = ((SlideContainer) InCallFragment.instance().getView().findViewById(R.id.pager_container)).getViewPager();
		return slides.getChildCount() == 0 ? null : slides.getChildAt(0).findViewById(R.id.contactPicture).getTag();
	}

	@Test
	public void aCameraAvatarStopsRefreshingWithTheScreen() {
		java.util.Map<String, String> headers = new java.util.HashMap<String, String>();
		headers.put("Caller-Image", "http://127.0.0.1:1/203.png");
		headers.put("Camera", "http://127.0.0.1:1/camera.jpg");
		// The Camera header makes the incoming call's avatar a refreshing snapshot, and the test
		// waits for the Timer that refreshes it to appear in the picture's tag.
		lc.ringIncomingCall("203", false, headers);
		host.settleUntil("the camera snapshots refresh", WAIT, () -> snapshots() instanceof Timer);
		Timer refresh = (Timer) snapshots();
		InCallFragment screen = InCallFragment.instance();
		// commitNow removes the fragment synchronously, so its teardown has already run before the
		// check below.
		screen.getFragmentManager().beginTransaction().remove(screen).commitNow();
		try {
			// java.util.Timer.schedule throws IllegalStateException once the timer has been
			// cancelled; reaching fail therefore means teardown left the refresh running. The
			// empty task does nothing if it does run.
			refresh.schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail("the snapshots go on after the screen is destroyed");
		} catch (IllegalStateException cancelled) {
		}
	}

	private boolean video(LinphoneCall call) {
		// Video counts only while streaming with video enabled in the current params, so a call
		// still renegotiating does not pass.
		return call.getState() == State.StreamsRunning && call.getCurrentParamsCopy().getVideoEnabled();
	}

	@Test
	public void videoTurnsOnAndOffAndARemoteRequestAsks() {
		LinphoneActivity.setNewVideoCallMode(false); // a PBX older than 3.82.33157.40
		final LinphoneCall call = call("202");
		// Tapping video turns it on, switchCamera moves to the second camera, and a second tap
		// turns video off again once the call streams.
		tap(R.id.video);
		host.settleUntil("video on", WAIT, () -> video(call));
		tap(R.id.switchCamera);
		assertEquals(1, lc.getVideoDevice());
		tap(R.id.video);
		host.settleUntil("video off", WAIT, () -> call.getState() == State.StreamsRunning && !video(call));

		// the colleague asks for video: refused, then accepted
		lc.remoteUpdate(call, true);
		// In the older mode, a remote request for video opens a yes/no dialog instead of being
		// accepted.
		Dialog ask = asked();
		ask.findViewById(R.id.no).performClick();
		host.settle(500);
		// After a refusal the call stays without video and the dialog closes.
		assertFalse(video(call));
		assertFalse(ask.isShowing());
		// A second request opens a new dialog; asked picks the latest one.
		lc.remoteUpdate(call, true);
		asked().findViewById(R.id.yes).performClick();
		host.settleUntil("video accepted", WAIT, () -> video(call));
	}

	@Test
	public void aRemoteVideoRequestIsAcceptedInTheCurrentMode() {
		// The current mode is the default, and in it a remote request is accepted with no dialog.
		assertTrue(LinphoneActivity.isNewVideoCallMode());
		final LinphoneCall call = call("202");
		lc.remoteUpdate(call, true);
		host.settleUntil("video accepted", WAIT, () -> video(call));
	}

	private Dialog asked() {
		// The latest dialog must be showing and have a yes button, so an older or unrelated dialog
		// does not count.
		host.settleUntil("the video request dialog", WAIT, () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.yes) != null);
		return ShadowDialog.getLatestDialog();
	}

	private ListenerPaginStream paged() {
		LinphoneCall[] calls = LinphoneManager.getCalls();
		// A page appears as the last entry of getCalls when that entry is a ListenerPaginStream;
		// the result is null otherwise, including when there are no calls.
		return calls.length > 0 && calls[calls.length - 1] instanceof ListenerPaginStream ? (ListenerPaginStream) calls[calls.length - 1] : null;
	}

	private boolean listening(ListenerPaginStream lps) {
		// Listening means streaming with the page's audio stream, looked up by its streamPtr,
		// unmuted.
		return lps != null && lps.getState() == State.StreamsRunning && !lc.getAudioStream(lps.streamPtr).muted;
	}

	@Test
	public void pagingGroupsAreListenedToAmongTheCallsUntilStopped() {
		// Streams 1 and 2 exist and stay muted after login, before any page; stream 1 listens on
		// port 9000.
		host.settleUntil("the paging groups are listened to, muted", WAIT, () -> lc.getAudioStream(1) != null && lc.getAudioStream(2) != null);
		assertEquals(9000, lc.getAudioStream(1).localPort);
		assertTrue(lc.getAudioStream(1).muted);

		// idle: a page is listened to at once, on the calls screen
		lc.remotePage(9000, true);
		// While idle, a page on 9000 is unmuted at once and brings the calls gallery up; its group
		// name is Warehouse.
		host.settleUntil("the page is heard", WAIT, () -> listening(paged()) && LinphoneActivity.instance().isGalleryCallsVisible());
		assertEquals("Warehouse", paged().groupName);
		// Hanging up on the page stops the listening and hides the gallery again.
		tap(R.id.hangUp); // on the page's slide
		host.settleUntil("stopped listening", WAIT, () -> paged() == null && !LinphoneActivity.instance().isGalleryCallsVisible());
		// Ends the page on the remote side too, so the next part starts with no page.
		lc.remotePage(9000, false);

		// during a call a page rings among the calls; answering it holds the call
		LinphoneCall call = call("202");
		// During a running call, a page on 9001 only rings, and the call keeps streaming.
		lc.remotePage(9001, true);
		host.settleUntil("the page is offered", WAIT, () -> paged() != null && paged().getState() == State.IncomingReceived);
		assertEquals(State.StreamsRunning, call.getState());
		ViewPager slides = ((SlideContainer) InCallFragment.instance().getView().findViewById(R.id.pager_container)).getViewPager();
		// The page is the last slide, so the answer tap that follows is meant for it.
		slides.setCurrentItem(slides.getAdapter().getCount() - 1); // a swipe to the page's slide
		host.settle(300);
		tap(R.id.answerBut);
		// Answering the page unmutes it and holds the running call.
		host.settleUntil("the page is heard and the call held", WAIT, () -> listening(paged()) && call.getState() == State.Paused);
		lc.remotePage(9001, false);
		// Ending the page remotely removes it from the calls.
		host.settleUntil("the page ends", WAIT, () -> paged() == null);
	}
}
