/*
 * Runs a single sign-in screen. It fills the username, password and host fields from the private
 * settings file. Enter, IME Done or a login button then validates the fields, writes normalized
 * values back, and wipes local state when the user or host changed. PBX authorization then runs
 * off the UI thread behind a modal progress dialog. A zero result clears the blockIGUI flag,
 * restarts the PBX and finishes with RESULT_OK through success(); results 1 and 2 show a toast and
 * keep the screen open. The pd and blockBackPress fields together stop a second login from
 * starting and stop the user backing out while one runs.
 */
package org.linphone.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.AuthenticationFailedResponse;
import com.belribex.PbxHelper;
import com.belribex.cti.App;
import com.belribex.cti.ChatFragment;
import com.belribex.cti.MessagingFragment;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.DbHelper;
import com.belribex.cti2.R;

import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.linphone.AboutFragment;
import org.linphone.ChatContactsFragment;
import org.linphone.HistorySimpleFragment;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.OnKeyListener3x4Mod;
import org.linphone.VoiceMailFragment;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCoreException;

public class SetupActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Assigned at the end of onCreate, so it stays null until the first instance has finished
	 * creating its views.
	 */
	private static SetupActivity instance;
	/**
	 * currentFragment is written to the saved-state bundle and compared against firstFragment and
	 * WELCOME in onBackPressed.
	 */
	private SetupFragmentsEnum firstFragment, currentFragment;
	private Fragment fragment;
	private LinphonePreferences mPrefs;
	private RelativeLayout back, cancel, next;
	private boolean accountCreated = false;
	private EditText usernameEditText, passwordEditText, hostEditText;
	private View logInButton,logInDoneButton,backButton;
	public ProgressDialog pd;
	private Handler mHandler = new Handler();
	/**
	 * True from just before the authorization task starts until its onPostExecute finishes;
	 * onBackPressed ignores back presses while it is set.
	 */
	public Boolean blockBackPress = false;
	
	
    /**
     * Static so other classes can check it without an instance; the constructor and onCreate set
     * it to true and onDestroy sets it to false.
     */
    private static boolean isStarted = false;

    public SetupActivity() {
    	isStarted = true;
    }

    public static boolean isStartedVal(){
    	return isStarted;
    }
    /**
     * Lets outside code override the flag regardless of the lifecycle callbacks.
     */
    public static void setStartedVal(boolean val){
    	isStarted=val;
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("CurrentFragment", currentFragment);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Needs onCreate to have run, since passwordEditText is null before then.
	 */
	public void setPassword(String pass) {
		passwordEditText.setText(pass);
	}
	
	public static SetupActivity instance() {
		return instance;
	}

	/**
	 * commitAllowingStateLoss avoids an IllegalStateException when a replace happens after
	 * onSaveInstanceState, but the change can be lost if the activity is then recreated.
	 */
	private void changeFragment(Fragment newFragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragmentContainer, newFragment);
		transaction.commitAllowingStateLoss();
	}

		
	/**
	 * Adds AboutFragment to the back stack as "About", so onBackPressed, which sees
	 * AboutFragment.getInstance() as non-null, pops it through super. Needs
	 * LinphoneActivity.instance() to be non-null for the animation check.
	 */
	public void showAbout() {
		AboutFragment fragm = new AboutFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!LinphoneActivity.instance().isAnimationDisabled()) {
        	transaction.setCustomAnimations(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left,
                    R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
        }
        transaction.addToBackStack("About");
        transaction.replace(R.id.fragContainer, fragm);
        transaction.commitAllowingStateLoss();	

        // Runs the commit at once, so the About fragment is attached when this method returns.
        getSupportFragmentManager().executePendingTransactions();		
	}
	
	/**
	 * The host field shows "host:port" only when a host is stored and the port is not 443. For
	 * example, host "abc.example" with port "8443" shows "abc.example:8443", and with port "443"
	 * it shows "abc.example".
	 */
	private void updateFields() {
		Context context = getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences( getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
        if(settings != null) {
        	usernameEditText.setText(settings.getString("username", ""));
        	passwordEditText.setText(settings.getString("password", ""));

        	String hostport = settings.getString("hostport", "443");
            if (hostport.contentEquals("443")) {
            	hostport = "";
            }

            String host = settings.getString("host", "");
            if (host.length() > 0 && hostport.length() > 0) {
            	host = host.concat(":").concat(hostport);
            }
            hostEditText.setText(host);
            
            // setText leaves the cursor at the start, so the focused field gets its cursor moved
            // to the end.
            if (usernameEditText.isFocused()) {
			    usernameEditText.setSelection(usernameEditText.length());
            }
            if (passwordEditText.isFocused()) {
			    passwordEditText.setSelection(passwordEditText.length());
            }
            if (hostEditText.isFocused()) {
			    hostEditText.setSelection(hostEditText.length());
            }
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isStarted = true;

		mPrefs = LinphonePreferences.instance();

		if (LinphoneActivity.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
        setContentView(R.layout.authorization);  
        
        usernameEditText = (EditText) findViewById(R.id.usernameEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        hostEditText = (EditText) findViewById(R.id.hostEditText);
        
        usernameEditText.setOnKeyListener(new OnKeyListener3x4Mod());
        // Enter on key-down starts logIn and consumes the event; every other key and action goes
        // to the base listener.
        passwordEditText.setOnKeyListener(new OnKeyListener3x4Mod(){
        	@Override
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
        		if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    	SetupActivity.this.logIn();
                    	return true;
                    }
                }

                return super.onKey(v, keyCode, event);
        	}
        });
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Identifier of the action. This will be either the identifier you supplied,
		        // or EditorInfo.IME_NULL if being called due to the enter key being pressed.
		        final int result = actionId & EditorInfo.IME_MASK_ACTION;
		        switch(result) {
		            case EditorInfo.IME_ACTION_DONE:
		            	SetupActivity.this.logIn();
		                break;
		        default:
		            break;
		        }
		        return false;
			}
        
        });
        hostEditText.setOnKeyListener(new OnKeyListener3x4Mod());
        
        // The view called aboutButton opens About in onClick, while the done and login views
        // trigger sign-in.
        logInButton = findViewById(R.id.aboutButton);
        logInDoneButton = findViewById(R.id.done);
        backButton = findViewById(R.id.backToSettings);
        // Hidden, and no click listener is set for it.
        backButton.setVisibility(View.INVISIBLE);
        logInButton.setOnClickListener(this);
        logInDoneButton.setOnClickListener(this);
        findViewById(R.id.login).setOnClickListener(this);
        
        // Runs before instance is assigned, so instance() still returns the previous value while
        // the fields are filled.
        updateFields();
		
		LinphoneActivity.recalcSizes(findViewById(R.id.prefs_account));
		instance = this;
        
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isStarted = false;
	}

	/**
	 * Username and password must be non-empty. The host may be empty, in which case the
	 * auto_domain resource is used further down.
	 */
	private void logIn() {
		if(usernameEditText.getText() == null || usernameEditText.length() == 0 || passwordEditText.getText() == null || passwordEditText.length() == 0 || hostEditText.getText() == null){
			Toast.makeText(this, getString(R.string.first_launch_no_login_password), Toast.LENGTH_LONG).show();
		}else {
			// A non-null pd means a login is already running, so repeated Enter or Done presses
			// start nothing. It is reset to null at the end of onPostExecute, or at once when the
			// network is down.
			if (pd == null) {
	            LinphoneActivity.instance().setNeedCheckTLS(true);
	            
				pd = new ProgressDialog(this);
		        
		        String domain = hostEditText.getText().toString();
		        // Spaces are removed anywhere in the entry, so " abc .example" becomes
		        // "abc.example".
		        domain = domain.replace(" ", "");
		        
		        final SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
				SharedPreferences.Editor blockEditor = sharedPrefs.edit();
				// Committed synchronously before any other step. The flag goes back to false only
				// when authorization returns 0, and onBackPressed reads it with a default of true,
				// so a failed or interrupted login keeps back blocked.
				blockEditor.putBoolean("blockIGUI", true);
				blockEditor.commit();
				
		        int accountCount = mPrefs.getAccountCount();
	            if(accountCount > 0) {
			        Log.i("LP_CONNECT","clear accounts");
		            // Deleting from the highest index down means each removal leaves the indices
		            // of the accounts not yet deleted unchanged.
		            for(int n = accountCount - 1; n >= 0; n--) {
	            	    mPrefs.deleteAccount(n);
	            	}
	            }
	            LinphoneManager.getInstance().setDefaultLPSettings();
	            
				Context context = getApplicationContext();
				SharedPreferences settings = context.getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
	            String orig_username = settings.getString("username", "");
				String orig_host = settings.getString("host", "");
				String new_username = usernameEditText.getText().toString();
				if (new_username == null) {
					new_username = "";
				}
				
				// The comparison ignores case, so changing "Bob" to "bob" does not count as a new
				// account.
				Boolean newAccount = false;
				if (orig_username != null) {
					if (!orig_username.equalsIgnoreCase(new_username)) {
						newAccount = true;
					}
				}
				
				// Username and password are only staged here; they are committed at the same time
				// as host and port below.
				SharedPreferences.Editor settingsEditor = settings.edit();
				settingsEditor.putString("username", new_username);
				settingsEditor.putString("password", passwordEditText.getText().toString());
				
	    		hostEditText.setText(domain);
		        String host = domain;
		        String hostport = "443";
		        // "abc:8443" gives host "abc" and port "8443". "abc:x" keeps port 443 after the
		        // NumberFormatException. "abc:8443:1" uses the second part and ignores the rest.
		        if (host.contains(":")) {
	                String[] separated = host.split(":");
	                if (separated.length >= 2) {
		                host = separated[0];
		                int hport = 443;
		                try {
			                hport = Integer.parseInt(separated[1]);
		                }
		                catch (NumberFormatException e1) {
		                }
		                hostport = String.valueOf(hport);
	                }
		        }
	            // After parsing, "abc:8443" becomes host "abc" with the default suffix and port
	            // "8443", while "abc.example" is kept unchanged.
	            if (host.isEmpty()) {
			    	host = getString(R.string.auto_domain);
                }
	            else if (!host.contains(".")) {
		            // only a name was entered: append the default domain suffix
                    host = host + ".wildixin.com";
	            }

	            settingsEditor.putString("host", host);
				settingsEditor.putString("hostport", hostport);
				settingsEditor.commit();
				LinphonePreferences.instance().clearHostsData();
				LinphoneManager.getInstance().isFailover = false;
				
				// The normalized host is compared ignoring case. A change clears the avatar and
				// general caches and forces the account reset below.
				if ( (orig_host == null) || (!(orig_host.equalsIgnoreCase(host))) ) {
                    PbxHelper.cleanAvatarCacheDirectory(this);
                    PbxHelper.cleanCacheDirectory(this);

                    newAccount = true;
				}


				// Clears session ids, presence, roster, colleagues, history, call logs, the
				// database, unread messages, function keys, the roster cache and the chat and
				// voicemail fragments. It also resets mic gains, echo cancellation and jitter
				// compensation.
				if(newAccount) {
					LinphonePreferences.instance().clearExtensionNeedSendDisplayed();
		            PubSubManager.recentsMapClear();
                    LinphoneManager.getInstance().clearListenerStreamsPtr();
                    LinphonePreferences.instance().setPBXPhpSessid(null);
                    LinphonePreferences.instance().setFileServerPhpSessid(null);
                    if(MessagingFragment.instanceAlt != null) {
                    	MessagingFragment.instanceAlt.selectedColleagueExtension=null;
                    }
                    
                    // Any exception here skips the rest of this block only; the steps after the
                    // catch still run.
                    try{
                    	LinphonePreferences.instance().clearHistoryExchangedUsers();
                    	LinphonePreferences.instance().clearHistoryLastSync();
                        ChatFragment.updateHistoryTime.clear();
                        LinphonePreferences.cachePai.clear();
                        
                    	App.getInstance().getObserverService().clearPresence();
                        LinphoneManager.clearFriendsFKey();
                        App.getInstance().getObserverService().getColleaguesDataSource().getXMPPService().getConnection().deleteRoster();
                        LinphonePreferences.instance().clearRosterColleagues();
                        ColleaguesDataSource.getInstance(this).deleteColleaguesAll();
                        
                        HistorySimpleFragment.instance().clear();
                        LinphonePreferences.instance().setHandsetMicGainF(LinphoneUtils.startMicGain());
                        LinphonePreferences.instance().setHeadsetMicGainF(-20);
                        LinphonePreferences.instance().setEchoCancel(false);
                        LinphoneActivity.instance().updateEchoCancellation();
                        LinphonePreferences.instance().setJittComp(0);
                    }
                catch(Exception e){};
                    LinphoneManager.lastPresence.clear();
                    
                    LinphoneManager.getLc().clearCallLogs();
                    
                    DbHelper.getInstance(context).cleanDB();
                    if (App.getInstance() == null ||
                                App.getInstance().getObserverService() == null  ||
                                App.getInstance().getObserverService().getMessagesDataSource() == null ||
                                App.getInstance().getObserverService().getMessagesDataSource().unreadMessages == null) {
                        // just skip
                    }
                    else {
                        App.getInstance().getObserverService().getMessagesDataSource().unreadMessages.clear();
                    }

                    PbxHelper.functionKey.clear();

                    PbxHelper.cleanRosterCacheDirectory(this);

					// update chat tab
					if(ChatContactsFragment.instanceAlt()!=null){
						ChatContactsFragment.instanceAlt().onClearList();
						ChatContactsFragment.instanceAlt().clearListKeys();
					}
					try {
						VoiceMailFragment.instance().clearFragment();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
                }
				
				// Reloads the just-committed values, so the host field now shows the normalized
				// host and drops port 443.
				updateFields();
				
				boolean networkIsOk = LinphoneManager.getInstance().isNetworkConnected();		
				if (networkIsOk) {
		            // The running PBX is stopped before a new authorization begins.
		            LinphoneManager.getInstance().stopPBX();

				pd.getWindow().setGravity(Gravity.CENTER);
				pd.setMessage(getString(R.string.connecting_to_pbx));
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				blockBackPress = true;
				 // onPreExecute and onPostExecute run on the UI thread and doInBackground on a
				 // worker thread. The dialog and both guard fields are therefore only touched on
				 // the UI thread.
				 AsyncTask<Void,Void,Integer> task = new AsyncTask<Void,Void,Integer>() {
					@Override
					protected void onPreExecute(){
						pd.show();
					}
					@Override
					protected Integer doInBackground(Void... arg0) {
						ChatFragment.addNewExt.clear();
						
						// Replaces any earlier details with one that wraps a "logout event"
						// exception before authorizing.
						LinphoneManager.getInstance().mDetails = new AuthenticationFailedResponse(new Exception("logout event"));

						// 0 means success, 1 shows authentication failed, 2 stops the PBX and
						// shows a connection error. Any other non-zero result only hides the
						// keyboard.
						return LinphoneManager.authorizeAdd();
					}
					
					@Override
	                protected void onPostExecute(Integer res) {
			             org.linphone.mediastream.Log.i("SetupActivity: onPostExecute()");
						try 
						{
		        			// dismiss can throw if the activity's window is already gone. The
		        			// catch keeps the handler running, so pd and blockBackPress are still
		        			// reset.
		        			pd.dismiss();
						} 
						catch(Exception e)
						{
							e.printStackTrace();
						}
	                    
	                    if (res != 0) {
	                		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                    	if(imm != null && getCurrentFocus() != null) {
	                    		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	                    	}
							if (res == 1) {
		                        Toast.makeText(SetupActivity.this.getApplicationContext(), getString(R.string.authentication_failed), Toast.LENGTH_LONG).show();
							}
	                        else if (res == 2) {
		    		            LinphoneManager.getInstance().stopPBX();
	                        	Toast.makeText(SetupActivity.this.getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
	                        }
	                    }
	                    else{
							// Success is the only path that unblocks back navigation through this
							// flag.
							SharedPreferences.Editor editor = sharedPrefs.edit();
							editor.putBoolean("blockIGUI", false);
							editor.commit();

		                	if (LinphoneActivity.isInstanciated()) {
			                	LinphoneActivity.instance().showRosterLoadingProgress();
		                	}

		                	// clear list
		                	if(ChatContactsFragment.instance()!=null){
		                		ChatContactsFragment.instance().onClearList();
		                	}

		                    // Started only after the chat contact list has been cleared, so the
		                    // new session fills an empty list.
		                    LinphoneManager.getInstance().startPBX(true);

		                	// update chat tab
		                	if(ChatContactsFragment.instanceAlt()!=null){
		                		ChatContactsFragment.instanceAlt().onFkUpdated();
		                	}

	                		success();
	                    }
	                    blockBackPress = false;
	      			  // Clearing pd allows the next Enter, Done or button press to start a new
	      			  // login.
	      			  pd = null;
	                }
				};
				task.execute();
		        }
		        else {
			        Toast.makeText(this, getString(R.string.network_is_disconnected), Toast.LENGTH_LONG).show();
			        // No task will run to reset pd, so it is cleared here at once.
			        pd = null;
			 	}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == logInButton.getId()) {
			showAbout();
		} else if(view.getId() == logInDoneButton.getId() || view.getId() == R.id.login) {
 	        // This check also requires LinphoneManager to exist. The Enter and Done paths bypass
 	        // it and rely only on the network check inside logIn.
 	        boolean networkIsOk = LinphoneManager.isInstanciated() && LinphoneManager.getInstance().isNetworkConnected();
 	        
 	        if (networkIsOk) {
			    logIn();
 	        }
 	        else {
		        Toast.makeText(this, getString(R.string.network_is_disconnected), Toast.LENGTH_LONG).show();
		    }
		}
	}
	
	@Override
	public void onBackPressed() {
		// While About is showing, back only pops it; the settings and blocking checks are skipped.
		if (AboutFragment.getInstance() != null) {
			super.onBackPressed();
		}
		else {
			SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
			// A missing blockIGUI key counts as blocked because the default is true.
			if(!sharedPrefs.getBoolean("blockIGUI", true) && !blockBackPress) {
				// Marks the first launch as done, then either sends the task to the back (keeping
				// the activity alive) or cancels and finishes, depending on
				// setup_cancel_move_to_back.
				if (currentFragment == firstFragment) {
					LinphonePreferences.instance().firstLaunchSuccessful();
					if (getResources().getBoolean(R.bool.setup_cancel_move_to_back)) {
						moveTaskToBack(true);
					} else {
						setResult(RESULT_CANCELED);
						finish();
					}
				}
				if (currentFragment == SetupFragmentsEnum.WELCOME) {
					finish();
				}
			}
		}
	}

	/**
	 * Ignores all of its parameters; it only hides the keyboard and calls success().
	 */
	private void logIn(String username, String password, String domain, boolean sendEcCalibrationResult) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	if(imm != null && getCurrentFocus() != null) {
    		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    	}
		success();
	}

	/**
	 * Builds one account per activity instance. accountCreated turns true only after
	 * saveNewAccount succeeds, so after a LinphoneCoreException a later call tries again.
	 */
	public void saveCreatedAccount(String username, String password, String domain) {
		if (accountCreated) {
			return;
		}

		boolean isMainAccountLinphoneDotOrg = domain.equals(getString(R.string.default_domain));
		boolean useLinphoneDotOrgCustomPorts = getResources().getBoolean(R.bool.use_linphone_server_ports);

		LinphonePreferences.AccountBuilder builder = new LinphonePreferences.AccountBuilder(LinphoneManager.getLc())
			.setUsername(username)
			.setDomain(domain)
			.setPassword(password);

		// For the default domain with custom ports, a resource chooses TCP or TLS on a fixed proxy
		// port, with a long expiry, an outbound proxy and push enabled. Other domains use
		// setup_forced_proxy only when that resource is non-empty.
		if (isMainAccountLinphoneDotOrg && useLinphoneDotOrgCustomPorts) {
			if (getResources().getBoolean(R.bool.disable_all_security_features_for_markets)) {
				builder.setProxy(domain + ":5228").setTransport(LinphoneAddress.TransportType.LinphoneTransportTcp);
			} else {
				builder.setProxy(domain + ":5223").setTransport(LinphoneAddress.TransportType.LinphoneTransportTls);
			}
			builder.setExpires("604800")
				.setOutboundProxyEnabled(true);
			mPrefs.setPushNotificationEnabled(true);
		} else {
			String forcedProxy = getResources().getString(R.string.setup_forced_proxy);
			if (!TextUtils.isEmpty(forcedProxy)) {
				builder.setProxy(forcedProxy)
					.setOutboundProxyEnabled(true);
			}
		}

		getResources().getBoolean(R.bool.enable_push_id);

		try {
			builder.saveNewAccount();
			accountCreated = true;
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends setup the same way a successful login does.
	 */
	public void isEchoCalibrationFinished() {
		success();
	}

	/**
	 * Hides the keyboard, records that the first launch succeeded, and returns RESULT_OK to the
	 * caller before finishing.
	 */
	public void success() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	if(imm != null && getCurrentFocus() != null) {
    		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    	}
		mPrefs.firstLaunchSuccessful();
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	protected void onResume(){
		    super.onResume();
		    // Uses the default preferences file, not the pref_settings_key file, so "visible" is
		    // true only between onResume and onPause; commit writes it synchronously.
		    final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("visible", true);
			editor.commit();
	}

	@Override
	protected void onPause(){
		super.onPause();
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("visible", false);
		editor.commit();
	}
}
