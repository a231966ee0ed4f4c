// Stand-in for the SIP engine's camera enumeration: one entry for each camera android.hardware.Camera reports.
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

public final class AndroidCameraConfiguration {
	/** A camera; its index in retrieveCameras() is the engine's video device id. */
	public static class AndroidCamera {
	}

	private AndroidCameraConfiguration() {
	}

	/**
	 * Entries are empty; the engine's carry id, facing, orientation, resolutions.
	 */
	@SuppressWarnings("deprecation")
	public static AndroidCamera[] retrieveCameras() {
		AndroidCamera[] cams = new AndroidCamera[Camera.getNumberOfCameras()];
		for (int i = 0; i < cams.length; i++) cams[i] = new AndroidCamera();
		return cams;
	}
}
