/*
 * Sets up crash reporting that restarts the app after each report, and looks for native crashes of
 * this package in the system log at startup. It also keeps the signed-in account's data in the
 * default shared preferences. The login screen saves credentials with saveUserCredentials, later
 * server replies refresh them with updateUserCredentials, and the getters read them back. Some
 * getters read preferences and others read the default Linphone account. Starting the observer
 * service is paired with a polling thread that waits for ObserverService.isReady() and then posts
 * onObserverServiceReady to the handler created by startObserverService, which runs the caller's
 * callback. The class also holds the active chat, call and colleague screens and the current XMPP
 * host and port.
 */
package com.belribex.cti;

import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.belribex.UserDetails;
import com.belribex.UserFeatures;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.authenticator.AuthenticationService;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.util.SimpleCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ExceptionHandlerInitializer;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneUtils;
import org.linphone.mediastream.Log;

/**
 * ACRA sends each crash report to the form URI given in this annotation.
 */
@ReportsCrashes(formUri = "https://backtrace.vendor.example/api/v1/Android/Trace/")
public class App extends Application {

	public static final String TAG = "APP";
	/**
	 * These are keys in the default shared preferences. cleanUserCredentials removes every
	 * account_* key except PREF_HOST_IP, and it never touches the tmp_* keys written by the login
	 * screen, so those survive a logout.
	 */
	public static final String PREF_LANG = "account_lang";
	public static final String PREF_USERNAME = "account_username";
	public static final String PREF_EMAIL = "account_email";
	public static final String PREF_MOBILE = "account_mobile";
	public static final String PREF_EXTENSION = "account_extension";
	public static final String PREF_UID = "account_uid";
	public static final String PREF_PASSWORD = "account_password";
	public static final String PREF_PBX_PASSWORD = "account_pbx_password";
	public static final String PREF_HOST = "account_host";	
	public static final String PREF_HOST_IP = "account_host_ip";	
	public static final String PREF_POPUP = "account_popup";
	public static final String PREF_VERSION = "account_version";
	public static final String PREF_PHONE_PREFIX = "account_phone_prefix";
	public static final String TMP_HOST_KEY = "tmp_account_host";
	public static final String TMP_USERNAME_KEY = "tmp_account_username";
	
	/**
	 * One value shared by the whole process. It stays null until setPresence is called.
	 */
	private static Presence presence = null;
	
	private ObserverService observerService;

	public static Presence getPresence() {
		return presence;
	}

	/**
	 * Returns the value it just stored, so a caller can assign and use it in one expression.
	 */
	public static Presence setPresence(Presence val) {
		return presence = val;
	}
	
	/***************************************************************/
	
	private boolean observerServiceReady = false;
	/**
	 * Set by startObserverService. The listener thread sets this field back to null itself once it
	 * has posted readiness.
	 */
	private ObserverServiceListenerThread observerServiceThread;
	/**
	 * Created by startObserverService with no Looper argument, so it is bound to the calling
	 * thread and onObserverServiceReady runs on that thread.
	 */
	private Handler observerServiceHandler;
	private SimpleCallback observerServiceCallback;
	
	
	
	/**
	 * App only stores these references and hands them back through the getters; it never reads
	 * them itself.
	 */
	private Fragment activeChatFragment;
	private Activity activeCallActivity;
	private Activity activeColleagueActivity;
	private boolean isUnreadedMessagesOnStartup = false;
	
	private SharedPreferences preferences;
	
	/**
	 * The port defaults to "443" and the host to an empty string until the setters are called.
	 */
	private String curPortXMPP = "443";
	private String curHostXMPP = "";
	
	/**
	 * Assigned in the constructor, so getInstance returns null until the platform has created the
	 * Application object.
	 */
	private static App instance = null;
	
	public App() {
		super();
		instance = this;
	}
	
	public static App getInstance() {
		return instance;
	}
	
