/*
 * Shows the internal call settings screen: six checkboxes (bf, uf, ff, cw, mt, reject) and four
 * text fields (bf, uf, ff, mt), loaded from and saved to one SharedPreferences file. onCreateView
 * fills the controls from that file, and onClick shows or hides each option's input row as its box
 * is toggled. Leaving the screen goes through reqSaveSettings. It writes the controls back with
 * saveSettings, then asks PbxHelper.checkInternalSettings for a change string. A non-empty string
 * is pushed to the PBX through onCallClick, and goTab then moves either back or to the tab id held
 * in keySel. The static instance fields expose the live fragment to other classes.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belribex.PbxHelper;
import com.belribex.UserDetails;
import com.belribex.cti2.R;

public class InternalSettingsFragment extends Fragment implements View.OnClickListener, CallTypeDialog.OnDialogClickListener {

	/**
	 * Set in onCreateView and onResume, and cleared in onPause, onDestroy and goTab, so it is
	 * non-null only while the fragment is in the foreground.
	 */
	private static InternalSettingsFragment instance=null;
	/**
	 * Set in onCreateView and cleared only in onDestroyView, so it follows the view's lifetime
	 * rather than the resumed state.
	 */
	private static InternalSettingsFragment instanceAlt=null;
	private View backButton, view;


	private LinphonePreferences	mPrefs = LinphonePreferences.instance();
	private CheckBox bfCheckBox, ufCheckBox, ffCheckBox, cwCheckBox, mtCheckBox, rejectCheckBox;
	private EditText bfEditText, ufEditText, ffEditText;
	private EditText mtEditText;

	private LayoutInflater inflater;
	/**
	 * Where to go after saving: -1 means go back, any other value is a view id passed to goTab. It
	 * is set by reqSaveSettings and read again in onCallClick, so a dialog result leads to the
	 * same place.
	 */
	private int keySel = -1;
	private LinearLayout bfLayout, ufLayout, ffLayout, mtLayout;

	private CallTypeDialog callTypeDialog;

	public static InternalSettingsFragment getInstance() {
		return instance;
	}

	public static InternalSettingsFragment getInstanceAlt() {
		return instanceAlt;
	}

	@SuppressWarnings("null")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		view = inflater.inflate(R.layout.prefs_int, container, false);

		backButton = view.findViewById(R.id.backToSettings);
		backButton.setOnClickListener(this);

		bfLayout = (LinearLayout) view.findViewById(R.id.bfLayout);
		ufLayout = (LinearLayout) view.findViewById(R.id.ufLayout);
		ffLayout = (LinearLayout) view.findViewById(R.id.ffLayout);
		mtLayout = (LinearLayout) view.findViewById(R.id.mtLayout);

		bfEditText = (EditText) view.findViewById(R.id.bfEditText);
		ufEditText = (EditText) view.findViewById(R.id.ufEditText);
		ffEditText = (EditText) view.findViewById(R.id.ffEditText);
		// Each of the three forwarding fields gets its own OnKeyListener3x4Mod instance.
		bfEditText.setOnKeyListener(new OnKeyListener3x4Mod());
		ufEditText.setOnKeyListener(new OnKeyListener3x4Mod());
		ffEditText.setOnKeyListener(new OnKeyListener3x4Mod());
		
		mtEditText = (EditText) view.findViewById(R.id.mtEditText);

		bfCheckBox = (CheckBox) view.findViewById(R.id.bfCheckBox);
		bfCheckBox.setOnClickListener(this);

		ufCheckBox = (CheckBox) view.findViewById(R.id.ufCheckBox);
		ufCheckBox.setOnClickListener(this);

		ffCheckBox = (CheckBox) view.findViewById(R.id.ffCheckBox);
		ffCheckBox.setOnClickListener(this);

		cwCheckBox = (CheckBox) view.findViewById(R.id.cwCheckBox);
		cwCheckBox.setOnClickListener(this);

		mtCheckBox = (CheckBox) view.findViewById(R.id.mtCheckBox);
		mtCheckBox.setOnClickListener(this);

		rejectCheckBox = (CheckBox) view.findViewById(R.id.rejectCheckBox);
		rejectCheckBox.setOnClickListener(this);

		Context context = getActivity();
		SharedPreferences settings = context.getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		if (settings != null) {
			// These keys are the ones saveSettings writes, so a value saved there comes back here
			// on the next inflate.
			PbxHelper.getCallForward(bfEditText, settings, "bfEditText");
			PbxHelper.getCallForward(ufEditText, settings, "ufEditText");
			PbxHelper.getCallForward(ffEditText, settings, "ffEditText");

			mtEditText.setText(settings.getString("mtEditText", ""));

			bfCheckBox.setChecked(settings.getBoolean("bfCheckBox", false));
			// A row is only made visible here and never hidden, so an unchecked box leaves its row
			// as the layout inflated it.
			if (bfCheckBox.isChecked()) bfLayout.setVisibility(View.VISIBLE);
			ufCheckBox.setChecked(settings.getBoolean("ufCheckBox", false));
			if (ufCheckBox.isChecked()) ufLayout.setVisibility(View.VISIBLE);
			ffCheckBox.setChecked(settings.getBoolean("ffCheckBox", false));
			if (ffCheckBox.isChecked()) ffLayout.setVisibility(View.VISIBLE);
			cwCheckBox.setChecked(settings.getBoolean("cwCheckBox", false));
			mtCheckBox.setChecked(settings.getBoolean("mtCheckBox", false));
			if (mtCheckBox.isChecked()) mtLayout.setVisibility(View.VISIBLE);
			rejectCheckBox.setChecked(settings.getBoolean("REJECTCheckBox",false));  
		}

		// Both static references are published only after every control is bound and filled.
		instance = this;
		instanceAlt = this;
		LinphoneActivity.recalcSizes(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.SETTINGS);
			if (getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
				LinphoneActivity.instance().hideStatusBar();
			}
		}
	}

	@Override
	public void onDestroyView() {
		instanceAlt = null;
		super.onDestroyView();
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

	/**
	 * Saves the controls first, so the check runs against the values just committed. A non-empty
	 * result means there are changes to send, and it goes through the same DLG_RES_SAVE path a
	 * dialog would use. That path saves again and navigates. An empty result navigates straight
	 * away.
	 */
	public void reqSaveSettings(int idkey) {
		keySel = idkey;
		saveSettings();

		UserDetails details = LinphoneManager.getInstance().mDetails;
		String res = PbxHelper.checkInternalSettings(getActivity(), details);
		// res must be non-null; an empty string means nothing differs.
		if (res.length() > 0) {
			onCallClick(CallTypeDialog.DLG_RES_SAVE, "");
		} else {
			goTab(keySel);
		}
	}

	private void goTab(int id) {
		// -1 comes from the back button. On a tablet the fragment is removed by a transaction, and
		// any exception from it is swallowed. On a phone the activity's back handling is used.
		if (id == -1) {
			if (LinphoneActivity.isTablet()) {
				FragmentTransaction transaction;
				try {
					transaction = getFragmentManager().beginTransaction();
					transaction.remove(this);
					transaction.commit();
				} catch (Exception e) {}
			} else {
				getActivity().onBackPressed();
			}
		} else {
			// Clears instance, then builds a throwaway View carrying the target id and hands it to
			// the activity's click handler. The activity navigates as if that menu item had been
			// tapped: reqSaveSettings(id) ends with onClick receiving a view whose getId() is id.
			instance = null;
			View v = new View(view.getContext());
			v.setId(id);
			LinphoneActivity.instance().onClick(v);   
		}
	}

	/**
	 * DLG_RES_SAVE pushes changed features to the PBX, DLG_RES_LOSE restores them. Any other result
	 * does nothing and does not navigate.
	 */
	public void onCallClick(int dlgResult, String callTo) {
		if (dlgResult == CallTypeDialog.DLG_RES_SAVE) {
			// Changes are sent only when the PBX is ready and the network is connected. Otherwise
			// a toast says which of the two failed. goTab still runs in both cases, so the screen
			// is left either way.
			if (LinphoneManager.getInstance().isPBXReady() && LinphoneManager.getInstance().isNetworkConnected()) {
				saveSettings();
				// With no user details this returns before goTab, so the user stays on this
				// screen.
				if (LinphoneManager.getInstance().mDetails == null) {
					return;
				}
				UserDetails details = LinphoneManager.getInstance().mDetails;
				String res = PbxHelper.checkInternalSettings(getActivity(), details);
				if (res.length() > 0) LinphoneManager.getInstance().saveUserFeatures(res);
			} else {
				if (LinphoneManager.getInstance().isNetworkConnected()) {
					Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show(); 
				}
			}
			goTab(keySel);
		} else if (dlgResult == CallTypeDialog.DLG_RES_LOSE) {
			// DLG_RES_LOSE restores the features and then navigates to the same keySel target.
			LinphoneManager.getInstance().restoreUserFeatures();
			goTab(keySel);
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.backToSettings) {
			reqSaveSettings(-1);
		} else {
			if (id== R.id.bfCheckBox) {
				if (bfCheckBox.isChecked()) bfLayout.setVisibility(View.VISIBLE);
				else bfLayout.setVisibility(View.GONE);
			}
			if (id== R.id.ufCheckBox) {
				if (ufCheckBox.isChecked()) ufLayout.setVisibility(View.VISIBLE);
				else ufLayout.setVisibility(View.GONE);
			}
			if (id== R.id.ffCheckBox) {
				if (ffCheckBox.isChecked()) ffLayout.setVisibility(View.VISIBLE);
				else ffLayout.setVisibility(View.GONE);
			}
			if (id== R.id.mtCheckBox) {
				if (mtCheckBox.isChecked()) mtLayout.setVisibility(View.VISIBLE);
				else mtLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Required by CallTypeDialog.OnDialogClickListener; the body is empty, so call-type events
	 * have no effect here.
	 */
	public void onClickEvent(int calltype, int event) {}

	public void saveSettings() {
		Context context = getActivity();
		SharedPreferences settings = context.getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("bfCheckBox", bfCheckBox.isChecked());
		editor.putBoolean("ufCheckBox", ufCheckBox.isChecked());
		editor.putBoolean("ffCheckBox", ffCheckBox.isChecked());
		editor.putBoolean("mtCheckBox", mtCheckBox.isChecked());
		editor.putBoolean("cwCheckBox", cwCheckBox.isChecked());
		editor.putBoolean("REJECTCheckBox", rejectCheckBox.isChecked());

        // Removes every character except ASCII letters, digits, '*' and '+' before storing. For
        // example "+32 (2) 555-01" becomes "+32255501".
        PbxHelper.setCallForward(bfEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""), editor, "bfEditText");       
        PbxHelper.setCallForward(ufEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""), editor, "ufEditText");       
        PbxHelper.setCallForward(ffEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""), editor, "ffEditText");       
        
		editor.putString("mtEditText", mtEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""));  
		// commit() writes synchronously, so the values are stored before reqSaveSettings or
		// onCallClick runs checkInternalSettings.
		editor.commit();

	}
}
