/*
 * Robolectric tests of AuthenticationActivity, each on a fresh Host. They check when the login
 * button is enabled, what a successful login stores and where it leads, and how failed logins are
 * reported. The helpers fill the user, password and host fields and press the view with id
 * aboutButton, which is the login button. mainScreenOf203 is the success condition the waits poll.
 */
package com.belribex.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belribex.cti2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.Host;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.setup.SetupActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private static void type(AuthenticationActivity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	private void logIn(AuthenticationActivity screen, String user, String password, String pbx) {
		type(screen, R.id.usernameEditText, user);
		type(screen, R.id.passwordEditText, password);
		type(screen, R.id.hostEditText, pbx);
		screen.findViewById(R.id.aboutButton).performClick();
	}

	@Test
	public void theLoginButtonWaitsForAUserAPasswordAndAHost() {
		AuthenticationActivity screen = host.launch(AuthenticationActivity.class, 0);
		Button login = (Button) screen.findViewById(R.id.aboutButton);
		assertEquals(screen.getString(R.string.login), login.getText().toString());
		assertFalse(login.isEnabled());

		type(screen, R.id.usernameEditText, "201");
		type(screen, R.id.passwordEditText, "pbx201");
		// With all three fields filled, host "pbx" still leaves the button disabled while "pbx1"
		// enables it. Emptying the password disables it again.
		type(screen, R.id.hostEditText, "pbx");
		assertFalse(login.isEnabled());
		type(screen, R.id.hostEditText, "pbx1");
		assertTrue(login.isEnabled());
		type(screen, R.id.passwordEditText, "");
		assertFalse(login.isEnabled());
	}

	/** The main screen on top, for 203 with SIP registered, and no login screen over it. */
	private boolean mainScreenOf203() {
		// LinphoneManager may not exist yet while the program starts, so the core is read only
		// once it has been created.
		LinphoneCore lc = LinphoneManager.isInstanciated() ? LinphoneManager.getLc() : null;
		return host.top() instanceof LinphoneActivity && lc != null && lc.getDefaultProxyConfig() != null
				&& lc.getDefaultProxyConfig().getIdentity().contains("203") && lc.getDefaultProxyConfig().getState() == RegistrationState.RegistrationOk;
	}

	@Test
	public void aRightLoginFromAddAccountSavesTheAccountAndOpensTheMainScreenAlsoAtTheNextStart() {
		SetupActivity login = host.firstStart(30000);
		// Asking AccountManager to add an account of the program's type, from the setup screen, is
		// what brings AuthenticationActivity to the top.
		AccountManager.get(login).addAccount(Constants.ACCOUNT_TYPE, null, null, null, login, null, null);
		host.settleUntil("the older login screen", 30000, () -> host.top() instanceof AuthenticationActivity);
		AuthenticationActivity screen = (AuthenticationActivity) host.top();

		logIn(screen, "203", "pbx203", host.standIns.host());
		host.settleUntil("the main screen", 30000, this::mainScreenOf203);
		// A second of settling and a second check make sure the main screen stays and is not
		// replaced by a login screen right after.
		host.settle(1000);
		assertTrue(mainScreenOf203());
		assertTrue(((TextView) host.top().findViewById(R.id.my_number)).getText().toString().startsWith("203"));

		App app = App.getInstance();
		// The password is kept in the default shared preferences next to the username, and exactly
		// one device account of the program's type exists.
		assertEquals("203", PreferenceManager.getDefaultSharedPreferences(app).getString(App.PREF_USERNAME, null));
		assertEquals("pbx203", PreferenceManager.getDefaultSharedPreferences(app).getString(App.PREF_PASSWORD, null));
		assertEquals("127.0.0.1", app.getCurrentHostIp());
		assertTrue(app.isCredentialsAvailableInPreferences());
		assertEquals(1, AccountManager.get(app).getAccountsByType(Constants.ACCOUNT_TYPE).length);

		// A later launch of the login screen comes prefilled with the saved username and host.
		AuthenticationActivity again = host.launch(AuthenticationActivity.class, 0);
		assertEquals("203", ((EditText) again.findViewById(R.id.usernameEditText)).getText().toString());
		assertEquals(host.standIns.host(), ((EditText) again.findViewById(R.id.hostEditText)).getText().toString());

		// After a restart, the saved credentials alone lead back to the registered main screen.
		host.restart(0);
		host.settleUntil("the main screen at the next start", 30000, this::mainScreenOf203);
		host.settle(1000);
		assertTrue(mainScreenOf203());
	}

	@Test
	public void failedLoginsSayWhyAndSaveNothing() {
		AuthenticationActivity screen = host.launch(AuthenticationActivity.class, 0);

		// A wrong password yields the refusal toast and moves focus to the password field.
		logIn(screen, "201", "wrong", host.standIns.host());
		host.settleUntil("the refusal", 30000, () -> "Invalid Username or Password".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(screen.findViewById(R.id.passwordEditText).isFocused());

		// A host name that cannot be resolved yields its own toast and focuses the host field.
		logIn(screen, "201", "pbx201", "nowhere.invalid");
		host.settleUntil("the unknown host", 30000, () -> "Host is not reachable.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(screen.findViewById(R.id.hostEditText).isFocused());

		// The latest dialog is taken before this attempt. It must be closed once the error dialog
		// shows for port 1 on the local machine.
		Dialog progress = ShadowDialog.getLatestDialog();
		logIn(screen, "201", "pbx201", "127.0.0.1:1");
		host.settleUntil("the error dialog", 30000, () -> ShadowDialog.getLatestDialog() instanceof ErrorDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(progress.isShowing());

		host.standIns.pbx.data().setVersion("3.15.2");
		logIn(screen, "201", "pbx201", host.standIns.host());
		host.settleUntil("the legacy notice", 30000, () -> ShadowDialog.getLatestDialog() instanceof LegacyVersionDialog);

		// None of the four attempts saved credentials or created a device account, and the login
		// screen is still open.
		assertFalse(App.getInstance().isCredentialsAvailableInPreferences());
		assertEquals(0, AccountManager.get(App.getInstance()).getAccountsByType(Constants.ACCOUNT_TYPE).length);
		assertFalse(screen.isFinishing());
	}
}
