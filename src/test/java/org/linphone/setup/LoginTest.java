/*
 * Tests the first-launch login screen. host.firstStart returns the SetupActivity, and logIn fills
 * user, password and PBX host before tapping login. Each test then waits on one outcome: the
 * screen finishing, SIP registration, XMPP login, a new top activity or an error toast. A refused
 * login must leave the screen open.
 */
package org.linphone.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.EditText;

import com.belribex.cti.App;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AboutFragment;
import org.linphone.Host;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Launches the program; a first launch ends on the login screen over the main screen. */
	private SetupActivity launch() {
		// 10000 is the limit handed to firstStart.
		return host.firstStart(10000);
	}

	private void logIn(SetupActivity screen, String user, String password, String pbx) {
		((EditText) screen.findViewById(R.id.usernameEditText)).setText(user);
		((EditText) screen.findViewById(R.id.passwordEditText)).setText(password);
		((EditText) screen.findViewById(R.id.hostEditText)).setText(pbx);
		screen.findViewById(R.id.login).performClick();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void theProgramStartsWithTheSipEngineRunning() {
		SetupActivity screen = launch();

		assertTrue(LinphoneService.isReady());
		assertNotNull(LinphoneManager.getLc());
		assertNotNull(LinphoneActivity.instance());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void loggingInRegistersTheAccountStartsTheChatAndShowsTheMainScreen() {
		SetupActivity screen = launch();
		logIn(screen, "201", "pbx201", host.standIns.host());
		// screen.pd is set as soon as login is tapped; after a refusal it is null again.
		assertNotNull(screen.pd);

		host.settleUntil("the login screen closes", 15000, screen::isFinishing);
		assertEquals("201", LinphoneManager.getInstance().mDetails.getExtension());
		// The default proxy config can still be null early on, so it is checked before its state
		// is read.
		host.settleUntil("SIP registration", 5000, () -> LinphoneManager.getLc().getDefaultProxyConfig() != null
				&& LinphoneManager.getLc().getDefaultProxyConfig().getState() == LinphoneCore.RegistrationState.RegistrationOk);
		host.settleUntil("the chat service logs in", 15000, () -> App.getInstance().getObserverService() != null
				&& App.getInstance().getObserverService().isXmppConnected());
		assertTrue(host.top() instanceof LinphoneActivity);
	}

	@Test
	public void loggingInAsAnotherUserWipesThePreviousAccount() throws Exception {
		SetupActivity screen = launch();
		logIn(screen, "201", "pbx201", host.standIns.host());
		host.settleUntil("the first login", 15000, screen::isFinishing);
		// One call, placed and ended, leaves exactly one call log entry, which the second login
		// must clear.
		LinphoneManager.getLc().invite("202");
		LinphoneManager.getLc().terminateAllCalls();
		host.settleUntil("a call log", 2000, () -> LinphoneManager.getLc().getCallLogs().length == 1);

		// Opens a second login screen over the logged-in program.
		SetupActivity again = host.launch(SetupActivity.class, 0);
		logIn(again, "202", "pbx202", host.standIns.host());
		host.settleUntil("the second login", 15000, again::isFinishing);

		assertEquals("202", LinphoneManager.getInstance().mDetails.getExtension());
		assertEquals(0, LinphoneManager.getLc().getCallLogs().length);
		// Only the new account's proxy config remains, and its identity names 202.
		assertEquals(1, LinphoneManager.getLc().getProxyConfigList().length);
		assertTrue(LinphoneManager.getLc().getProxyConfigList()[0].getIdentity().contains("202"));
	}

	@Test
	public void refusedLoginsSayWhyAndStayOnTheLoginScreen() {
		SetupActivity screen = launch();

		logIn(screen, "", "pbx201", host.standIns.host());
		// An empty user name is refused at once, with no settling.
		assertEquals(string(R.string.first_launch_no_login_password), ShadowToast.getTextOfLatestToast());

		ConnectivityManager network = (ConnectivityManager) LinphoneService.instance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the connection can be restored after the offline check.
		NetworkInfo connected = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		((EditText) screen.findViewById(R.id.usernameEditText)).setText("201");
		// Enter on the password field submits just as the login button does.
		screen.findViewById(R.id.passwordEditText).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(string(R.string.network_is_disconnected), ShadowToast.getTextOfLatestToast());
		shadowOf(network).setActiveNetworkInfo(connected); // the next login goes ahead

		logIn(screen, "201", "wrong", host.standIns.host());
		// A wrong password ends in authentication_failed.
		host.settleUntil("the refusal", 15000, () -> string(R.string.authentication_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(screen.pd);

		// An address that no PBX answers on yields connection_error rather than
		// authentication_failed.
		logIn(screen, "201", "pbx201", "127.0.0.1:1");
		host.settleUntil("the connection error", 15000, () -> string(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aboutOpensFromTheLoginScreenAndBackReturns() {
		SetupActivity screen = launch();

		screen.findViewById(R.id.aboutButton).performClick();
		host.settle(200);
		assertNotNull(AboutFragment.getInstance());

		// Back closes the About screen and leaves the login screen open.
		screen.onBackPressed();
		host.settle(200);
		assertNull(AboutFragment.getInstance());
		assertFalse(screen.isFinishing());
	}
}
