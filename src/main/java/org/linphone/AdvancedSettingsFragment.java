/*
 * Builds the advanced settings screen, loading each control from the shared LinphonePreferences
 * and writing changes back as the user acts. Check boxes and buttons route to one onClick, which
 * stores the new value, pushes some settings straight to the core or the activity, and posts a
 * commit. Text fields and the mic gain slider save through their own listeners. A static instance
 * is published when the fragment is created or resumed and cleared on pause and destroy, so other
 * code can reach it only while it is on screen. Leaving goes through onBack, which also saves the
 * headphone mic gain.
 */
package org.linphone;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belribex.cti2.R;

public class AdvancedSettingsFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Set in onCreateView and onResume, and null after onPause or onDestroy, so getInstance
	 * callers must handle null.
	 */
	private static AdvancedSettingsFragment instance;
	
	private CheckBox debugCheckBox, ecCheckBox, initVideoCheckBox, stlCheckBox, 
	audDTMFCheckBox, autoUpdate, animationCheckBox, notifyNewVer, chatNotification, elCheckBox,
	dnBringForeground, EU_volume_limit;
	
	private View backButton, aboutButton, notifyNewVerContainer, blf_per_page;
	private Button checkUpdatesButton;
	private TextView uUrlEditText, headphonesMicGain, echo_test, ringtone_source, jittComp;
	/**
	 * Reused for both the BLF-per-page and the ringtone-source dialogs; each such click replaces
	 * it with a new dialog.
	 */
	private CallTypeDialog settingTypeDialog;

	private View view;

	SeekBar micGain;

	/**
	 * Fetched once when the fragment is constructed and shared by every listener below.
	 */
	private LinphonePreferences mPrefs = LinphonePreferences.instance();
	
	public static AdvancedSettingsFragment getInstance() {
		return instance;
	}
	
	/**
	 * The key is ignored; any request leaves the screen through onBack, which also saves the
	 * headphone gain.
	 */
	public void reqSaveSettings(int key)
	{
		onBack();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.prefs_advanced, container, false);

		backButton = view.findViewById(R.id.backToSettings);
		backButton.setOnClickListener(this);

		debugCheckBox = (CheckBox) view.findViewById(R.id.debugCheckBox);
		debugCheckBox.setOnClickListener(this);
		ecCheckBox = (CheckBox) view.findViewById(R.id.ecCheckBox);
		ecCheckBox.setOnClickListener(this);
		elCheckBox = (CheckBox) view.findViewById(R.id.elCheckBox);
		elCheckBox.setOnClickListener(this);
		stlCheckBox = (CheckBox) view.findViewById(R.id.stlCheckBox);
		stlCheckBox.setOnClickListener(this);
		initVideoCheckBox = (CheckBox) view.findViewById(R.id.initVideoCheckBox);
		initVideoCheckBox.setOnClickListener(this);
		audDTMFCheckBox = (CheckBox) view.findViewById(R.id.audDTMFCheckBox);
		audDTMFCheckBox.setOnClickListener(this);
		autoUpdate = (CheckBox) view.findViewById(R.id.autoUpdate);
		autoUpdate.setOnClickListener(this);
		notifyNewVer = (CheckBox) view.findViewById(R.id.notifyNewVer);
		notifyNewVer.setOnClickListener(this);
		dnBringForeground = (CheckBox) view.findViewById(R.id.dnBringForeground);
		dnBringForeground.setOnClickListener(this);
		
		animationCheckBox  = (CheckBox) view.findViewById(R.id.animationCheckBox);
		animationCheckBox.setOnClickListener(this);

		echo_test = (TextView) view.findViewById(R.id.echo_test);
		echo_test.setOnClickListener(this);
		aboutButton = view.findViewById(R.id.aboutButton);
		aboutButton.setOnClickListener(this);
		chatNotification  = (CheckBox) view.findViewById(R.id.chatNotification);
		chatNotification.setOnClickListener(this);

		blf_per_page = view.findViewById(R.id.blf_per_page);
		blf_per_page.setOnClickListener(this);
		
		EU_volume_limit  = (CheckBox) view.findViewById(R.id.EU_volume_limit);
		EU_volume_limit.setOnClickListener(this);
		
		// Shown only while automatic updates are off, the same rule the autoUpdate branch of
		// onClick applies.
		notifyNewVerContainer = view.findViewById(R.id.notifyNewVerContainer);

		headphonesMicGain = (TextView) view.findViewById(R.id.headphonesMicGain);
		headphonesMicGain.setText(mPrefs.getHeadphonesMicGain());
		// Saved on every edit, not only on leaving, with non-digit characters stripped first.
		headphonesMicGain.addTextChangedListener(
				new TextWatcher()
				{
					@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
					@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override public void afterTextChanged(Editable s) { trySaveHeadphonesMicGain(s); }
				});

		uUrlEditText = (TextView) view.findViewById(R.id.uUrlEditText);
		uUrlEditText.setText(mPrefs.getUpdateSourceOriginal());
		uUrlEditText.addTextChangedListener(
				new TextWatcher()
				{
					@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
					@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void afterTextChanged(Editable s) {
						if (mPrefs != null)
							mPrefs.setUpdateSource(s.toString());
					}
		});
		uUrlEditText.setOnKeyListener(new OnKeyListener3x4Mod());
		
		jittComp = (TextView) view.findViewById(R.id.jittComp);
		jittComp.setText(Integer.toString(mPrefs.getJittComp()));
		jittComp.addTextChangedListener(
				new TextWatcher()
				{
					@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
					@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void afterTextChanged(Editable s)
					{
						// Values outside 10..1000 are clamped before saving and applying to the
						// core, so "5" becomes 10 and "2500" becomes 1000. Empty or non-numeric
						// text makes parseInt throw, which is ignored and leaves the previous
						// value stored.
						try {
							if (mPrefs == null) return;
							int vol = Integer.parseInt(s.toString());
							if(vol<10) vol = 10;
							if(vol>1000) vol = 1000;
							mPrefs.setJittComp(vol);
							// Reads the stored value back so the core receives exactly what was
							// saved.
							LinphoneManager.getLc().setAudioJittcomp(mPrefs.getJittComp());
						} catch (Exception e) {
						}
					}
		});


		ringtone_source =(TextView) view.findViewById(R.id.ringtone_source);
		ringtone_source.setOnClickListener(this);
		ringtone_source.setText(mPrefs.getRingtoneSourceString(getContext()));

		micGain = (SeekBar) view.findViewById(R.id.micGain);
		// The seek bar runs from 0 to 200, the handset gain mapped as on the developer screen.
		micGain.setMax(200);
		// Inverse of the mapping in onStopTrackingTouch: a stored gain of 15 gives progress 15 /
		// 0.75 + 100 = 120, so the bar's 0..200 covers gains -75 to 75.
		micGain.setProgress((int) ((mPrefs.getHandsetMicGainF() / 0.75) + 100));
		micGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saved only when the finger is lifted. Progress 120 stores (120 - 100) * 0.75 =
				// 15, which reaches the core as 1.5, and only if the receiver route is active.
				mPrefs.setHandsetMicGainF((seekBar.getProgress() - 100) * 0.75f);
				if (LinphoneActivity.isReceiverOn())
					LinphoneManager.getLc().setMicrophoneGain(mPrefs.getHandsetMicGainF() / 10.0f);
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});
		
		checkUpdatesButton = (Button) view.findViewById(R.id.checkUpdatesButton);
		checkUpdatesButton.setOnClickListener(this);

		// The update controls are hidden except on desktop phones.
		if(!LinphoneService.isDesktopPhone()) 		{
			(view.findViewById(R.id.update_block)).setVisibility(View.GONE);
		}
		
		if (mPrefs != null) {
			animationCheckBox.setChecked(mPrefs.areAnimationsEnabled());
			debugCheckBox.setChecked(mPrefs.isDebugEnabled());
			ecCheckBox.setChecked(mPrefs.getEchoCancel());
			elCheckBox.setChecked(mPrefs.getEchoLimiter());
			stlCheckBox.setChecked(mPrefs.getSipStl());
			initVideoCheckBox.setChecked(mPrefs.shouldInitiateVideoCall());
			audDTMFCheckBox.setChecked(mPrefs.getAudDTMF());
			autoUpdate.setChecked(mPrefs.isAutoUpdate());
			dnBringForeground.setChecked(mPrefs.isDnBringForeground());
			notifyNewVer.setChecked(mPrefs.isNotifyNewVer());
			chatNotification.setChecked(mPrefs.isChatNotification());
			EU_volume_limit.setChecked(mPrefs.isEUVolumeLimit());

			// Applies the same visibility rule as the autoUpdate branch of onClick, here to the
			// loaded value.
			if(autoUpdate.isChecked())
			{
				notifyNewVerContainer.setVisibility(View.GONE);
			} else {
				notifyNewVerContainer.setVisibility(View.VISIBLE);
			}
		}
		// Published only after every view is bound and loaded.
		instance = this;

		LinphoneActivity.recalcSizes(view);
		return view;
	}
	
	private void trySaveHeadphonesMicGain(Editable s) {
		// Keeps only digits, so "12 dB" becomes "12"; if nothing remains, the stored value is left
		// unchanged.
		String val = s.toString().replaceAll("[^0-9]", "");
		if ((val != null) && (!val.isEmpty()) && (mPrefs != null))
			mPrefs.setHeadphonesMicGain(val);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Set again here because onPause clears it when the screen is left and later resumed
		// without being recreated.
		instance = this;
		if (LinphoneActivity.isInstanciated()) {
			// Highlights the settings menu, and hides the status bar when the resource says to
			// show it only on the dialer.
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.SETTINGS);
			if (getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
			   LinphoneActivity.instance().hideStatusBar();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		try{
			// A failure while updating the tablet menu is printed and swallowed, so the instance
			// is still cleared and super.onDestroy still runs.
			if (LinphoneActivity.isTablet())
				LinphoneActivity.instance().selectMenuTablet(FragmentsAvailable.SETTINGS);
		}catch (Exception e){
			e.printStackTrace();
		}

		instance = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		instance = null;
		super.onPause();
	}
	
	private void onBack() {
		// On tablets the fragment is removed directly and any exception from the transaction is
		// dropped; elsewhere the activity's back handling pops it.
		if (LinphoneActivity.isTablet()) {
			try{
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.remove(this);
				transaction.commit();
			}catch (Exception e){
			}
		} else {
			getActivity().onBackPressed();
		}

		// Runs after the fragment has been removed or popped, saving the headphone gain one last
		// time.
		trySaveHeadphonesMicGain(headphonesMicGain.getEditableText());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		// Handled before the preferences check, so back works even when mPrefs is null.
		if (id == R.id.backToSettings) {
			onBack();
		}
		// Each branch tests the id on its own; only the one matching the clicked view does
		// anything.
		if (mPrefs != null) {
		// Advanced settings
		
		if (id == R.id.debugCheckBox) {
			mPrefs.setDebugEnabled(debugCheckBox.isChecked());
		}

		if (id == R.id.animationCheckBox) {
			mPrefs.setAnimationsEnabled(animationCheckBox.isChecked());
		}

		// Starts echo calibration without changing any stored setting.
		if (id == R.id.echo_test) {
			LinphoneActivity.instance().startEcCalibration();
		}
		if (id == R.id.ecCheckBox) {
			mPrefs.setEchoCancel(ecCheckBox.isChecked());
			LinphoneActivity.instance().updateEchoCancellation();
		}
		if (id == R.id.elCheckBox) {
			mPrefs.setEchoLimiter(elCheckBox.isChecked());
			LinphoneManager.getLc().enableEchoLimiter(mPrefs.getEchoLimiter());
		}
		if (id == R.id.stlCheckBox) {
			mPrefs.setSipStl(stlCheckBox.isChecked());
		}
		if (id == R.id.initVideoCheckBox) {
			mPrefs.setInitiateVideoCall(initVideoCheckBox.isChecked());
		}
		if (id == R.id.audDTMFCheckBox) {
			mPrefs.setAudDTMF(audDTMFCheckBox.isChecked());
		}
		if (id == R.id.autoUpdate) {
			mPrefs.setAutoUpdate(autoUpdate.isChecked());
			if(autoUpdate.isChecked())
			{
				notifyNewVerContainer.setVisibility(View.GONE);
			} else {
				notifyNewVerContainer.setVisibility(View.VISIBLE);
			}
		}
		if (id == R.id.notifyNewVer) {
			mPrefs.setNotifyNewVer(notifyNewVer.isChecked());
		}
		if (id == R.id.chatNotification) {
			mPrefs.setChatNotification(chatNotification.isChecked());
			LinphoneActivity.instance().chatNotification(chatNotification.isChecked());
		}
		if (id == R.id.EU_volume_limit) {
			mPrefs.setEUVolumeLimit(EU_volume_limit.isChecked());
			// Toggling the EU volume limit resets both gains to defaults, the handset from
			// LinphoneUtils.startMicGain and the headset to -20. It then reapplies whichever audio
			// route is active so the new values take effect.
			mPrefs.setHandsetMicGainF(LinphoneUtils.startMicGain());
			mPrefs.setHeadsetMicGainF(-20);
			LinphoneActivity.instance().updateSourceSoundNotif();
		   	if(LinphoneActivity.isHeadsetSourceOn())
		   	{
		   		LinphoneActivity.instance().headsetOn();
		   	} else if(LinphoneActivity.isHandsetSourceOn()) {
		   		LinphoneActivity.instance().receiverOn();
		   	}
		}

		if (id == R.id.blf_per_page) {
			// No listener is set for this dialog; only the ringtone dialog below reports back
			// here.
			settingTypeDialog = new CallTypeDialog(getActivity(), CallTypeDialog.DLG_BLF_KEYS_PP);
			settingTypeDialog.show();
		}
		if (id == R.id.dnBringForeground) {
			mPrefs.setDnBringForeground(dnBringForeground.isChecked());
		}
		if (id == R.id.ringtone_source) {
			settingTypeDialog = new CallTypeDialog(getActivity(), CallTypeDialog.DLG_RINGTONE_SOURCE);
			settingTypeDialog.show();
			// Set after show. When the dialog reports a ringtone-source choice, both the
			// preference and the label on screen are updated.
			settingTypeDialog.setOnDialogClickListener(new CallTypeDialog.OnDialogClickListener() {
				@Override
				public void onClickEvent(int calltype, int ringtone_src) {
					if(calltype == CallTypeDialog.DLG_RINGTONE_SOURCE) {
						mPrefs.setRingtoneSource(ringtone_src);
						ringtone_source.setText(mPrefs.getRingtoneSourceString(getContext()));
					}
				}
				@Override
				public void onCallClick(int calltype, String callString) {
					// do nothing
				}
			});
		}

		// Posted so the commit runs after the current click handling finishes. It is posted for
		// every click inside this block, including the dialog and echo test clicks.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mPrefs.commit();
			}
		});
		}

		if (id == R.id.checkUpdatesButton) {
			// Runs on a separate thread, which first saves the URL currently in the field and then
			// asks the activity to check for updates.
			Thread t = new Thread(new Runnable() {
				public void run() {
					if (mPrefs != null)
						mPrefs.setUpdateSource(uUrlEditText.getText().toString());

					LinphoneActivity.instance().checkUpdates();
				}
			});
			t.start();
		} else if (v.getId() == R.id.aboutButton) {
			// The about screen is shown only when the activity exists.
			if (LinphoneActivity.isInstanciated()) {
				LinphoneActivity.instance().displayAbout();
			}
		}


	}
}
