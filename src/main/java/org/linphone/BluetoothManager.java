/*
 * Lazily created singleton that wraps AudioManager's SCO controls and the default adapter's
 * headset state. The first getInstance call reads the context from LinphoneManager, so that
 * context must already be available.
 */
package org.linphone;

import org.linphone.mediastream.Log;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

/**
 * Routes call audio to a Bluetooth headset over SCO.
 */
public class BluetoothManager {
	private static BluetoothManager instance;

	private AudioManager mAudioManager;

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized BluetoothManager getInstance() {
		if (instance == null) {
			instance = new BluetoothManager();
		}
		return instance;
	}

	private BluetoothManager() {
		mAudioManager = (AudioManager) LinphoneManager.getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	public boolean isBluetoothHeadsetAvailable() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// All three must hold: an adapter exists, it is switched on, and the headset profile
			// is connected.
			return adapter != null && adapter.isEnabled()
					&& adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothAdapter.STATE_CONNECTED;
		} catch (Exception e) { // no Bluetooth permission
			Log.w("Bluetooth state not readable: " + e);
			return false;
		}
	}

	public boolean isUsingBluetoothAudioRoute() {
		return mAudioManager.isBluetoothScoOn();
	}

	/**
	 * Starts SCO when a headset is connected, or in any case when force is set.
	 */
	public void routeAudioToBluetooth(boolean force) {
		if (!force && !isBluetoothHeadsetAvailable())
			return;
		// The speakerphone is turned off first so call audio leaves the speaker before SCO starts;
		// isUsingBluetoothAudioRoute then reports the flag set below.
		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.startBluetoothSco();
		mAudioManager.setBluetoothScoOn(true);
	}

	public void disableBluetoothSCO() {
		// Undoes the SCO steps of routeAudioToBluetooth; the speakerphone is left as it is.
		mAudioManager.stopBluetoothSco();
		mAudioManager.setBluetoothScoOn(false);
	}
}
