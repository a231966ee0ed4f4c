// Stand-in for the SIP engine's camera enumeration: reads the cameras from android.hardware.Camera.
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

public final class AndroidCameraConfiguration {
	public static class AndroidCamera {
		public final int id;
		public final boolean frontFacing;

		AndroidCamera(int id, boolean frontFacing) {
			this.id = id;
			this.frontFacing = frontFacing;
		}
	}

	private AndroidCameraConfiguration() {
	}

	@SuppressWarnings("deprecation")
	public static AndroidCamera[] retrieveCameras() {
		AndroidCamera[] cams = new AndroidCamera[Camera.getNumberOfCameras()];
		for (int i = 0; i < cams.length; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			cams[i] = new AndroidCamera(i, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
		return cams;
	}
}
