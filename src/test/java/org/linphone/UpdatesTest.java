/*
 * Drives the update check end to end through the program's own screens against a local
 * UpdateServer. Each test publishes a package, logs in with SettingsTest.logIn, and then either
 * types the package URL into the advanced settings and presses the check button, or stores it as
 * the update source so the login's automatic check finds it. The test then follows the
 * NoServiceDialog prompts, which succeed one another by mode. The helpers check and toast read the
 * field main, so a test must assign it before calling them.
 */
package org.linphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belribex.cti2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import stubs.updates.UpdateServer;

/** Update checks against the update source's stand-in, on a desk phone (where the settings show them). */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
	/**
	 * The limit handed to every settleUntil in this class.
	 */
	private static final long WAIT = 30000;
	/**
	 * Served as the package and later compared byte for byte with what the installer intent's
	 * content URI yields.
	 */
	private static final byte[] PACKAGE = "a new package".getBytes();
	private Host host;
	private UpdateServer updates;
	private LinphoneActivity main;

	@Before
	public void setUp() throws Exception {
		// Set before Host.start so the program sees this model from its first moment; check
		// asserts the update block is visible, which the class comment ties to a desk phone.
		ShadowBuild.setModel("WP480");
		host = Host.start();
		updates = UpdateServer.start();
	}

	@After
	public void tearDown() {
		host.stop();
		updates.stop();
	}

	/**
	 * Returns only once the latest dialog is a showing NoServiceDialog whose mode field equals the
	 * one asked for, so a prompt of the previous step never satisfies the wait for the next.
	 */
	private NoServiceDialog prompt(int mode) {
		host.settleUntil("the prompt " + mode, WAIT, () -> ShadowDialog.getLatestDialog() instanceof NoServiceDialog
				&& ShadowDialog.getLatestDialog().isShowing() && ((NoServiceDialog) ShadowDialog.getLatestDialog()).mode == mode);
		return (NoServiceDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView.
	 */
	private static String text(NoServiceDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Types the source on the advanced settings and taps the check button. */
	private void check(String source) {
		// Navigation happens only on the first call; a later check in the same test finds the
		// button already on screen and just retypes the source.
		if (main.findViewById(R.id.checkUpdatesButton) == null) {
			main.findViewById(R.id.settings).performClick();
			main.findViewById(R.id.advancedButton).performClick();
			host.settleUntil("advanced settings", WAIT, () -> main.findViewById(R.id.checkUpdatesButton) != null);
		}
		// Fails fast if the settings hide the update block, for example when the device model does
		// not turn it on.
		assertEquals(View.VISIBLE, main.findViewById(R.id.update_block).getVisibility());
		((TextView) main.findViewById(R.id.uUrlEditText)).setText(source);
		// The source is typed before this click, so the check uses that text rather than any
		// stored source.
		main.findViewById(R.id.checkUpdatesButton).performClick();
	}

	/**
	 * Matches the latest toast's text, which stays until ShadowToast.reset, so an earlier toast
	 * with the same text satisfies this at once.
	 */
	private void toast(int text) {
		host.settleUntil("the toast", WAIT, () -> main.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		// Published before logging in so the package is already there whenever the check runs.
		updates.publish("/cti.apk", PACKAGE);
		main = SettingsTest.logIn(host);
		check(updates.url("/cti.apk"));

		NoServiceDialog offer = prompt(NoServiceDialog.MODE_UPDATE);
		assertEquals(main.getString(R.string.new_version_available), text(offer, R.id.title));
		offer.findViewById(R.id.cancel_button).performClick(); // "Update"
		NoServiceDialog install = prompt(NoServiceDialog.MODE_UPDATE_INS);
		install.findViewById(R.id.cancel_button).performClick();

		// The next activity the application started, which the "Install" step is expected to have
		// launched.
		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// A content URI rather than a file path, and the next lines read the package back through
		// the content resolver.
		assertEquals("content", installer.getData().getScheme());
		try (InputStream in = main.getContentResolver().openInputStream(installer.getData())) {
			assertArrayEquals(PACKAGE, in.readAllBytes());
		}

		check(updates.url("/cti.apk")); // installed: nothing newer now
		toast(R.string.current_version_is_actual);
	}

	@Test
	public void theAutomaticCheckNotifiesOfANewVersionUntilAnswered() {
		updates.publish("/cti.apk", PACKAGE);
		// Stored before login and no check() follows, so only the program's own automatic check
		// can raise the offer awaited below.
		LinphonePreferences.instance().setUpdateSource(updates.url("/cti.apk"));
		main = SettingsTest.logIn(host);

		NoServiceDialog offer = prompt(NoServiceDialog.MODE_UPDATE);
		NotificationManager notifications = (NotificationManager) LinphoneService.instance().getSystemService(Context.NOTIFICATION_SERVICE);
		// The offer is paired with exactly one notification, which must go away once the offer is
		// answered.
		assertEquals(1, shadowOf(notifications).size());
		offer.findViewById(R.id.action_button).performClick(); // "Later"
		host.settle(300);
		assertEquals(0, shadowOf(notifications).size());
		assertFalse(offer.isShowing());
	}

	@Test
	public void aFirmwarePackageShowsItsPromptsAndCancelInstallsNothing() {
		// Only the file name differs from the first test, and with it the check takes the firmware
		// prompts instead.
		updates.publish("/firmware.zip", PACKAGE);
		main = SettingsTest.logIn(host);
		check(updates.url("/firmware.zip"));

		NoServiceDialog offer = prompt(NoServiceDialog.MODE_UPDATE_FIRMWARE);
		assertEquals(main.getString(R.string.new_version_of_firmware_available), text(offer, R.id.title));
		offer.findViewById(R.id.cancel_button).performClick(); // "Update": downloads it
		NoServiceDialog reboot = prompt(NoServiceDialog.MODE_UPDATE_FIRMWARE_INS);
		assertEquals(main.getString(R.string.this_update_will_reboot_your_phone), text(reboot, R.id.title));
		// On this prompt cancel_button carries the "start" text, so the roles are swapped:
		// cancel_button proceeds and action_button cancels.
		assertEquals(main.getString(R.string.start), text(reboot, R.id.cancel_button));
		reboot.findViewById(R.id.action_button).performClick(); // "Cancel"
		assertFalse(reboot.isShowing());
		// Relies on ShadowLog having collected every log call made under that tag.
		assertTrue(ShadowLog.getLogsForTag("RecoverySystem").isEmpty()); // no install, no restart
		assertEquals("0", LinphonePreferences.instance().getLastUpdate()); // the app's own update is untouched
	}

	@Test
	public void aCheckWithoutSourceOrAnswerSaysSoAndOffersNothing() {
		main = SettingsTest.logIn(host);
		// An empty source yields wrong_update_source.
		check("");
		toast(R.string.wrong_update_source);
		// The server runs but has nothing at this path, which yields the same toast as an
		// unreachable server.
		check(updates.url("/missing.apk"));
		toast(R.string.update_connection_error);
		// Without this reset, the toast left by the previous step would satisfy the next wait at
		// once, even if the stopped server raised no toast.
		ShadowToast.reset();
		updates.stop();
		// The URL is still built from the stopped server, so the request cannot connect.
		check(updates.url("/cti.apk"));
		toast(R.string.update_connection_error);
		// None of the three failed checks may have left an offer.
		assertFalse(ShadowDialog.getLatestDialog() instanceof NoServiceDialog);
		// The last typed source is saved even though that check failed.
		assertTrue(LinphonePreferences.instance().getUpdateSource().endsWith("/cti.apk"));
	}
}