	/**
	 * Taken from the last UserDetails passed to saveUserCredentials or updateUserCredentials, and
	 * set to null by cleanUserCredentials. It is not written to preferences, so it is null after a
	 * process restart until one of those methods runs again.
	 */
	private UserFeatures features;
	
	/**
	 * One-shot switches: when one is true, the next run of its ACRA handler sets it back to false
	 * and skips restartAPP for that one report.
	 */
	private boolean ignoreReportEvent = false;
	private boolean ignoreReportEventPush = false;
	
	
	/**
	 * Runs on a new thread: it sleeps for timeout milliseconds, stops the observer service and
	 * LinphoneService, and opens LinphoneLauncherActivity in a new task. It then kills its own
	 * process so every component starts fresh. If the sleep is interrupted, the stack trace is
	 * printed and the restart goes ahead at once.
	 */
	public void restartAPP(final long timeout) {
		
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(timeout);					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				getInstance().stopObserverService();
				
				try {
					// Wrapped in its own try so that a failure here does not stop the relaunch and
					// the kill below.
					stopService(new Intent(Intent.ACTION_MAIN).setClass(App.this, LinphoneService.class));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
				// Application context and not from an activity.
				startActivity(new Intent().setClass(App.this, LinphoneLauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				// killing to make sure that everything is restarted from the beginning
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}).start();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();			

		// Must run before the getErrorReporter() calls below, which use the reporter that init
		// sets up.
		ACRA.init(this);
		// The MAC address is added to every later report as the custom field mac_address.
		String currentMac = LinphoneUtils.getMacAddress();
		org.acra.ACRA.getErrorReporter().putCustomData("mac_address", currentMac);
		
		// ACRA calls this when it sets up exception handling for a report. Unless
		// ignoreReportEvent is set, it schedules a restart after 30000 ms (30 s).
		org.acra.ACRA.getErrorReporter().setExceptionHandlerInitializer(new ExceptionHandlerInitializer() {
		            
		    @Override
		    public void initializeExceptionHandler(ErrorReporter reporter) {
		    	if(ignoreReportEvent){
		    		ignoreReportEvent = false;
		    	}else{
		    		restartAPP(30000);	
		    	}
		    }
		});
		
		// Runs for every report ACRA sends. Then, unless ignoreReportEventPush is set, it
		// schedules a restart after only 3000 ms, so the restart fires well before the 30 s one
		// from the initializer.
		ACRA.getErrorReporter().addReportSender(new ReportSender() {
			@Override
			public void send(Context context, CrashReportData reportData) throws ReportSenderException {
			
				try{
					String crashReport = reportData.toString();	
					if(crashReport.contains("ExceptionInInitializerError")) {
						// The limit is 1000*60 = 60000 ms of uptime, so a report in the first
						// minute after boot does not run reboot. Reports containing
						// ExceptionInInitializerError run reboot through
						// LinphoneActivity.runCommand with "sudo" only after that.
						if(SystemClock.uptimeMillis()>1000*60){
							Log.d(LinphoneActivity.runCommand("sudo", "reboot"));
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
	
				if(ignoreReportEventPush){
					ignoreReportEventPush = false;
				}else{
					restartAPP(3000);	
				}
				
				
				
			}
		});
		
		
		
		// Dumps the log with -d, which prints the buffer and exits, in threadtime format. Below
		// Lollipop this goes through the sudo helper, otherwise through runCommand. Any exception
		// is printed and startup carries on. That includes the one from calling contains on a null
		// result of runCommand.
		try {
				
			String packageName = getPackageName();
			String lastLogs = "";
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				lastLogs = LinphoneActivity.runCommand("sudo", "logcat -d -v threadtime");
			}else{
				lastLogs = runCommand("logcat -d -v threadtime");
			}
			if (lastLogs.contains("Fatal signal")){
				// Fatal signal 6 (SIGABRT), faultaddr 00000000 in tid 27541 (Thread-1410)
				if (lastLogs.contains("("+packageName+")") || lastLogs.contains(">>> "+packageName+" <<<")){
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
						LinphoneActivity.runCommand("sudo", "logcat -c");
					}else{
						runCommand("logcat -c");
					}
					ACRA.getErrorReporter().reportBuilder().message("Fatal signal found: \r\n"+lastLogs).send();
				}
			}
			
			
		} catch (Exception error) {		
			error.printStackTrace();
		}
		

		// Assigned last. Every credential getter and setter uses this field, so none of them may
		// run before onCreate has finished.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	/**
	 * Runtime.exec splits the string on whitespace and runs it with no shell. The method blocks
	 * until the command's standard output closes and returns every line ending in "\r\n". Standard
	 * error is not read. It returns null if starting or reading fails.
	 */
	public static String runCommand(String command){						
		try {
			
			Log.i("runCommand: " + command);
			java.lang.Process process = Runtime.getRuntime().exec(command);
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			StringBuilder log = new StringBuilder();
			while ((line = in.readLine()) != null) {
				log.append(line+"\r\n");
			}
			return log.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			return null;
		} catch (Exception e) {
			e.printStackTrace();				
		}
		return null;
	}
	
	
	public String getCurrentXMPPPort() {
		return curPortXMPP;
	}
	
	public void setCurrentXMPPPort(String port) {
		curPortXMPP = port;
	}
	
	public String getCurrentXMPPHost() {
		return curHostXMPP;
	}
	
	public void setCurrentXMPPHost(String host) {
		curHostXMPP = host;
	}
	
	
	/**
	 * Returns true only when all seven keys are present. Mobile, email, language, popup, host IP
	 * and phone prefix are not checked. An empty string counts as present.
	 */
	public boolean isCredentialsAvailableInPreferences() {
		String[] prefs = new String[] {
				preferences.getString(App.PREF_USERNAME, null),
				preferences.getString(App.PREF_PBX_PASSWORD, null),
				preferences.getString(App.PREF_PASSWORD, null),
				preferences.getString(App.PREF_HOST, null),				
				preferences.getString(App.PREF_UID, null),
				preferences.getString(App.PREF_EXTENSION, null),
				preferences.getString(App.PREF_VERSION, null),				
		};
		boolean returnValue = true;
		for(String pref : prefs) {
			if(pref == null) {
				returnValue = false;
			}
		}
		return returnValue;
	}
	
	/**
	 * Writes every field in one synchronous commit. The PBX password comes from
	 * response.getPassword() here, while updateUserCredentials uses getPasswordPBX(). The features
	 * are cached and the account is registered only after the commit.
	 */
	public void saveUserCredentials(String storedHost, String storedIP, String storedUsername, String storedPassword, UserDetails response) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(App.PREF_USERNAME, storedUsername);
		editor.putString(App.PREF_PASSWORD, storedPassword);
		editor.putString(App.PREF_PBX_PASSWORD, response.getPassword());
		editor.putString(App.PREF_HOST_IP, storedIP);
		editor.putString(App.PREF_HOST, storedHost);
		editor.putString(App.PREF_UID, response.getUid());
		editor.putString(App.PREF_EXTENSION, response.getExtension());
		editor.putString(App.PREF_MOBILE, response.getMobile());
		editor.putString(App.PREF_EMAIL, response.getEmail());
		editor.putString(App.PREF_LANG, response.getLang());
		editor.putString(App.PREF_POPUP, response.getPopup());
		editor.putString(App.PREF_VERSION, response.getVersion());
		editor.commit();
		this.features = response.getFeatures();
		AuthenticationService.addAccount(this, storedUsername, storedPassword);
	}
	
	public void updateUserHostIp(String host) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(App.PREF_HOST_IP, host);
		editor.commit();
	}
	
	public void updateUserPassword(String password) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(App.PREF_PASSWORD, password);
		editor.commit();
	}

