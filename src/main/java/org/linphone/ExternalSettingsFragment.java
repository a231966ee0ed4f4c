/*
 * Edits the external-call options: checkboxes, each of which shows or hides its own input row,
 * forwarding-number fields and one free-text field, all stored under "e"-prefixed keys in the
 * app's SharedPreferences. onCreateView restores the widgets from those keys and saveSettings
 * writes them back. Leaving through the back button or a tab switch (reqSaveSettings) saves
 * locally, then asks PbxHelper.checkExternalSettings for pending changes. A non-empty result is
 * sent with saveUserFeatures when the PBX is ready and the network is up; otherwise a toast is
 * shown. A ringtone button opens the system ringtone picker and stores the picked URI.
 */
package org.linphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belribex.PbxHelper;
import com.belribex.UserDetails;
import com.belribex.cti2.R;

import org.linphone.mediastream.Log;

public class ExternalSettingsFragment extends Fragment implements View.OnClickListener, CallTypeDialog.OnDialogClickListener {
	/**
	 * Set in onCreateView and onResume and cleared in onPause, onDestroy and before navigating to
	 * another tab, so getInstance() returns null whenever the screen is not active.
	 */
	private static ExternalSettingsFragment instance = null;
	private LayoutInflater inflater;
	private View view;
	private View backButton;
	private CheckBox cwCheckBox, bfCheckBox,  ufCheckBox, ffCheckBox, mtCheckBox, actCheckBox, rejectCheckBox;
	private LinearLayout bfLayout, ufLayout, ffLayout, mtLayout, cgLayout;
	private EditText bfEditText, ufEditText, ffEditText, mtEditText;
	private Button ringtoneButtonExternal;
	private CallTypeDialog callTypeDialog;
	/**
	 * View id of the tab to open after saving; -1 means leave the screen (back press on phones,
	 * fragment removal on tablets).
	 */
	private int keySel=-1;
	/**
	 * Created with the fragment, so the delayed Bluetooth routing below runs on the thread that
	 * built the fragment.
	 */
	private Handler mHandler = new Handler();
	private LinphonePreferences mPrefs = LinphonePreferences.instance();
	public static ExternalSettingsFragment getInstance() {
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		view = inflater.inflate(R.layout.prefs_ext, container, false);
		backButton = view.findViewById(R.id.backToSettings);
		backButton.setOnClickListener(this);
		bfLayout = (LinearLayout)view.findViewById(R.id.bfLayout);
		ufLayout = (LinearLayout)view.findViewById(R.id.ufLayout);
		ffLayout = (LinearLayout)view.findViewById(R.id.ffLayout);
		mtLayout = (LinearLayout)view.findViewById(R.id.mtLayout);
		cgLayout = (LinearLayout)view.findViewById(R.id.classGroup);
		bfEditText = (EditText)view.findViewById(R.id.bfEditText);
		ufEditText = (EditText)view.findViewById(R.id.ufEditText);
		ffEditText = (EditText)view.findViewById(R.id.ffEditText);
		bfEditText.setOnKeyListener(new OnKeyListener3x4Mod());
		ufEditText.setOnKeyListener(new OnKeyListener3x4Mod());
		ffEditText.setOnKeyListener(new OnKeyListener3x4Mod());
		mtEditText = (EditText)view.findViewById(R.id.mtEditText);
		actCheckBox = (CheckBox)view.findViewById(R.id.actCheckBox);
		actCheckBox.setOnClickListener(this);
		bfCheckBox = (CheckBox)view.findViewById(R.id.bfCheckBox);
		bfCheckBox.setOnClickListener(this);
		ufCheckBox = (CheckBox)view.findViewById(R.id.ufCheckBox);
		ufCheckBox.setOnClickListener(this);
		ffCheckBox = (CheckBox)view.findViewById(R.id.ffCheckBox);
		ffCheckBox.setOnClickListener(this);
		cwCheckBox = (CheckBox)view.findViewById(R.id.cwCheckBox);
		cwCheckBox.setOnClickListener(this);
		mtCheckBox = (CheckBox)view.findViewById(R.id.mtCheckBox);
		mtCheckBox.setOnClickListener(this);
		ringtoneButtonExternal = (Button) view.findViewById(R.id.ringtoneButtonExternal);
		ringtoneButtonExternal.setOnClickListener(this);
		rejectCheckBox = (CheckBox)view.findViewById(R.id.rejectCheckBox);
		rejectCheckBox.setOnClickListener(this);
		Context c = getActivity();
		SharedPreferences settings = c.getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		// Each checkbox's row is made visible only when its box is checked; only cgLayout is also
		// explicitly hidden, so the other rows otherwise keep their layout visibility.
		if(settings!=null){
			PbxHelper.getCallForward(bfEditText, settings, "ebfEditText");
			PbxHelper.getCallForward(ufEditText, settings, "eufEditText");
			PbxHelper.getCallForward(ffEditText, settings, "effEditText");
			mtEditText.setText(settings.getString("emtEditText", ""));
			bfCheckBox.setChecked(settings.getBoolean("ebfCheckBox", false));
			if(bfCheckBox.isChecked()) bfLayout.setVisibility(View.VISIBLE);
			ufCheckBox.setChecked(settings.getBoolean("eufCheckBox", false));
			if(ufCheckBox.isChecked()) ufLayout.setVisibility(View.VISIBLE);
			ffCheckBox.setChecked(settings.getBoolean("effCheckBox", false));
			if(ffCheckBox.isChecked()) ffLayout.setVisibility(View.VISIBLE);
			cwCheckBox.setChecked(settings.getBoolean("ecwCheckBox", false));
			mtCheckBox.setChecked(settings.getBoolean("emtCheckBox", false));
		    if(mtCheckBox.isChecked()) mtLayout.setVisibility(View.VISIBLE);
		    actCheckBox.setChecked(settings.getBoolean("eEnaCheckBox", false));
		    if(actCheckBox.isChecked()) cgLayout.setVisibility(View.VISIBLE);
		    else cgLayout.setVisibility(View.GONE);
		    rejectCheckBox.setChecked(settings.getBoolean("eREJECTCheckBox", false));
		}
        instance = this;
        LinphoneActivity.recalcSizes(view);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.SETTINGS);
            if(getResources().getBoolean(R.bool.show_statusbar_only_on_dialer))
                    LinphoneActivity.instance().hideStatusBar();
		}
		
	}
	public void reqSaveSettings(int idkey){
		// The target is remembered because onCallClick navigates with keySel. Saving happens
		// before the check, and a non-empty result goes straight down the Save path without
		// showing a dialog.
		keySel = idkey;
		saveSettings();
		UserDetails details = LinphoneManager.getInstance().mDetails;
		String res = PbxHelper.checkExternalSettings(getActivity(), details);
		if(res.length()>0){
			onCallClick(CallTypeDialog.DLG_RES_SAVE, "");
		}else{
			goTab(keySel);
		}
	}
	
	private void goTab(int id){
		// Tablets remove this fragment with a transaction whose failures are ignored; phones use
		// the activity's back press.
		if(id==-1){
			if(LinphoneActivity.isTablet()){
				try {
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
			        transaction.remove(this);
			        transaction.commit();
				} catch (Exception e) {
				}
			}else{
				getActivity().onBackPressed();
			}
		}else{
			// A throwaway View carrying the target id is passed to LinphoneActivity.onClick, as if
			// that tab had been tapped.
			instance = null;
			View v = new View(view.getContext());
			v.setId(id);
			LinphoneActivity.instance().onClick(v);
		}
	}

	@Override
	public void onCallClick(int dlgResult, String callTo) {
		if(dlgResult == CallTypeDialog.DLG_RES_SAVE){
			// Features are only pushed when the PBX is ready and the network is up; the toast
			// tells a connection error apart from no network. A null mDetails returns without
			// navigating, while every other outcome reaches goTab.
			if(LinphoneManager.getInstance().isPBXReady() && LinphoneManager.getInstance().isNetworkConnected()){
				saveSettings();
				if(LinphoneManager.getInstance().mDetails==null) return;
			    UserDetails details = LinphoneManager.getInstance().mDetails;
			    String res = PbxHelper.checkExternalSettings(getActivity(), details);
				if(res.length()>0){
					LinphoneManager.getInstance().saveUserFeatures(res);
				}
			}else{
				if(LinphoneManager.getInstance().isNetworkConnected())
					Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getActivity(), getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
			}
		    goTab(keySel);
		}else if(dlgResult == CallTypeDialog.DLG_RES_LOSE){
			LinphoneManager.getInstance().restoreUserFeatures();
			goTab(keySel);
		}
	}

	@Override
	public void onPause() {
		instance = null;
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if (LinphoneActivity.isTablet()) {
			LinphoneActivity.instance().selectMenuTablet(FragmentsAvailable.SETTINGS);
		}
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.backToSettings) {
			// Back saves and then closes the screen, using -1 as the target.
			reqSaveSettings(-1);
		}
		else {
		    // The checks are independent, but each compares against a different id, so at most one
		    // toggles its row.
		    if(id == R.id.actCheckBox){
		        if(actCheckBox.isChecked())
		            cgLayout.setVisibility(View.VISIBLE);
		        else
		            cgLayout.setVisibility(View.GONE);
		    }
			if(id == R.id.bfCheckBox){
				if(bfCheckBox.isChecked())
					bfLayout.setVisibility(View.VISIBLE);
				else
					bfLayout.setVisibility(View.GONE);
			}
			if(id == R.id.ufCheckBox){
				if(ufCheckBox.isChecked())
					ufLayout.setVisibility(View.VISIBLE);
				else
					ufLayout.setVisibility(View.GONE);
			}
			if(id == R.id.ffCheckBox){
				if(ffCheckBox.isChecked())
					ffLayout.setVisibility(View.VISIBLE);
				else
					ffLayout.setVisibility(View.GONE);
			}
			if(id == R.id.mtCheckBox){
				if(mtCheckBox.isChecked())
					mtLayout.setVisibility(View.VISIBLE);
				else
					mtLayout.setVisibility(View.GONE);
			}
			if (v.getId() == R.id.ringtoneButtonExternal) {
				try {
					// The microphone is started before the picker and stopped in onActivityResult.
					// One second later, audio is routed to Bluetooth if a Bluetooth source is on
					// and not already in use. Any failure is ignored, so nothing happens.
					LinphoneManager.getInstance().startMicroPhone();
					final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
					Uri uri = mPrefs.getRingtoneExternal(getActivity());
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
					startActivityForResult(intent, 459);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (LinphoneActivity.isBTSourceOn() && !BluetoothManager.getInstance().isUsingBluetoothAudioRoute()) {
									BluetoothManager.getInstance().routeAudioToBluetooth(true);
							}
						}
					}, 1000);
				} catch (Exception e) {
					
				}
			}

		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Clean-up runs for every picker result, including cancel; Bluetooth SCO is turned off
		// only when no call is in progress.
		if (requestCode == 459) {
			try {
				LinphoneManager.getInstance().stopMicroPhone();
				if (LinphoneManager.getCallsNb()<=0 && BluetoothManager.getInstance().isUsingBluetoothAudioRoute())
					BluetoothManager.getInstance().disableBluetoothSCO();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (resultCode == Activity.RESULT_OK && requestCode == 459) {
			try {
				// A null picked URI, as the picker returns for "Silent", leaves the stored
				// ringtone unchanged.
				Uri ringtoneURI = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if(ringtoneURI!=null){
					Log.d(ringtoneURI);
					mPrefs.setRingtoneExternal(ringtoneURI);
				}
			} catch (Exception e) {
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void saveSettings(){
		Context c = getActivity();
		SharedPreferences settings = c.getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor =  settings.edit();
		editor.putBoolean("eEnaCheckBox", actCheckBox.isChecked());
		editor.putBoolean("ebfCheckBox", bfCheckBox.isChecked());
		editor.putBoolean("eufCheckBox", ufCheckBox.isChecked());
		editor.putBoolean("effCheckBox", ffCheckBox.isChecked());
		editor.putBoolean("emtCheckBox", mtCheckBox.isChecked());
		editor.putBoolean("ecwCheckBox", cwCheckBox.isChecked());
		editor.putBoolean("eREJECTCheckBox", rejectCheckBox.isChecked());
		// Forwarding numbers keep only letters, digits, '*' and '+', e.g. "+1 (555) 12-34" →
		// "+15551234"; the text field below is stored as typed.
		PbxHelper.setCallForward(bfEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]",""), editor, "ebfEditText");
		PbxHelper.setCallForward(ufEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]",""), editor, "eufEditText");
		PbxHelper.setCallForward(ffEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]",""), editor, "effEditText");
		editor.putString("emtEditText", mtEditText.getEditableText().toString());
		// commit writes synchronously, so checkExternalSettings, called right after saveSettings,
		// runs after the write.
		editor.commit();
	}
	/**
	 * Required by CallTypeDialog.OnDialogClickListener; this screen does nothing with these
	 * events.
	 */
	@Override
	public void onClickEvent(int calltype, int event) {
		
	}
}
