/*
 * Shows and stores the whitelist call settings: an enable switch, the bf, uf, ff and mt checkbox
 * and text pairs, a cw box, a reject box and a ringtone. onCreateView fills the widgets from
 * private SharedPreferences using keys prefixed "w", and saveSettings writes them back under the
 * same keys. Leaving through the back button or a tab goes through reqSaveSettings, which saves
 * and asks PbxHelper.checkWhitelistSettings for a feature string. If that string is non-empty,
 * onCallClick sends it to LinphoneManager.saveUserFeatures before goTab navigates. The ringtone
 * button opens the system ringtone picker with request code 459, and onActivityResult handles the
 * pick.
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
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.PbxHelper;
import com.belribex.UserDetails;
import com.belribex.cti2.R;

import org.linphone.mediastream.Log;

public class WhitelistSettingsFragment extends Fragment implements View.OnClickListener, CallTypeDialog.OnDialogClickListener {
	private View view;
	/**
	 * Holds the fragment while it is on screen. It is set in onCreateView and onResume, and
	 * cleared in onPause, onDestroy and goTab when going to another tab, so getInstance can return
	 * null.
	 */
	private static WhitelistSettingsFragment instance=null;
	private Button ringtoneButtonExternal;
	private CheckBox ufCheckBox,cwCheckBox,bfCheckBox,ffCheckBox,mtCheckBox,actCheckBox;
	private LinphonePreferences mPrefs = LinphonePreferences.instance();
	private EditText ufEditText,mtEditText,bfEditText,ffEditText;
	private Handler mHandler = new Handler();
	private LinearLayout cgLayout,ufLayout,mtLayout,bfLayout,ffLayout;
	
	private CallTypeDialog callTypeDialog;
	private View backButton;
	/**
	 * Navigation target that reqSaveSettings records for onCallClick to use. A value of -1 means
	 * go back; any other value is a view id handed to LinphoneActivity.onClick.
	 */
	private int keySel=-1;
	private LayoutInflater inflater;
	private CheckBox rejectCheckBox;
	public static WhitelistSettingsFragment getInstance(){
		return instance;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		this.inflater = inflater;

		view = inflater.inflate(R.layout.prefs_ext, container, false);
		TextView tv=(TextView)view.findViewById(R.id.headerName);
		tv.setText(R.string.pref_whitelist);
		
		backButton = view.findViewById(R.id.backToSettings);
		backButton.setOnClickListener(this);
		bfLayout=(LinearLayout)view.findViewById(R.id.bfLayout);
		ufLayout=(LinearLayout)view.findViewById(R.id.ufLayout);
		ffLayout=(LinearLayout)view.findViewById(R.id.ffLayout);
		mtLayout=(LinearLayout)view.findViewById(R.id.mtLayout);
		cgLayout=(LinearLayout)view.findViewById(R.id.classGroup);
		bfEditText=(EditText)view.findViewById(R.id.bfEditText);
		ufEditText=(EditText)view.findViewById(R.id.ufEditText);
		ffEditText=(EditText)view.findViewById(R.id.ffEditText);
		mtEditText=(EditText)view.findViewById(R.id.mtEditText);
		actCheckBox=(CheckBox)view.findViewById(R.id.actCheckBox);
		actCheckBox.setOnClickListener(this);
		bfCheckBox=(CheckBox)view.findViewById(R.id.bfCheckBox);
		bfCheckBox.setOnClickListener(this);
		ufCheckBox=(CheckBox)view.findViewById(R.id.ufCheckBox);
		ufCheckBox.setOnClickListener(this);
		ffCheckBox=(CheckBox)view.findViewById(R.id.ffCheckBox);
		ffCheckBox.setOnClickListener(this);
		cwCheckBox=(CheckBox)view.findViewById(R.id.cwCheckBox);
		cwCheckBox.setOnClickListener(this);
		mtCheckBox=(CheckBox)view.findViewById(R.id.mtCheckBox);
		mtCheckBox.setOnClickListener(this);
		ringtoneButtonExternal = (Button)view.findViewById(R.id.ringtoneButtonExternal);
		ringtoneButtonExternal.setOnClickListener(this);
		rejectCheckBox=(CheckBox)view.findViewById(R.id.rejectCheckBox);
		rejectCheckBox.setOnClickListener(this);
		Context context=getActivity();
		// Same preferences file that saveSettings writes.
		SharedPreferences settings = context.getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		
		if(settings!=null){
			/////////whitelist///////////////////////////////////////////////////////////
			PbxHelper.getCallForward(bfEditText,settings,"wbfEditText");
			PbxHelper.getCallForward(ufEditText,settings,"wufEditText");
			PbxHelper.getCallForward(ffEditText,settings,"wffEditText");
			mtEditText.setText(settings.getString("wmtEditText",""));
			bfCheckBox.setChecked(settings.getBoolean("wbfCheckBox",false));
			if(bfCheckBox.isChecked())bfLayout.setVisibility(View.VISIBLE);
			ufCheckBox.setChecked(settings.getBoolean("wufCheckBox",false));
			if(ufCheckBox.isChecked())ufLayout.setVisibility(View.VISIBLE);
			ffCheckBox.setChecked(settings.getBoolean("wffCheckBox",false));
			if(ffCheckBox.isChecked())ffLayout.setVisibility(View.VISIBLE);
			cwCheckBox.setChecked(settings.getBoolean("wcwCheckBox",false));
			mtCheckBox.setChecked(settings.getBoolean("wmtCheckBox",false));
			if(mtCheckBox.isChecked())mtLayout.setVisibility(View.VISIBLE);
			actCheckBox.setChecked(settings.getBoolean("wEnaCheckBox",false));
			if(actCheckBox.isChecked())cgLayout.setVisibility(View.VISIBLE);
			else cgLayout.setVisibility(View.GONE);
			rejectCheckBox.setChecked(settings.getBoolean("wREJECTCheckBox",false));
		}
		// Published only after every widget is bound, so callers of getInstance get a fully set up
		// view.
		instance=this;
		LinphoneActivity.recalcSizes(view);
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Set again because onPause cleared it, which covers returning without a new view.
		instance=this;
		
		// Only hide the status bar if the dialer is displayed
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.SETTINGS);
			if (getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
				LinphoneActivity.instance().hideStatusBar();
			}
		}
	}
	/**
	 * Saves first, so the feature check reads the new state. A non-empty result goes through the
	 * Apply path in onCallClick, which saves again, sends the features and navigates. An empty
	 * result just navigates.
	 */
	public void reqSaveSettings(int idkey){
		keySel=idkey;
		saveSettings();
		UserDetails details=LinphoneManager.getInstance().mDetails;
		String res=PbxHelper.checkWhitelistSettings(getActivity(),details);
		if(res.length()>0){
			onCallClick(CallTypeDialog.DLG_RES_SAVE, "");//selecting Apply
		}else{
			goTab(keySel);
		}
	}
	/**
	 * With -1 and a tablet, the fragment is removed in a transaction and any failure is ignored;
	 * on a phone it acts as a back press. Any other id builds a throwaway View carrying that id
	 * and passes it to LinphoneActivity.onClick, as if that menu item were tapped.
	 */
	private void goTab(int id){
		if(id==-1){
			if(LinphoneActivity.isTablet()){
				try{
			        FragmentTransaction transaction = getFragmentManager().beginTransaction();        
			        transaction.remove(this);
			        transaction.commit();
				}catch(Exception e){
					
				}
			}else{
				this.getActivity().onBackPressed();
			}
		}
		else{
    		instance=null;
    		// Needs the view from onCreateView, so goTab is only valid after the fragment has been
    		// created.
    		View v=new View(view.getContext());
    		v.setId(id);
    		LinphoneActivity.instance().onClick(v);
		}
	}
	@Override
	public void onCallClick(int dlgResult, String callTo) {
		// DLG_RES_SAVE is Apply and DLG_RES_LOSE restores the user features. Any other value does
		// nothing and does not navigate.
		if(dlgResult == CallTypeDialog.DLG_RES_SAVE){
			// Sends features only when the PBX is ready and the network is up. Otherwise the toast
			// says which of the two failed; the settings stay saved locally and navigation still
			// happens.
			if(LinphoneManager.getInstance().isPBXReady()&&LinphoneManager.getInstance().isNetworkConnected()){
				saveSettings();
				// With no user details this returns before goTab, so the screen stays open.
				if(LinphoneManager.getInstance().mDetails==null)return;
				UserDetails details=LinphoneManager.getInstance().mDetails;
				String res=PbxHelper.checkWhitelistSettings(getActivity(),details);
				if(res.length()>0)LinphoneManager.getInstance().saveUserFeatures(res);
			}else{
				if(LinphoneManager.getInstance().isNetworkConnected()){
					Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
				}
			}
			goTab(keySel);
		}else if(dlgResult == CallTypeDialog.DLG_RES_LOSE){
			// Discard path: the server-side features are restored, and the local preferences
			// already written by reqSaveSettings are left as they are.
			LinphoneManager.getInstance().restoreUserFeatures();
			goTab(keySel);
		}
	}
	@Override
	public void onPause() {
		instance=null;
		super.onPause();
	}
	@Override
	public void onDestroy() {
		// On tablets the settings menu entry is selected again after this panel closes.
		if (LinphoneActivity.isTablet()) {
			LinphoneActivity.instance().selectMenuTablet(FragmentsAvailable.SETTINGS);
		}
		
		instance=null;

		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		// The back button saves and leaves. Each feature checkbox shows its detail layout when
		// checked and hides it with GONE when cleared.
		int id = v.getId();
		if(id==R.id.backToSettings){
			reqSaveSettings(-1);//save and exit
		}else if(id==R.id.actCheckBox){
			if(actCheckBox.isChecked())cgLayout.setVisibility(View.VISIBLE);else cgLayout.setVisibility(View.GONE);
		}else if(id==R.id.bfCheckBox){
			if(bfCheckBox.isChecked())bfLayout.setVisibility(View.VISIBLE);else bfLayout.setVisibility(View.GONE);
		}else if(id==R.id.ufCheckBox){
			if(ufCheckBox.isChecked())ufLayout.setVisibility(View.VISIBLE);else ufLayout.setVisibility(View.GONE);
		}else if(id==R.id.ffCheckBox){
			if(ffCheckBox.isChecked())ffLayout.setVisibility(View.VISIBLE);else ffLayout.setVisibility(View.GONE);
		}else if(id==R.id.mtCheckBox){
			if(mtCheckBox.isChecked())mtLayout.setVisibility(View.VISIBLE);else mtLayout.setVisibility(View.GONE);
		}
		// A separate check outside the chain above, tested on every click.
		if (v.getId() == R.id.ringtoneButtonExternal){
			try{
				// The microphone is started before the picker opens; onActivityResult stops it
				// when request 459 returns.
				LinphoneManager.getInstance().startMicroPhone();
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				Uri uri=mPrefs.getRingtoneWhitelist(getActivity());
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,uri);
				startActivityForResult(intent,459);
				// route audio back to bluetooth shortly after the picker opens
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						
						if(LinphoneActivity.isBTSourceOn()&&!BluetoothManager.getInstance().isUsingBluetoothAudioRoute()){
							BluetoothManager.getInstance().routeAudioToBluetooth(true);
						}
					}
				}, 1000);
			}catch(Exception e){
			}
		}
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Audio cleanup runs for every result of request 459, including cancel. Bluetooth SCO is
		// turned off only when no call is active and the bluetooth route is in use.
		if(requestCode==459){
			try {
				LinphoneManager.getInstance().stopMicroPhone();
        		if(LinphoneManager.getCallsNb()<=0&&BluetoothManager.getInstance().isUsingBluetoothAudioRoute()){
        			BluetoothManager.getInstance().disableBluetoothSCO();
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The ringtone is saved only on RESULT_OK. A null picked URI leaves the stored ringtone
		// unchanged.
		if (resultCode == Activity.RESULT_OK && requestCode == 459) {
			try{
				Uri ringtoneURI = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (ringtoneURI != null) {
					Log.d(ringtoneURI);
					mPrefs.setRingtoneWhitelist(ringtoneURI);
				}
			}catch(Exception e){
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onClickEvent(int val, int button) {
	}
	/**
	 * Needs the fragment attached, because it uses getActivity, and needs the widgets bound by
	 * onCreateView.
	 */
	public void saveSettings(){
		Context context=getActivity();
		SharedPreferences settings = context.getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		////////////////////save White list////////////////////////////////
		editor.putBoolean("wEnaCheckBox", actCheckBox.isChecked());
		editor.putBoolean("wbfCheckBox", bfCheckBox.isChecked());
		editor.putBoolean("wufCheckBox", ufCheckBox.isChecked());
		editor.putBoolean("wffCheckBox", ffCheckBox.isChecked());
		editor.putBoolean("wmtCheckBox", mtCheckBox.isChecked());
		editor.putBoolean("wcwCheckBox", cwCheckBox.isChecked());
		editor.putBoolean("wREJECTCheckBox", rejectCheckBox.isChecked());
		// Removes every character except letters, digits, * and +. For example, "+1 (555) 12-34"
		// is stored as "+15551234". The mt text is stored without this filter.
		PbxHelper.setCallForward(bfEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""),editor,"wbfEditText");
		PbxHelper.setCallForward(ufEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""),editor,"wufEditText");
		PbxHelper.setCallForward(ffEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""),editor,"wffEditText");
		editor.putString("wmtEditText",mtEditText.getEditableText().toString());
		// commit writes synchronously, so the values are stored before reqSaveSettings and
		// onCallClick call PbxHelper.checkWhitelistSettings.
		editor.commit();
	}
}
