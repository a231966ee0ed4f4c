/*
 * Login screen that enables its login button only when the username, password and host fields pass
 * their length checks. It authenticates off the UI thread through LogInTask. On a click it saves
 * username and host under the tmp keys so the form is filled in next time. The task then resolves
 * the host, calls PbxHelper.authenticate and wraps any exception in AuthenticationFailedResponse,
 * so onPostExecute can choose the success or failure path on the UI thread. On success the
 * credentials go to App and LinphoneActivity opens. On failure a toast or dialog is shown, chosen
 * by the exception type.
 */
package com.belribex.cti;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belribex.AuthenticationFailedResponse;
import com.belribex.CredentialsInvalidException;
import com.belribex.HostUnreachableException;
import com.belribex.LegacyVersionException;
import com.belribex.PbxHelper;
import com.belribex.UserDetails;
import com.belribex.cti2.R;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.linphone.LinphoneActivity;

public class AuthenticationActivity extends Activity implements View.OnClickListener {
    
    
	
	private static final String TAG = "AuthenticationActivity";
	public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_HOST = "host";
    
  	private LogInTask logInAsyncTask;
    
    private ProgressDialog logInProgressDialog;
    
  	/**
  	 * Filled in by onClick before the task starts, except storedIp, which the background thread
  	 * sets. onAuthenticationResult reads all four.
  	 */
  	private String storedPassword;
  	private String storedUsername;
  	private String storedIp;
  	private String storedHost;
  	
