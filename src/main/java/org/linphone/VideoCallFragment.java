/*
 * Fragment holding the remote video surface and the camera preview surface. When its view is
 * built, it registers itself as the static instance and hands itself to InCallFragment if one
 * exists. The calls screen can then hide the video, show it again or switch cameras. The
 * visibility methods do nothing before the view exists.
 */
package org.linphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belribex.cti2.R;

import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

/**
 * The calls screen's pane for a video call: the remote video and the local camera preview.
 */
public class VideoCallFragment extends Fragment {
	private static VideoCallFragment instance;

	private View videoSurface;
	private View videoCaptureSurface;

	public static VideoCallFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance = this;
		View view = inflater.inflate(R.layout.video, container, false);
		videoSurface = view.findViewById(R.id.videoSurface);
		videoCaptureSurface = view.findViewById(R.id.videoCaptureSurface);
		if (InCallFragment.instance() != null) {
			InCallFragment.instance().bindVideoFragment(this);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		// Only the current instance clears itself, so a newer fragment's registration survives an
		// older fragment's teardown.
		if (instance == this) {
			instance = null;
		}
		super.onDestroyView();
	}

	/**
	 * Moves the engine to the next camera of the device.
	 */
	public void switchCamera() {
		int cameras = AndroidCameraConfiguration.retrieveCameras().length;
		if (cameras > 1) {
			// Steps the device index with wraparound: with 2 cameras, 0 goes to 1 and 1 goes back
			// to 0. A single camera is left as it is.
			LinphoneManager.getLc().setVideoDevice((LinphoneManager.getLc().getVideoDevice() + 1) % cameras);
		}
	}

	public void hide() {
		// videoSurface is null until onCreateView has run; both surfaces are always toggled
		// together.
		if (videoSurface != null) {
			videoSurface.setVisibility(View.GONE);
			videoCaptureSurface.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the video again after the call list changed.
	 */
	public void updateFragment() {
		if (videoSurface != null) {
			videoSurface.setVisibility(View.VISIBLE);
			videoCaptureSurface.setVisibility(View.VISIBLE);
		}
	}
}
