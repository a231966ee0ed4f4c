/*
 * Runs as a sticky, unbound Android service: creating it starts the SIP engine through
 * LinphoneManager, and destroying it tears the engine down. The static instance is set only
 * between those two points, so isReady and instance() tell other code whether the service and
 * engine are up. While alive it listens for headset plug broadcasts and posts or cancels four
 * kinds of notification. Each kind has a fixed id, so a new post replaces the old one and a cancel
 * removes only that kind. Every show method goes through showNotification.
 */
package org.linphone;

import org.linphone.mediastream.Log;

import com.belribex.cti2.R;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Background service that keeps the SIP engine (LinphoneManager) alive and owns the app's
 * notifications.
 */
public class LinphoneService extends Service {
	/**
	 * Ids given to notify and cancel; each kind owns one slot, so showing it again replaces the
	 * shown one instead of adding a second.
	 */
	private static final int INCALL_NOTIF_ID = 2;
	private static final int MESSAGE_NOTIF_ID = 3;
	private static final int UPDATE_NOTIF_ID = 4;
	static final int VOICEMAIL_NOTIF_ID = 5;

	private static LinphoneService instance;

	private NotificationManager mNM;
	/** Headset plugs reach only receivers registered at run time (not the manifest one). */
	private final BackgroundHardwareKey headsetReceiver = new BackgroundHardwareKey();

	/**
	 * True only after onCreate has set the instance and the manager exists; false again as soon as
	 * onDestroy clears the instance.
	 */
	public static boolean isReady() {
		return instance != null && LinphoneManager.isInstanciated();
	}

	/**
	 * The running service, or null.
	 */
	public static LinphoneService instance() {
		return instance;
	}

	/**
	 * True on the desk-phone hardware (WP models), which has a handset and hardware keys.
	 */
	public static boolean isDesktopPhone() {
		// The model is upper-cased before the prefix test, so a model starting with "wp" also
		// counts.
		return Build.MODEL != null && Build.MODEL.toUpperCase().startsWith("WP");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes any in-call notification still posted under this id before the engine starts.
		mNM.cancel(INCALL_NOTIF_ID);
		LinphoneManager.createAndStart(this);
		// Set only after createAndStart returns, so isReady stays false while the engine is
		// starting.
		instance = this;
		registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		Log.i("LinphoneService started");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the start
		// intent itself is ignored.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No client can bind; other code reaches the service through instance().
		return null;
	}

	@Override
	public void onDestroy() {
		// Cleared first so isReady reports false while the engine is being destroyed.
		instance = null;
		// Pairs with the registerReceiver in onCreate; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(headsetReceiver);
		LinphoneManager.destroy();
		mNM.cancel(INCALL_NOTIF_ID);
		mNM.cancel(MESSAGE_NOTIF_ID);
		mNM.cancel(UPDATE_NOTIF_ID);
		mNM.cancel(VOICEMAIL_NOTIF_ID);
		super.onDestroy();
	}

	/**
	 * Brings the main screen to the front for a ringing call.
	 */
	public void onIncomingReceived() {
		// NEW_TASK is needed to start an activity from a Service context; REORDER_TO_FRONT brings
		// a running LinphoneActivity forward instead of stacking a new one.
		startActivity(new Intent().setClass(this, LinphoneActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	/**
	 * Shows "Call from <caller>" until the call is answered or ends.
	 */
	void showAnswerNotification(String caller) {
		// Not auto-cancelled, so tapping leaves it in place; only removeAnswerNotification or
		// onDestroy removes it.
		showNotification(INCALL_NOTIF_ID, mainScreen(), getText(R.string.app_name), getString(R.string.incall_notif_Call_from) + " " + caller, false);
	}

	/**
	 * Tells of new voicemail; opening it shows the voicemail (ListenVoiceMailNotif). None waiting
	 * removes it.
	 */
	void showVoiceMailNotification(int newMessages) {
		// Zero or a negative count removes the notice; a count of 3 shows "New voicemail: 3".
		if (newMessages <= 0) {
			mNM.cancel(VOICEMAIL_NOTIF_ID);
			return;
		}
		Intent intent = new Intent(this, ListenVoiceMailNotif.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		showNotification(VOICEMAIL_NOTIF_ID, intent, getText(R.string.app_name), "New voicemail: " + newMessages, true);
	}

	public void removeAnswerNotification() {
		mNM.cancel(INCALL_NOTIF_ID);
	}

	/**
	 * Shows a chat message not read yet ("<colleague>: <text>") until a chat is opened.
	 */
	public void showMessageNotification(String from, String text) {
		showNotification(MESSAGE_NOTIF_ID, mainScreen(), from, text, true);
	}

	public void removeMessageNotification() {
		mNM.cancel(MESSAGE_NOTIF_ID);
	}

	/**
	 * Tells of a new version until the update dialog is answered.
	 */
	public void showUpdateNotification() {
		showNotification(UPDATE_NOTIF_ID, mainScreen(), getText(R.string.new_version_available), getText(R.string.update_now), false);
	}

	private Intent mainScreen() {
		// CLEAR_TOP with SINGLE_TOP reuses a running LinphoneActivity and drops any screens above
		// it.
		return new Intent(this, LinphoneActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	/** Posts the notification with this id (dated now), which opens the given screen when tapped. */
	private void showNotification(int id, Intent open, CharSequence title, CharSequence text, boolean autoCancel) {
		// The wrapped intent cannot be changed by whoever fires the PendingIntent.
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
		mNM.notify(id, new NotificationCompat.Builder(this)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(R.drawable.notification_singed)
				.setAutoCancel(autoCancel)
				.setContentIntent(pendIntent)
				.build());
	}

	public void removeUpdateNotification() {
		mNM.cancel(UPDATE_NOTIF_ID);
	}
}