    private Button logInButton;
    private Button logInDoneButton;
    private Button backButton;
    private EditText usernameEditText;
    /**
     * All three flags start false. The text watchers set them and checkUserInputCredentials
     * combines them.
     */
    private boolean usernameEditTextValid;
    private EditText passwordEditText;
    private boolean passwordEditTextValid;
    private EditText hostEditText;
    private boolean hostEditTextValid;
    

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authorization);        
        usernameEditText = (EditText) findViewById(R.id.usernameEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        hostEditText = (EditText) findViewById(R.id.hostEditText);
        logInButton = (Button) findViewById(R.id.aboutButton);
        logInDoneButton = (Button) findViewById(R.id.done);
        backButton = (Button) findViewById(R.id.backToSettings);
        backButton.setVisibility(View.INVISIBLE);
        logInButton.setText(R.string.login);
        logInButton.setOnClickListener(this);
        logInDoneButton.setOnClickListener(this);
        logInProgressDialog = new ProgressDialog(this);
        logInProgressDialog.setMessage("Please wait...");
        // Not cancelable, so the dialog stays until one of the three result handlers dismisses it.
        logInProgressDialog.setCancelable(false);
        usernameEditText.addTextChangedListener(new UsernameEditTextWatcher());
        passwordEditText.addTextChangedListener(new PasswordEditTextWatcher());
        hostEditText.addTextChangedListener(new HostEditTextWatcher());
        
        // setText fires the text watchers, so the restored values update the validity flags. The
        // check that follows disables the button when nothing was restored.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String prevUsername = settings.getString(App.TMP_USERNAME_KEY, "");
        String prevHost = settings.getString(App.TMP_HOST_KEY, "");
        if(!prevUsername.equals("")) {
        	usernameEditText.setText(prevUsername);
        }
        if(!prevHost.equals("")) {
        	hostEditText.setText(prevHost);
        }
        checkUserInputCredentials();
        
    }
    
    
    protected void onStop() {
        super.onStop();
    }

	public void onClick(View v) {
		// Both buttons start the same login. Username and host are trimmed; the password is taken
		// exactly as typed.
		if (v.getId() == logInButton.getId() || v.getId() == logInDoneButton.getId()) {
			storedUsername = usernameEditText.getText().toString().trim();
			storedPassword = passwordEditText.getText().toString();
			storedHost = hostEditText.getText().toString().trim();
			
			// remember username and host
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// Saved before authenticating, so these values are kept even when the login fails.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(App.TMP_USERNAME_KEY, storedUsername);
			editor.putString(App.TMP_HOST_KEY, storedHost);
			editor.commit();

			InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(hostEditText.getWindowToken(),0);
			imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(),0);
			imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(),0);
			// A new task is created for each click because an AsyncTask instance can be executed
			// only once.
			logInAsyncTask = new LogInTask();
	        logInAsyncTask.execute();
	        logInProgressDialog.show();
		}
	}

       
    public class LogInTask extends AsyncTask<Void, Void, UserDetails> {
    	   	
		@Override
		protected UserDetails doInBackground(Void... params) {
					
			UserDetails response = null; 
			
			try {
					
				// For example "host:8443" gives tmpHost "host" and port "8443". Without a colon
				// the port stays "443".
				String tmpHost = storedHost;
				String port = "443";
				if (tmpHost.contains(":")) { // remove port
					tmpHost = storedHost.substring(0, storedHost.indexOf(":"));
					port = storedHost.substring(storedHost.indexOf(":") + 1);
				}
				
				// An UnknownHostException thrown here falls into the catch below and is reported
				// as an unreachable host.
				InetAddress ip = InetAddress.getByName(tmpHost);								
				storedIp = ip.getHostAddress();
				
				response = PbxHelper.authenticate(getApplicationContext(), storedUsername, storedPassword, tmpHost, port);				
			 
			// catch possible exceptions from server's authentication
			} catch (Exception e) {
				// Wrapping the exception keeps the UserDetails return type. onPostExecute unwraps
				// it by checking the instance type.
				response = new AuthenticationFailedResponse(e);
			}
					
			return response;		
		}

		

		

		@Override
		protected void onPostExecute(final UserDetails response) {
		    if(response instanceof AuthenticationFailedResponse) {
		    	onAuthenticationException(((AuthenticationFailedResponse)response).getException());
		    } else {
		    	onAuthenticationResult(response);
		    }		    
		}

		@Override
		protected void onCancelled() {
			onAuthenticationCancel();
		}
		
	}

        
    private void onAuthenticationResult(UserDetails response) {
		Log.i(TAG, "onAuthenticationResult invoked");		
		if (logInProgressDialog != null) {
			logInProgressDialog.dismiss();
		}
	
		// The credentials are saved before LinphoneActivity starts, so that activity finds them in
		// preferences.
		App.getInstance().saveUserCredentials(storedHost, storedIp, storedUsername, storedPassword, response);
		Intent intent = new Intent(getBaseContext(), LinphoneActivity.class);
		startActivity(intent);
    }
    
    private void onAuthenticationCancel() {
    	Log.i(TAG, "onAuthenticationCancel invoked");
    	if(logInProgressDialog != null) logInProgressDialog.dismiss();
		logInAsyncTask = null;
    	Intent intent = new Intent(getBaseContext(), LinphoneActivity.class);
		startActivity(intent);
    }
    
    private void onAuthenticationException(Exception e) {
    	Log.w(TAG, "onAuthenticationException", e);
    	if(logInProgressDialog != null) logInProgressDialog.dismiss();
		// Invalid credentials and an unreachable host get a toast and move focus to the field to
		// correct. A legacy version gets its own dialog. Anything else goes to ErrorDialog.
		if(e instanceof CredentialsInvalidException) {			
			Toast toast = Toast.makeText(AuthenticationActivity.this, "Invalid Username or Password", Toast.LENGTH_SHORT);
			toast.show();
			passwordEditText.requestFocus();
		} else if(e instanceof HostUnreachableException || e instanceof UnknownHostException){
			Toast toast = Toast.makeText(AuthenticationActivity.this, "Host is not reachable.", Toast.LENGTH_SHORT);
			toast.show();
			hostEditText.requestFocus();
		} else if(e instanceof LegacyVersionException) {
			Dialog dialog = new LegacyVersionDialog(AuthenticationActivity.this);
			dialog.show();
		} else {
			Dialog dialog = new ErrorDialog(AuthenticationActivity.this, e);
			dialog.show();			
		}
    }

    /**
     * The button is enabled only when all three flags are true.
     */
    private void checkUserInputCredentials() {
		if (usernameEditTextValid && passwordEditTextValid && hostEditTextValid ) {
			logInButton.setEnabled(true);
		} else {
			if(logInButton.isEnabled()) {
				logInButton.setEnabled(false);
			}
		}
	}
    
    private class HostEditTextWatcher implements TextWatcher{

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The host needs more than 3 characters: "a.bc" (4) passes and "abc" does not.
			if(s.length() > 3) {
				hostEditTextValid = true;
			} else {
				hostEditTextValid = false;
			}
			checkUserInputCredentials();
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void afterTextChanged(Editable s) {}
    };
    
    private class PasswordEditTextWatcher implements TextWatcher{

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// One character is enough for the password to count as valid.
			if(s.length() > 0) {
				passwordEditTextValid = true;
			} else {
				passwordEditTextValid = false;
			}
			checkUserInputCredentials();
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void afterTextChanged(Editable s) {}
    };
    
    private class UsernameEditTextWatcher implements TextWatcher{

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(s.length() > 0) {
				usernameEditTextValid = true;
			} else {
				usernameEditTextValid = false;
			}
			checkUserInputCredentials();
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void afterTextChanged(Editable s) {}
    };

    
}
