/*
 * Runs the settings screens end to end. Each test logs in as 201, opens a screen from the settings
 * page, changes its controls through real clicks and typing, and leaves. It then checks where each
 * change landed: the core, LinphonePreferences, the PBX's stored features, or the screen when
 * reopened. The helpers share the main activity field, which each test sets from logIn. open and
 * leave each wait for the backToSettings button to appear or vanish, and a settingsWrites count
 * read from the PBX data lets a test prove that leaving unchanged sends nothing.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belribex.cti.Constants;
import com.belribex.cti2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCoreImpl;
import org.linphone.setup.SetupActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** Settings, call features and sign-out, run end to end on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static final long WAIT = 30000;
	private Host host;
	/**
	 * Null until a test assigns it from logIn; every view helper reads from it.
	 */
	private LinphoneActivity main;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	static LinphoneActivity logIn(Host host) {
		SetupActivity screen = host.logIn("201");
		// Ready means the login screen is finishing and the manager reports the PBX ready; the
		// extra settle gives the main screen time before views are looked up.
		host.settleUntil("the main screen", WAIT, () -> screen.isFinishing() && LinphoneManager.getInstance().isPBXReady());
		host.settle(300);
		return LinphoneActivity.instance();
	}

	private <T extends View> T view(int id) {
		T v = main.findViewById(id);
		// A missing view fails here as an assertion at the lookup, not as a NullPointerException
		// at the click.
		assertNotNull(v);
		return v;
	}

	private void tap(int id) {
		view(id).performClick();
		host.settle(100);
	}

	/** Opens a settings screen from the settings page. */
	private void open(int button) {
		tap(R.id.settings);
		tap(button);
		// backToSettings exists only while a settings screen is open, so its appearance marks the
		// screen as up.
		host.settleUntil("the settings screen", WAIT, () -> main.findViewById(R.id.backToSettings) != null);
	}

	private void leave() {
		tap(R.id.backToSettings);
		host.settleUntil("back on the settings page", WAIT, () -> main.findViewById(R.id.backToSettings) == null);
	}

	private boolean checked(int id) {
		return this.<CheckBox>view(id).isChecked();
	}

	private void type(int id, String text) {
		this.<TextView>view(id).setText(text);
	}

	private void until(String what, BooleanSupplier condition) {
		host.settleUntil(what, WAIT, condition);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> feature(String list, String name) {
		// Walks the PBX data for user 201 from settings to features, then to the list (internal,
		// external, whitelist or blacklist), then to the feature; the result holds status and
		// value strings.
		Map<String, Object> features = (Map<String, Object>) host.standIns.pbx.data().settings("201").get("features");
		return (Map<String, Object>) ((Map<String, Object>) features.get(list)).get(name);
	}

	private void tapInDialog(int id) {
		// Acts on the most recent dialog, which must be showing; the ids are whatever the dialog
		// gives its options, such as an AudioManager stream constant.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(id).performClick();
		host.settle(100);
	}

	@Test
	public void advancedSettingsChangeWhatTheyNameAndStayAfterReopening() {
		main = logIn(host);
		LinphoneCoreImpl lc = (LinphoneCoreImpl) LinphoneManager.getLc();
		LinphonePreferences prefs = LinphonePreferences.instance();
		open(R.id.advancedButton);
		// The animation flag is read before toggling, so the assert below holds whatever it
		// started as.
		boolean animationsOff = main.isAnimationDisabled();

		tap(R.id.ecCheckBox);
		tap(R.id.elCheckBox);
		tap(R.id.animationCheckBox);
		tap(R.id.audDTMFCheckBox);
		tap(R.id.initVideoCheckBox);
		tap(R.id.EU_volume_limit);
		type(R.id.jittComp, "5");
		type(R.id.headphonesMicGain, "12dB");
		type(R.id.uUrlEditText, "updates.example/cti.apk");
		tap(R.id.ringtone_source);
		// The ringtone source dialog uses stream constants as option ids, so this picks the music
		// stream, which reopening shows as the headset label.
		tapInDialog(AudioManager.STREAM_MUSIC);
		tap(R.id.blf_per_page);
		// Picks an option of the BLF-per-page dialog by its id; the preference it should set is
		// asserted below.
		tapInDialog(1018);
		SeekBar handset = view(R.id.micGain);
		handset.setProgress(60);
		// setProgress alone reports a change not made by the user; calling onStopTrackingTouch
		// through the shadow plays the release that the asserts below depend on.
		shadowOf(handset).getOnSeekBarChangeListener().onStopTrackingTouch(handset);

		// Checked before leaving, so these changes take effect as they are made, not on leaving.
		assertTrue(lc.isEchoCancellationEnabled());
		assertTrue(lc.isEchoLimiterEnabled());
		assertEquals(!animationsOff, main.isAnimationDisabled());
		assertEquals(10, lc.getAudioJittcomp());
		assertFalse(prefs.getAudDTMF());
		assertTrue(prefs.shouldInitiateVideoCall());
		assertTrue(prefs.isEUVolumeLimit());
		assertEquals(AudioManager.STREAM_MUSIC, prefs.getRingtoneSource());
		assertEquals(18, prefs.getBLFPerPage());
		assertEquals("http://updates.example/cti.apk", prefs.getUpdateSource());
		assertEquals(-30f, prefs.getHandsetMicGainF(), 0.01);

		leave();
		open(R.id.advancedButton);
		// Reopening rebuilds the screen from what was stored, so every control must show the saved
		// value.
		assertTrue(checked(R.id.ecCheckBox) && checked(R.id.elCheckBox) && checked(R.id.initVideoCheckBox) && checked(R.id.EU_volume_limit));
		assertFalse(checked(R.id.audDTMFCheckBox));
		assertEquals("10", this.<TextView>view(R.id.jittComp).getText().toString());
		assertEquals("12", this.<TextView>view(R.id.headphonesMicGain).getText().toString());
		assertEquals("updates.example/cti.apk", this.<TextView>view(R.id.uUrlEditText).getText().toString());
		assertEquals(main.getString(R.string.headset), this.<TextView>view(R.id.ringtone_source).getText().toString());
		assertEquals(60, this.<SeekBar>view(R.id.micGain).getProgress());
	}

	@Test
	public void developerSettingsSetTheMicGainsJitterAndDscpAndStay() {
		main = logIn(host);
		LinphoneCoreImpl lc = (LinphoneCoreImpl) LinphoneManager.getLc();
		LinphonePreferences prefs = LinphonePreferences.instance();
		// Marks the handset as the device in use, so the handset's gain is the one applied to the
		// core.
		main.receiverOn();
		open(R.id.developerButton);
		assertEquals(View.VISIBLE, view(R.id.dscpContainer).getVisibility()); // the PBX gives DSCP values
		assertTrue(checked(R.id.dscpCheckBox));
		assertEquals(26, lc.getSipDscp()); // the PBX's marks
		assertEquals(46, lc.getAudioDscp());

		// Unticking DSCP zeroes both the SIP and audio marks.
		tap(R.id.dscpCheckBox);
		type(R.id.jittComp, "0");
		SeekBar handset = view(R.id.micGain);
		handset.setProgress(140);
		shadowOf(handset).getOnSeekBarChangeListener().onStopTrackingTouch(handset);
		SeekBar headset = view(R.id.micGainWired);
		headset.setProgress(60);
		shadowOf(headset).getOnSeekBarChangeListener().onStopTrackingTouch(headset);

		assertEquals(0, lc.getSipDscp() + lc.getAudioDscp());
		assertEquals(0, lc.getAudioJittcomp());
		assertEquals(30f, prefs.getHandsetMicGainF(), 0.01);
		assertEquals(3f, lc.getMicrophoneGain(), 0.01); // the handset is in use
		assertEquals(-40f, prefs.getHeadsetMicGainF(), 0.01);
		// Switching to the headset makes the core take the headset's gain in place of the
		// handset's.
		main.headsetOn();
		assertEquals(-4f, lc.getMicrophoneGain(), 0.01);

		leave();
		open(R.id.developerButton);
		assertEquals(140, this.<SeekBar>view(R.id.micGain).getProgress());
		assertEquals(60, this.<SeekBar>view(R.id.micGainWired).getProgress());
		assertFalse(checked(R.id.dscpCheckBox));
		assertEquals("0", this.<TextView>view(R.id.jittComp).getText().toString());
	}

	@Test
	public void callFeaturesShowThePbxsAndChangesReachThePbxOnLeaving() {
		main = logIn(host);
		open(R.id.internalButton);
		// The starting state comes from the PBX's features for 201: unavailable forwarding and
		// call waiting are on, busy forwarding is off, and its empty field has the hint VOICEMAIL.
		assertTrue(checked(R.id.ufCheckBox) && checked(R.id.cwCheckBox) && !checked(R.id.bfCheckBox));
		assertEquals("20", this.<TextView>view(R.id.mtEditText).getText().toString());
		assertEquals("", this.<TextView>view(R.id.bfEditText).getText().toString());
		assertEquals("VOICEMAIL", this.<TextView>view(R.id.bfEditText).getHint().toString());

		tap(R.id.bfCheckBox);
		type(R.id.bfEditText, "300");
		tap(R.id.cwCheckBox);
		leave();
		// Nothing reaches the PBX until the screen is left; after that, BCF must hold 300 with
		// status 1 and CW status 0, and the app's own copy in mDetails must be read back to match.
		until("the internal features on the PBX", () -> "300".equals(feature("internal", "BCF").get("value")));
		assertEquals("1", feature("internal", "BCF").get("status"));
		assertEquals("0", feature("internal", "CW").get("status"));
		until("the features read back", () -> "300".equals(LinphoneManager.getInstance().mDetails.getInternalFeatures().getBusyCallForwardValue()));

		// the other three lists, the last one left through a tab
		String[] lists = { "external", "whitelist", "blacklist" };
		int[] buttons = { R.id.externalButton, R.id.whitelistButton, R.id.blacklistButton };
		// Each of the other three lists shows its class group and has REJECT ticked; the last one
		// is left through the dialer tab instead of the back button, and that must save too.
		for (int i = 0; i < lists.length; i++) {
			open(buttons[i]);
			assertEquals(View.VISIBLE, view(R.id.classGroup).getVisibility());
			tap(R.id.rejectCheckBox);
			if (i < lists.length - 1) {
				leave();
			} else {
				tap(R.id.dialer);
				until("the dialer", () -> main.isDiallerSelected());
			}
			// Copied into a final local because the lambda cannot capture lists[i] while i
			// changes.
			final String list = lists[i];
			until(list + " on the PBX", () -> "1".equals(feature(list, "REJECT").get("status")));
			// The internal list's REJECT stays 0, so each screen writes only to its own list.
			assertEquals("0", feature("internal", "REJECT").get("status"));
		}

		open(R.id.internalButton);
		// Reopening internal shows the saved busy forward and call waiting values.
		assertTrue(checked(R.id.bfCheckBox) && !checked(R.id.cwCheckBox));
		assertEquals("300", this.<TextView>view(R.id.bfEditText).getText().toString());
	}

	@Test
	public void aClearedForwardRoundTripsAsVoicemailAndLeavingUnchangedSendsNothing() {
		main = logIn(host);
		open(R.id.internalButton);
		type(R.id.ufEditText, "0123 456");
		leave();
		// The space in the typed number is dropped on its way to the PBX.
		until("the forward target on the PBX", () -> "0123456".equals(feature("internal", "UCF").get("value")));
		until("the features read back", () -> "0123456".equals(LinphoneManager.getInstance().mDetails.getInternalFeatures().getUnavailableCallForwardValue()));

		open(R.id.internalButton);
		type(R.id.ufEditText, "");
		leave();
		// An empty forward field is sent as VOICEMAIL, not left empty.
		until("forward to voicemail on the PBX", () -> "VOICEMAIL".equals(feature("internal", "UCF").get("value")));
		until("the features read back", () -> "VOICEMAIL".equals(LinphoneManager.getInstance().mDetails.getInternalFeatures().getUnavailableCallForwardValue()));

		// Counts PBX writes now; opening and leaving every list without changes must add none.
		int writes = host.standIns.pbx.data().settingsWrites();
		for (int button : new int[] { R.id.internalButton, R.id.externalButton, R.id.whitelistButton, R.id.blacklistButton }) {
			open(button);
			// VOICEMAIL shows as an empty field in all four lists.
			assertEquals("", this.<TextView>view(R.id.ufEditText).getText().toString());
			leave();
		}
		// Gives any write triggered by leaving time to land before the counts are compared.
		host.settle(500);
		assertEquals(writes, host.standIns.pbx.data().settingsWrites());
	}

	@Test
	public void losingChangesRestoresThePbxsFeaturesAndRingtonePickersSetTheirRingtone() {
		main = logIn(host);
		open(R.id.internalButton);
		// Leaves an unsaved change on the screen.
		tap(R.id.mtCheckBox);
		// meanwhile call waiting is turned off on the PBX itself
		host.standIns.pbx.data().saveSettings("201", Map.of("features", Map.of("internal", Map.of("CW", Map.of("status", "0")))));
		// Counted after the change made on the PBX itself, so only the app's own writes are
		// compared.
		int writes = host.standIns.pbx.data().settingsWrites();
		// Calls the leave dialog's handler directly with the lose choice, which drops the screen's
		// changes and closes it.
		InternalSettingsFragment.getInstance().onCallClick(CallTypeDialog.DLG_RES_LOSE, "");
		until("the screen closes", () -> main.findViewById(R.id.backToSettings) == null);
		Context context = RuntimeEnvironment.getApplication();
		// The PBX's values are read back into shared preferences; the default of true means a
		// missing cwCheckBox key cannot pass.
		until("the PBX's values read anew", () -> !context.getSharedPreferences(context.getString(R.string.pref_settings_key), 0).getBoolean("cwCheckBox", true));
		open(R.id.internalButton);
		// Both boxes are off: the tick was lost, and call waiting now follows the PBX.
		assertFalse(checked(R.id.mtCheckBox) || checked(R.id.cwCheckBox));
		leave();
		// Losing changes sends nothing to the PBX.
		assertEquals(writes, host.standIns.pbx.data().settingsWrites());

		LinphonePreferences prefs = LinphonePreferences.instance();
		int[] buttons = { R.id.externalButton, R.id.whitelistButton, R.id.blacklistButton };
		// Each list's ringtone button starts the system ringtone picker; the result fed back picks
		// tone 10, 11 or 12, and each must land in that list's own preference.
		for (int i = 0; i < buttons.length; i++) {
			open(buttons[i]);
			view(R.id.ringtoneButtonExternal).performClick();
			Intent picker = shadowOf(main).getNextStartedActivity();
			assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
			Uri tone = Uri.parse("content://media/internal/audio/media/" + (10 + i));
			shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
			leave();
		}
		assertEquals(Uri.parse("content://media/internal/audio/media/10"), prefs.getRingtoneExternal(context));
		assertEquals(Uri.parse("content://media/internal/audio/media/11"), prefs.getRingtoneWhitelist(context));
		assertEquals(Uri.parse("content://media/internal/audio/media/12"), prefs.getRingtoneBlacklist(context));
	}

	@Test
	public void aboutOpensFromTheSettingsAndBackReturnsToThem() {
		main = logIn(host);
		open(R.id.advancedButton);
		tap(R.id.aboutButton);
		until("About", () -> AboutFragment.getInstance() != null);
		// About's first text starts with the app name.
		assertTrue(this.<TextView>view(R.id.textView1).getText().toString().startsWith(main.getString(R.string.app_name)));

		tap(R.id.backButton);
		until("back from About", () -> AboutFragment.getInstance() == null);
		// Back from About returns to the advanced screen, recognised by its echo-cancellation box.
		assertNotNull(main.findViewById(R.id.ecCheckBox));
	}

	@Test
	public void signingOutAsksFirstThenRemovesTheAccountAndShowsTheLogin() {
		main = logIn(host);
		AccountManager accounts = AccountManager.get(main);
		// Logging in created exactly one account of the app's type.
		assertEquals(1, accounts.getAccountsByType(Constants.ACCOUNT_TYPE).length);
		tap(R.id.settings);

		tap(R.id.signOut);
		// Signing out first shows NoServiceDialog asking for confirmation.
		assertEquals(main.getString(R.string.are_you_sure), ((TextView) NoServiceDialog.instance.findViewById(R.id.description)).getText().toString());
		tapInDialog(R.id.cancel_button);
		// Cancelling clears the dialog's static instance and leaves the account, the main screen
		// and the proxy config in place.
		assertNull(NoServiceDialog.instance);
		assertTrue(host.top() instanceof LinphoneActivity);
		assertEquals(1, LinphoneManager.getLc().getProxyConfigList().length);

		tap(R.id.signOut);
		// Confirming removes the account and the proxy config, clears PBX readiness and shows the
		// login screen.
		tapInDialog(R.id.action_button);
		until("the login screen", () -> host.top() instanceof SetupActivity);
		assertEquals(0, accounts.getAccountsByType(Constants.ACCOUNT_TYPE).length);
		assertEquals(0, LinphoneManager.getLc().getProxyConfigList().length);
		assertFalse(LinphoneManager.getInstance().isPBXReady());
		SetupActivity login = (SetupActivity) host.top();
		// The username is kept for the next login; the password is cleared.
		assertEquals("201", ((EditText) login.findViewById(R.id.usernameEditText)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.passwordEditText)).getText().toString());
		login.onBackPressed(); // no way around the login
		assertFalse(login.isFinishing());

		((EditText) login.findViewById(R.id.passwordEditText)).setText("letmein");
		// A wrong password is refused with a toast, and neither an account nor a proxy config is
		// created.
		login.findViewById(R.id.login).performClick();
		until("the refusal", () -> main.getString(R.string.authentication_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertEquals(0, accounts.getAccountsByType(Constants.ACCOUNT_TYPE).length);
		assertEquals(0, LinphoneManager.getLc().getProxyConfigList().length);

		((EditText) login.findViewById(R.id.passwordEditText)).setText("pbx201");
		// The password the PBX data holds for 201 signs in again and recreates the account.
		login.findViewById(R.id.login).performClick();
		until("signed in again", () -> login.isFinishing() && LinphoneManager.getInstance().isPBXReady());
		assertEquals(1, accounts.getAccountsByType(Constants.ACCOUNT_TYPE).length);
	}
}