	public void updateUserPhonePrefix(String phonePrefix) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(App.PREF_PHONE_PREFIX, phonePrefix);
		editor.commit();
	}
	
	/**
	 * Refreshes only the fields the server supplies. Username, password, host and host IP stay as
	 * they are.
	 */
	public void updateUserCredentials(UserDetails response) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(App.PREF_PBX_PASSWORD, response.getPasswordPBX());
		editor.putString(App.PREF_UID, response.getUid());
		editor.putString(App.PREF_EXTENSION, response.getExtension());
		editor.putString(App.PREF_MOBILE, response.getMobile());
		editor.putString(App.PREF_EMAIL, response.getEmail());
		editor.putString(App.PREF_LANG, response.getLang());
		editor.putString(App.PREF_POPUP, response.getPopup());
		editor.putString(App.PREF_VERSION, response.getVersion());
		editor.commit();
		this.features = response.getFeatures();
	}

	/**
	 * The preferences are committed before the account is removed. The callback is passed straight
	 * to AuthenticationService.removeAccount.
	 */
	public void cleanUserCredentials(AccountManagerCallback callback) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(App.PREF_USERNAME);
		editor.remove(App.PREF_PASSWORD);
		editor.remove(App.PREF_PBX_PASSWORD);
		editor.remove(App.PREF_HOST);
		editor.remove(App.PREF_UID);
		editor.remove(App.PREF_EXTENSION);
		editor.remove(App.PREF_MOBILE);
		editor.remove(App.PREF_EMAIL);
		editor.remove(App.PREF_LANG);
		editor.remove(App.PREF_POPUP);
		editor.remove(App.PREF_VERSION);
		editor.remove(App.PREF_PHONE_PREFIX);
		editor.commit();
		this.features = null;

		AuthenticationService.removeAccount(this, callback);
	}
	
	/**
	 * Reads the domain of the default Linphone account, not the preferences. The domain may
	 * include ":port".
	 */
	public String getCurrentHost() {
		LinphonePreferences mPrefs = LinphonePreferences.instance();
		int idx = mPrefs.getDefaultAccountIndex();
		return mPrefs.getAccountDomain(idx);
	}
	
	public String getCurrentHostWithoutPort() {
		LinphonePreferences mPrefs = LinphonePreferences.instance();
		int idx = mPrefs.getDefaultAccountIndex();
		String domain = mPrefs.getAccountDomain(idx);
		// For example "host:5061" becomes "host". A domain without a colon is returned as it is.
		if (domain.contains(":")) { // remove port
			domain = domain.substring(0, domain.indexOf(":"));
		}
		return domain;
	}
	
	public String getCurrentHostIp() {
		return preferences.getString(App.PREF_HOST_IP, null);
	}
	
	public String getCurrentUID() {
		return preferences.getString(App.PREF_UID, null);
	}

	public String getCurrentUsername() {
		LinphonePreferences mPrefs = LinphonePreferences.instance();
		int idx = mPrefs.getDefaultAccountIndex();
		return mPrefs.getAccountUsername(idx);
	}
	
	public String getCurrentPassword() {
		LinphonePreferences mPrefs = LinphonePreferences.instance();
		int idx = mPrefs.getDefaultAccountIndex();
		return mPrefs.getAccountPassword(idx);
	}
	
	public String getCurrentPBXPassword() {
		return preferences.getString(App.PREF_PBX_PASSWORD, null);
	}
	public String getCurrentExtension() {
		return preferences.getString(App.PREF_EXTENSION, null);
	}
	
	public String getCurrentMobile() {
		return preferences.getString(App.PREF_MOBILE, null);
	}
	
	public String getCurrentEmail() {
		return preferences.getString(App.PREF_EMAIL, null);
	}
	
	public String getCurrentPopup() {
		return preferences.getString(App.PREF_POPUP, null);
	}
	
	public String getCurrentPhonePrefix() {
		return preferences.getString(App.PREF_PHONE_PREFIX, null);
	}
	
	/**
	 * An empty string counts as no prefix, the same as a missing key.
	 */
	public boolean isPhonePrefixDefined() {
		String prefix = getCurrentPhonePrefix();
		return prefix != null && !prefix.equals("");
	}

	/**
	 * phone must have at least one character, because its first character is taken before any
	 * check. The prefix is added only when one is stored, the number does not start with '+', '#'
	 * or '*', and it has at least 7 characters. For example, prefix "8" turns "0291234" into
	 * "80291234", while "12345" is returned unchanged.
	 */
	public String addPhonePrefix(String phone) {
		String phonePrefix = getCurrentPhonePrefix();
		String firstSymbol = phone.substring(0,1);
		if(phonePrefix != null && !firstSymbol.equals("+")&&!firstSymbol.equals("#")&&!firstSymbol.equals("*")&&phone.length()>=7) {
			phone = phonePrefix + phone;
		}
		return phone;
	}
	
	public UserFeatures getCurrentFeatures() {
		return features;
	}
	
	public String getDatabaseName() {
		return "cti_chat";
	}
	
	public int getDatabaseVersion() {
		return 14;
	}
	
	public boolean isObserverServiceReady() {
		return observerServiceReady;
	}
	
	/**
	 * The Handler() constructor needs a Looper on the calling thread. The listener thread starts
	 * polling before the service is started. Calling this method again replaces the callback and
	 * starts a second polling thread.
	 */
	public void startObserverService(SimpleCallback callback) {
		Log.d("CTI Starting Obsercer services");
		observerServiceHandler = new Handler();
		observerServiceCallback = callback;
        observerServiceThread = new ObserverServiceListenerThread();
        observerServiceThread.start();
        Intent ctiServiceIntent = new Intent(this, ObserverService.class);
        startService(ctiServiceIntent);
	}
	
	/**
	 * Clears the readiness flag before stopping the service. The stored callback and any polling
	 * thread that is still running are left as they are.
	 */
	public void stopObserverService() {
		observerServiceReady = false;
		Intent ctiServiceIntent = new Intent(this, ObserverService.class);
		stopService(ctiServiceIntent);
	}
	
	 /**
	  * The callback runs before the flag is set, so isObserverServiceReady() still returns false
	  * inside the callback.
	  */
	 public void onObserverServiceReady() {
	    if(observerServiceCallback != null) {
	    	observerServiceCallback.done();
	    }
	    observerServiceReady = true;
	}
	
	public Fragment getActiveChatFragment() {
		 return activeChatFragment;
	}
	
	public Activity getActiveColleagueActivity() {
		 return activeColleagueActivity;
	}
	
	public Activity getActiveCallActivity() {
		 return activeCallActivity;
	}	
	
	public void setActiveChatFragment(Fragment activity) {
		 activeChatFragment = activity;
	}
	
	public void setActiveColleagueActivity(Activity activity) {
		 activeColleagueActivity = activity;
	}
	
	public void setActiveCallActivity(Activity activity) {
		 activeCallActivity = activity;
	}
	
	private class ObserverServiceListenerThread extends Thread {
	 
        @Override
        public void run() {
            // Checks ObserverService.isReady() every 100 ms, with no upper limit on the wait.
            while(!ObserverService.isReady()) {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread with this exception, and readiness is never
                    // posted.
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            observerServiceHandler.post(new Runnable() {           	 
                @Override
                public void run() {
                	onObserverServiceReady();
                }                
            });
            observerServiceThread = null;
        }
	}

	public ObserverService getObserverService() {
		return observerService;
	}

	public void setObserverService(ObserverService observerService) {
		this.observerService = observerService;
	}
	
	public boolean isUnreadedMessagesOnStartup() {
		return isUnreadedMessagesOnStartup;
	}

	public void setUnreadedMessagesOnStartup(boolean isUnreadedMessagesOnStartup) {
		this.isUnreadedMessagesOnStartup = isUnreadedMessagesOnStartup;
	}
	
}
