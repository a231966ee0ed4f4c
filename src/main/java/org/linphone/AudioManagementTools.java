/*
 * Constants for audio playing modes: the four platform AudioManager modes, two special markers,
 * and five app-defined routes numbered from 10.
 */
package org.linphone;

import android.media.AudioManager;

/**
 * 
 * Audio playing modes available.
 * 
 **/
public class AudioManagementTools {
	/** 0 **/
	public static final int AUDIO_MODE_NORMAL = AudioManager.MODE_NORMAL; // 0
	/** 1 **/
	public static final int AUDIO_MODE_RINGTONE = AudioManager.MODE_RINGTONE; // 1
	/** 2 **/
	public static final int AUDIO_MODE_IN_CALL = AudioManager.MODE_IN_CALL; // 2
	/** 3 **/
	public static final int AUDIO_MODE_IN_COMMUNICATION =
			AudioManager.MODE_IN_COMMUNICATION; // 3

	/**
	 * Markers below the platform range, meaning the current mode and an invalid one.
	 */
	public static final int AUDIO_MODE_CURRENT = -1;
	public static final int AUDIO_MODE_INVALID = -2;

	public static final int AUDIO_MODE_VOIP_PHONE = 10;
	public static final int AUDIO_MODE_VOIP_HANDSET = 11;
	public static final int AUDIO_MODE_VOIP_HEADSET = 12;
	public static final int AUDIO_MODE_VOIP_BLUETOOTH = 13;
	public static final int AUDIO_MODE_VOIP_USB_SOUND = 14;

	/**
	 * Equals 15, one past the highest route value.
	 */
	public static final int AUDIO_NUM_MODES = AUDIO_MODE_VOIP_USB_SOUND + 1;
}
