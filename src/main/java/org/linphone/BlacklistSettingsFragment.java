/*
 * Shows and stores blacklist call-handling preferences. There is an enable switch, several
 * checkbox and field pairs whose detail rows show while the box is checked, a reject switch and a
 * ringtone choice. onCreateView fills the views from the app's private SharedPreferences under
 * "b"-prefixed keys, and saveSettings writes them back. Leaving through the back button runs
 * reqSaveSettings, which asks PbxHelper for features to push and, through onCallClick, sends them
 * to the PBX before goTab navigates. The ringtone picker is opened with a request code that
 * onActivityResult matches to stop the microphone and, when no call is active, Bluetooth SCO.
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

public class BlacklistSettingsFragment extends Fragment implements View.OnClickListener, CallTypeDialog.OnDialogClickListener {
    /**
     * Set in onCreateView and onResume, and cleared in onPause, onDestroy and goTab's tab branch,
     * so getInstance returns null once the fragment has paused.
     */
    private static BlacklistSettingsFragment instance;
    private View backButton;

    private View view;
    private Button ringtoneButtonBlacklist;

    private LinearLayout bfLayout, ufLayout, ffLayout, mtLayout;
    private CheckBox actCheckBox, bfCheckBox,  ufCheckBox, ffCheckBox, mtCheckBox, cwCheckBox, rejectCheckBox;
    private EditText bfEditText,  ufEditText,  ffEditText, mtEditText;
    private LinearLayout cgLayout;           
    /**
     * Navigation target kept between reqSaveSettings and goTab; -1 means close this screen, any
     * other value is a view id passed on to LinphoneActivity as a click.
     */
    private int keySel = -1;
    
    private LayoutInflater inflater;
    private CallTypeDialog callTypeDialog;
    
    /**
     * Used only to delay the Bluetooth re-route until the ringtone picker is open.
     */
    private Handler mHandler = new Handler();
    private LinphonePreferences mPrefs = LinphonePreferences.instance();

    public static BlacklistSettingsFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater; 

        // A layout shared with other screens; the header text below relabels it for the blacklist.
        view = inflater.inflate(R.layout.prefs_ext, container, false);
        
        ((TextView) view.findViewById(R.id.headerName)).setText(R.string.pref_blacklist);
        
        backButton    = view.findViewById(R.id.backToSettings);
        backButton.setOnClickListener(this);

        bfLayout = (LinearLayout) view.findViewById(R.id.bfLayout);
        ufLayout = (LinearLayout) view.findViewById(R.id.ufLayout);
        ffLayout = (LinearLayout) view.findViewById(R.id.ffLayout);
        mtLayout = (LinearLayout) view.findViewById(R.id.mtLayout);
        cgLayout = (LinearLayout) view.findViewById(R.id.classGroup);
        bfEditText = (EditText) view.findViewById(R.id.bfEditText);
        ufEditText = (EditText) view.findViewById(R.id.ufEditText);
        ffEditText = (EditText) view.findViewById(R.id.ffEditText);
        mtEditText = (EditText) view.findViewById(R.id.mtEditText);

        actCheckBox = (CheckBox) view.findViewById(R.id.actCheckBox);
        actCheckBox.setOnClickListener(this);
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
        
        ringtoneButtonBlacklist = (Button) view.findViewById(R.id.ringtoneButtonExternal);
        ringtoneButtonBlacklist.setOnClickListener(this);
        
        rejectCheckBox = (CheckBox) view.findViewById(R.id.rejectCheckBox);
        rejectCheckBox.setOnClickListener(this);

        /*
         *  initialize settings
         */
        Context context = getActivity();
        // Same preference file and key names as saveSettings, so renaming a key means changing it
        // in both methods.
        SharedPreferences settings = context.getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);

        // Detail rows are only made visible here, never hidden, so an unchecked box leaves its row
        // at the layout's own visibility.
        if (settings != null) {
            // The three forwarding numbers go through PbxHelper, matching setCallForward in
            // saveSettings, while the mt field is a plain string.
            PbxHelper.getCallForward (bfEditText, settings, "bbfEditText");
            PbxHelper.getCallForward (ufEditText, settings, "bufEditText");
            PbxHelper.getCallForward (ffEditText, settings, "bffEditText");
            mtEditText.setText(settings.getString("bmtEditText", ""));

            bfCheckBox.setChecked(settings.getBoolean("bbfCheckBox", false));
            if (bfCheckBox.isChecked()) bfLayout.setVisibility(View.VISIBLE);
            
            ufCheckBox.setChecked(settings.getBoolean("bufCheckBox", false));
            if (ufCheckBox.isChecked()) ufLayout.setVisibility(View.VISIBLE);
            
            ffCheckBox.setChecked(settings.getBoolean("bffCheckBox", false));
            if (ffCheckBox.isChecked()) ffLayout.setVisibility(View.VISIBLE);
            
            cwCheckBox.setChecked(settings.getBoolean("bcwCheckBox", false));
    
            mtCheckBox.setChecked(settings.getBoolean("bmtCheckBox", false));
            if (mtCheckBox.isChecked()) mtLayout.setVisibility(View.VISIBLE);
            
            // Unlike the detail rows, the whole group is set to visible or gone here, so it always
            // matches the enable switch.
            actCheckBox.setChecked(settings.getBoolean("bEnaCheckBox", false));
            if (actCheckBox.isChecked()) {
                cgLayout.setVisibility(View.VISIBLE);
            } else {
                cgLayout.setVisibility(View.GONE);
            }
            
            rejectCheckBox.setChecked(settings.getBoolean("bREJECTCheckBox", false));
        }        
        
        // Published only after every view is bound, so callers of getInstance never see half-built
        // fields.
        instance = this;
        LinphoneActivity.recalcSizes(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Needed again because onPause cleared it.
        instance = this;

        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().selectMenu(FragmentsAvailable.SETTINGS);

            if (getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
                LinphoneActivity.instance().hideStatusBar();
            }
        }
    }
    
    /**
     * Saves locally first, then asks PbxHelper for the features to push. A non-empty result goes
     * through onCallClick(DLG_RES_SAVE), which pushes it and then navigates; an empty result
     * navigates straight away.
     */
    public void reqSaveSettings(int idkey) {
        // Stored first because both onCallClick and goTab read keySel rather than taking the id as
        // an argument.
        keySel = idkey;
        
        // Preferences are committed before the check runs.
        saveSettings ();
        
        UserDetails details = LinphoneManager.getInstance().mDetails;
        String res = PbxHelper.checkBlackListSettings(getActivity(), details);
        // Only the length of the result is tested here; its content is fetched again and pushed in
        // onCallClick.
        if (res.length() > 0) {
            onCallClick(CallTypeDialog.DLG_RES_SAVE, "");
        } else {
            goTab(keySel);
        }    
    }

    /**
     * With -1 the screen closes: on tablets the fragment is removed in its own transaction, and
     * any exception from that commit is dropped, while on phones it acts like a back press. Any
     * other id is wrapped in a throwaway View and handed to LinphoneActivity.onClick, so it
     * behaves as if that menu item had been tapped.
     */
    private void goTab (int id) {
        if (id == -1) {
            if (LinphoneActivity.isTablet()) {
                try {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.remove (this);
                    transaction.commit();
                } catch (Exception e) {
                }
            } else {
                getActivity().onBackPressed();
            }         
        } else {
            // Cleared before switching so nothing reaches this fragment through getInstance while
            // it is being replaced.
            instance = null;
            View v = new View(view.getContext());
            v.setId(id);
            LinphoneActivity.instance().onClick(v);
        }
    }
    
    @Override
    public void onCallClick(int dlgResult, String callTo) {

        // DLG_RES_SAVE saves and pushes, DLG_RES_LOSE restores the user features. Both paths then
        // navigate to keySel. Without a ready PBX or network, a toast names which one is missing,
        // nothing is pushed, and navigation still happens, so local changes stay saved.
        if (dlgResult == CallTypeDialog.DLG_RES_SAVE) {
            // Both conditions must hold; the branches below tell the user which one failed, with
            // the PBX message shown when only the PBX is not ready.
            if (LinphoneManager.getInstance().isPBXReady() && LinphoneManager.getInstance().isNetworkConnected()) {
                /* save settings and push the changed features to the PBX */
                saveSettings ();
                // With no user details the method returns here, without pushing and without
                // calling goTab.
                if (LinphoneManager.getInstance().mDetails == null) return;
                UserDetails details = LinphoneManager.getInstance().mDetails;
                // Checked again after the second save so the pushed string matches what was just
                // written.
                String res = PbxHelper.checkBlackListSettings(getActivity(), details);
                if (res.length() > 0) {
                    LinphoneManager.getInstance().saveUserFeatures(res);
                }
            } else if (LinphoneManager.getInstance().isNetworkConnected())
                Toast.makeText (getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText (getActivity(), getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();     

            goTab(keySel);
        } else if (dlgResult == CallTypeDialog.DLG_RES_LOSE) {
            // Drops the local edits in favour of the stored user features before leaving.
            LinphoneManager.getInstance().restoreUserFeatures ();
            goTab(keySel);
        }
    }
    
    /**
     * Dialog events other than save and lose results are ignored on this screen.
     */
    @Override
    public void onClickEvent(int calltype, int event) {
    }

    @Override
    public void onPause() {
        instance = null;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // On tablets the settings entry is selected again in the menu when this screen goes away.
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
            // Back saves and closes rather than switching tab.
            reqSaveSettings(-1);
        } else {
            // Each checkbox shows or hides only its own detail row, and the enable box shows or
            // hides the whole group; cw and reject change no view and only take effect through
            // saveSettings.
            if (id == R.id.actCheckBox) {
                if (actCheckBox.isChecked()) {
                    cgLayout.setVisibility(View.VISIBLE);
                } else {
                    cgLayout.setVisibility(View.GONE);
                }
            }

            if (id == R.id.bfCheckBox) {
                if (bfCheckBox.isChecked()) 
                    bfLayout.setVisibility(View.VISIBLE);
                else 
                    bfLayout.setVisibility(View.GONE);
            }

            if (id == R.id.ufCheckBox) {
                if (ufCheckBox.isChecked()) 
                    ufLayout.setVisibility(View.VISIBLE);
                else 
                    ufLayout.setVisibility(View.GONE);
            }

            if (id == R.id.ffCheckBox) {
                if (ffCheckBox.isChecked()) 
                    ffLayout.setVisibility(View.VISIBLE);
                else 
                    ffLayout.setVisibility(View.GONE);
            }
            if (id == R.id.mtCheckBox) {
                if (mtCheckBox.isChecked()) 
                    mtLayout.setVisibility(View.VISIBLE);
                else 
                    mtLayout.setVisibility(View.GONE);
            }

            
            if (v.getId() == R.id.ringtoneButtonExternal) {
                try {
                    // The microphone is started before the picker opens and is stopped in
                    // onActivityResult for the same request code.
                    LinphoneManager.getInstance().startMicroPhone ();
                    
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    Uri uri = mPrefs.getRingtoneBlacklist(getActivity());
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
                    // The request code must match the check in onActivityResult, or the microphone
                    // and Bluetooth clean-up never runs.
                    startActivityForResult(intent, 459);
                    
                    // After one second, if a Bluetooth source is expected but audio is not routed
                    // there, the route is forced back to Bluetooth.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            /*
                                Once the ringtone picker is open, restore the
                                Bluetooth audio route if it is expected but not in use
                            */
                            if (LinphoneActivity.isBTSourceOn()) {
                                if (!BluetoothManager.getInstance().isUsingBluetoothAudioRoute()) {
                                    BluetoothManager.getInstance().routeAudioToBluetooth(true);
                                }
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
        // Clean-up runs for every result, including a cancelled picker, because the microphone was
        // started on open.
        if (requestCode == 459) {
            try {
                LinphoneManager.getInstance().stopMicroPhone ();
                // SCO is left alone while any call is active, so an ongoing call keeps its
                // Bluetooth audio.
                if (LinphoneManager.getCallsNb() <= 0 && BluetoothManager.getInstance().isUsingBluetoothAudioRoute()) {
                    BluetoothManager.getInstance().disableBluetoothSCO();
                }    
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // A null picked URI, as the picker returns for silent, leaves the stored ringtone
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 459) {
                try {
                    Uri ringtoneURI = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (ringtoneURI != null) {
                        Log.d(ringtoneURI);
                        mPrefs.setRingtoneBlacklist(ringtoneURI);
                    }
                } catch (Exception e) {
                }
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes every control under the same keys onCreateView reads.
     */
    public void saveSettings() {
        Context context = getActivity();
        SharedPreferences settings = context.getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        editor.putBoolean("bEnaCheckBox", actCheckBox.isChecked());
        editor.putBoolean("bbfCheckBox", bfCheckBox.isChecked());
        editor.putBoolean("bufCheckBox", ufCheckBox.isChecked());
        editor.putBoolean("bffCheckBox", ffCheckBox.isChecked());
        editor.putBoolean("bmtCheckBox", mtCheckBox.isChecked());
        editor.putBoolean("bcwCheckBox", cwCheckBox.isChecked());
        editor.putBoolean("bREJECTCheckBox", rejectCheckBox.isChecked());
        
        // Keeps only letters, digits, * and +; for example "+49 (30) 123-4" is stored as
        // "+49301234".
        PbxHelper.setCallForward (bfEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""), editor, "bbfEditText");
        PbxHelper.setCallForward (ufEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""), editor, "bufEditText");
        PbxHelper.setCallForward (ffEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""), editor, "bffEditText");
        // Unlike the forwarding fields, this value is stored exactly as typed.
        editor.putString("bmtEditText", mtEditText.getEditableText().toString());

        // commit writes synchronously, so the PbxHelper check that follows in reqSaveSettings or
        // onCallClick runs after the values are stored.
        editor.commit();
    }
}
