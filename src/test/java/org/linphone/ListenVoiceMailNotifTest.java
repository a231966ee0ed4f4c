/*
 * Checks what the voicemail notification does when opened. The core is told of waiting messages, a
 * notification is posted under VOICEMAIL_NOTIF_ID, and sending its content intent either opens the
 * voicemail tab or, where no tab exists, dials the voicemail access. A shadow of the application's
 * notification manager, made fresh for each test, lets the notification be read back by that id.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.ListView;

import com.belribex.cti2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCoreImpl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ListenVoiceMailNotifTest {
	private Host host;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
		notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The PBX tells the phone of waiting voicemail; the notification that comes of it. */
	private Notification voiceMailWaiting(int count) {
		((LinphoneCoreImpl) LinphoneManager.getLc()).remoteMessageWaiting(count);
		// Returns only after the notification exists, so the caller never reads a null.
		host.settleUntil("the voicemail notification", 30000, () -> notifications.getNotification(LinphoneService.VOICEMAIL_NOTIF_ID) != null);
		return notifications.getNotification(LinphoneService.VOICEMAIL_NOTIF_ID);
	}

	@Test
	public void openingTheNotificationShowsTheVoicemailTab() throws Exception {
		HistorySimpleFragmentTest.logIn(host, "201");
		assertTrue(LinphoneActivity.instance().isDiallerSelected());
		// Sending the content intent does what a tap on the notification would do.
		voiceMailWaiting(2).contentIntent.send();
		host.settleUntil("the voicemail tab", 30000, () -> LinphoneActivity.instance().isVoiceMailSelect());
		ListView list = (ListView) VoiceMailFragment.instance().getView().findViewById(R.id.listView);
		// The list is waited for until it holds two entries, matching the two messages announced.
		host.settleUntil("the voicemail", 30000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Opening the tab must not place a call.
		assertEquals(0, LinphoneManager.getLc().getCallsNb());

		((LinphoneCoreImpl) LinphoneManager.getLc()).remoteMessageWaiting(0);
		// A count of 0 must withdraw the notification.
		host.settleUntil("no voicemail waiting", 30000, () -> notifications.getNotification(LinphoneService.VOICEMAIL_NOTIF_ID) == null);
	}

	@Test
	public void withoutAVoicemailTabTheNotificationDialsTheVoicemailAccess() throws Exception {
		host.standIns.pbx.data().setVersion(""); // a PBX without REST voicemail
		HistorySimpleFragmentTest.logIn(host, "201");
		assertTrue(!LinphoneActivity.getShowVoiceMailState());
		voiceMailWaiting(1).contentIntent.send();
		host.settleUntil("the voicemail access call", 30000, () -> LinphoneManager.getLc().getCallsNb() == 1);
		// Without the tab, the intent dials vmaccess* followed by the user's number, and the
		// dialer stays selected.
		assertEquals("vmaccess*201", LinphoneManager.getLc().getCalls()[0].getRemoteAddress().getUserName());
		assertTrue(LinphoneActivity.instance().isDiallerSelected());
	}
}
