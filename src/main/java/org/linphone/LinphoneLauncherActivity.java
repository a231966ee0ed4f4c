/*
 * Shows the launcher layout and opens LinphoneActivity as soon as LinphoneService reports ready,
 * passing on the launching intent's data and then finishing itself. If the service is not ready
 * yet, it starts the service and checks again on the main thread every SERVICE_POLL_MS
 * milliseconds. onDestroy removes any pending check.
 */
package org.linphone;

import com.belribex.cti2.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Start screen: starts LinphoneService if needed, waits until it is ready, then opens the main
 * screen.
 */
public class LinphoneLauncherActivity extends Activity {
	private static final long SERVICE_POLL_MS = 30;

	private Handler mHandler;

	private final Runnable mWaitForService = new Runnable() {
		@Override
		public void run() {
			if (LinphoneService.isReady()) {
				onServiceReady();
			} else {
				// Re-posts itself, so polling goes on until the service is ready or onDestroy
				// removes it.
				mHandler.postDelayed(this, SERVICE_POLL_MS);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
		mHandler = new Handler();

		if (LinphoneService.isReady()) {
			onServiceReady();
		} else {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
			mHandler.postDelayed(mWaitForService, SERVICE_POLL_MS);
		}
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mWaitForService);
		super.onDestroy();
	}

	private void onServiceReady() {
		startActivity(new Intent().setClass(this, LinphoneActivity.class).setData(getIntent().getData()));
		finish();
	}
}
