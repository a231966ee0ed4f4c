/*
 * Holds the app's single SIP engine. createAndStart builds it and starts a 20 ms main-looper loop
 * that iterates the engine and watches the paging-group streams; it also starts a login when one
 * is stored. The login runs on a worker thread (authorizeFull, then authorizeAdd): it fetches the
 * user's details from the PBX, stores them, replaces the SIP account and sets mPbxReady. startPBX
 * then, on the main looper, refreshes registration and brings up chat, paging streams and BLF
 * subscriptions. Engine callbacks drive ringing, the wake lock and the audio mode, and are passed
 * on to the registered LinphoneSimpleListeners, with paging streams shown as calls.
 */
package org.linphone;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.LinphoneSimpleListener.LinphoneOnCallEncryptionChangedListener;
import org.linphone.LinphoneSimpleListener.LinphoneOnCallStateChangedListener;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.MediaDirection;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Log;

import com.belribex.CredentialsInvalidException;
import com.belribex.PbxHelper;
import com.belribex.UserDetails;
import com.belribex.cti.App;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti.service.presence.ErrorPresence;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.presence.PresenceListener;
import com.belribex.cti.service.presence.ProgressPresence;
import com.belribex.cti.util.SimpleCallback;
import com.belribex.cti2.R;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * Singleton around the SIP engine, made by LinphoneService: owns the LinphoneCore (iterated on the
 * main thread), the PBX login and the user's details, calls and their listeners, ringing, audio
 * routing and the paging-group streams.
 */
public class LinphoneManager implements LinphoneCoreListener {
	/**
	 * Period of the engine loop: mIterate re-posts itself this many milliseconds after each pass,
	 * about 50 passes a second.
	 */
	private static final int ITERATE_INTERVAL_MS = 20;
	/**
	 * Group address that every paging-group stream listens on; the groups differ only by their
	 * port.
	 */
	private static final String PAGING_ADDRESS = "224.0.0.1";
	/**
	 * Vibrator pattern of wait, on and off times in milliseconds. startRinging repeats from index
	 * 1, so after the start it alternates one second on and one second off.
	 */
	private static final long[] VIBRATE_PATTERN = { 0, 1000, 1000 };

	/**
	 * Volatile because worker threads read it without the class lock; only createAndStart and
	 * destroy, both synchronized, write it.
	 */
	private static volatile LinphoneManager instance;
	/**
	 * Copy-on-write, so the callbacks can iterate it while listeners are added or removed.
	 */
	private static final List<LinphoneSimpleListener> simpleListeners = new CopyOnWriteArrayList<LinphoneSimpleListener>();
	private static final PbxHelper pbx = new PbxHelper();

	public static Typeface font_awesome;
	/** Last presence of each colleague, by extension. */
	public static HashMap<String, ColleaguePresence> lastPresence = new HashMap<String, ColleaguePresence>();
	/**
	 * Written by mChatPresenceListener and cleared by stopPBX.
	 */
	public static boolean isChatOnline;
	/** BLF friends whose presence arrived and is not yet shown (see ChatContactsFragment). */
	public static List<LinphoneFriend> functionalKeyStatList = Collections.synchronizedList(new ArrayList<LinphoneFriend>());

	/**
	 * Replaced as a whole by each successful authorizeAdd; the feature methods update this same
	 * object in place from worker threads.
	 */
	public UserDetails mDetails = new UserDetails();
	public boolean isFailover;

	private final Context mServiceContext;
	private final LinphoneCore mLc;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final AudioManager mAudioManager;
	private final Vibrator mVibrator;
	/**
	 * Partial lock taken when a call starts. It is not reference counted, so several acquires for
	 * several calls are undone by one release in wakeLockReleasePhone.
	 */
	private final PowerManager.WakeLock mIncallWakeLock;
	private Ringtone mRingtone;
	/**
	 * True from startRinging until stopRinging, even after muteRinging has silenced the sound.
	 */
	private boolean mIsRinging;
	/** Set when a call starts: its audio goes to a Bluetooth headset unless the handset is lifted. */
	private boolean mNeedSwitchSource;
	/**
	 * Set on a worker thread by authorizeAdd and read on the main looper by startPBX, hence
	 * volatile.
	 */
	private volatile boolean mPbxReady;
	/**
	 * Copy-on-write because checkPages iterates it on every engine pass while other methods may
	 * clear or fill it.
	 */
	private final List<ListenerPaginStream> mListenerStreams = new CopyOnWriteArrayList<ListenerPaginStream>();
	/** Paging groups whose page is going on. */
	private final List<ListenerPaginStream> mPaged = new ArrayList<ListenerPaginStream>();
	/**
	 * Friends added to the engine for BLF keys, kept so that clearFriendsFKey removes exactly
	 * these.
	 */
	private final List<LinphoneFriend> mFriendsFKey = new ArrayList<LinphoneFriend>();

	/**
	 * Each pass lets the engine process its events, which call back into this listener, then polls
	 * the paging streams and schedules the next pass. destroy ends the chain by removing this
	 * runnable.
	 */
	private final Runnable mIterate = new Runnable() {
		@Override
		public void run() {
			mLc.iterate();
			checkPages();
			mHandler.postDelayed(this, ITERATE_INTERVAL_MS);
		}
	};

	/**
	 * Private, so only createAndStart builds it. The engine is created with this object as its
	 * listener.
	 */
	private LinphoneManager(Context c) throws LinphoneCoreException {
		mServiceContext = c;
		mAudioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
		mIncallWakeLock = ((PowerManager) c.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cti:incall");
		mIncallWakeLock.setReferenceCounted(false);
		LinphoneCoreFactory.instance().setDebugMode(LinphonePreferences.instance().isDebugEnabled(), c.getString(R.string.app_name));
		mLc = LinphoneCoreFactory.instance().createLinphoneCore(this, c);
		mLc.enableVideo(true, true);
		try {
			// A failed font load is only logged and leaves font_awesome as it was, null on the
			// first start.
			font_awesome = Typeface.createFromAsset(c.getAssets(), "fontawesome-webfont.ttf");
		} catch (Exception e) {
			Log.e("font_awesome not loaded", e);
		}
	}

	/**
	 * Throws a RuntimeException when called a second time without destroy in between, and wraps an
	 * engine creation failure in one.
	 */
	public static synchronized LinphoneManager createAndStart(Context c) {
		if (instance != null)
			throw new RuntimeException("LinphoneManager is already initialized");
		try {
			instance = new LinphoneManager(c);
		} catch (LinphoneCoreException e) {
			throw new RuntimeException(e);
		}
		// The first pass runs on the main looper after the current message; from then on mIterate
		// keeps itself going.
		instance.mHandler.post(instance.mIterate);

		// Must come after instance is set, because the login thread reads instance and does
		// nothing while it is null.
		if (hasStoredLogin())
			authorizeFull();
		return instance;
	}

	/**
	 * Whether a login succeeded before (the login screen unblocks only then), on the login screen
	 * or on AuthenticationActivity (kept by App).
	 */
	static boolean hasStoredLogin() {
		Context context = getContext();
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		// Reads as (own username present and blockIGUI false) or App's credentials present.
		// blockIGUI defaults to true, so a stored username without the flag counts as no login.
		return settings.getString("username", "").length() > 0 && !settings.getBoolean("blockIGUI", true) || App.getInstance().isCredentialsAvailableInPreferences();
	}

	/**
	 * Where the login screen's settings hold no password, the login that App keeps (made on
	 * AuthenticationActivity) becomes theirs, which the PBX and SIP logins read. True if it did.
	 */
	static boolean adoptAccountLogin() {
		Context context = getContext();
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		// Nothing changes when a password is already stored here or App holds no credentials, so a
		// login made on the login screen is never overwritten.
		if (settings.getString("password", "").length() > 0 || !App.getInstance().isCredentialsAvailableInPreferences())
			return false;
		SharedPreferences account = PreferenceManager.getDefaultSharedPreferences(context);
		// App stores host and port as one value: "pbx:8443" gives host "pbx" and port "8443",
		// while a bare "pbx" gets port 443.
		String[] host = account.getString(App.PREF_HOST, "").split(":");
		settings.edit().putString("username", account.getString(App.PREF_USERNAME, "")).putString("password", account.getString(App.PREF_PASSWORD, ""))
				.putString("host", host[0]).putString("hostport", host.length > 1 ? host[1] : "443").putBoolean("blockIGUI", false).commit();
		// Drops the cached host data, since the host has just been rewritten.
		LinphonePreferences.instance().clearHostsData();
		return true;
	}

	/**
	 * Order of tear-down: stop the engine loop first so no pass runs on a destroyed engine, then
	 * stop ringing and the paging streams and free the wake lock, then destroy the engine.
	 * Clearing instance makes getInstance throw afterwards. Does nothing when nothing was created.
	 */
	public static synchronized void destroy() {
		LinphoneManager lm = instance;
		if (lm == null)
			return;
		lm.mHandler.removeCallbacks(lm.mIterate);
		lm.stopRinging();
		lm.clearListenerStreamsPtr();
		lm.wakeLockReleasePhone();
		lm.mLc.destroy();
		instance = null;
	}

	/**
	 * Reads the volatile field once, so the null check and the return see the same object even if
	 * destroy runs at the same time.
	 */
	public static LinphoneManager getInstance() {
		LinphoneManager lm = instance;
		if (lm == null)
			throw new RuntimeException("LinphoneManager should be created before accessed");
		return lm;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static LinphoneCore getLc() {
		return getInstance().mLc;
	}

	/**
	 * The service's context, or the application's before the service runs.
	 */
	public static Context getContext() {
		LinphoneManager lm = instance;
		// Before createAndStart, the application's context serves the preference reads of
		// hasStoredLogin and adoptAccountLogin.
		return lm != null ? lm.mServiceContext : App.getInstance();
	}

	public static PbxHelper getPBX() {
		return pbx;
	}

	// ============================ PBX login ================================

	/**
	 * Logs in to the PBX with the pref_settings_key credentials (App's where they hold none, see
	 * adoptAccountLogin): the user's details and features,
	 * the stored account and the SIP account. Returns 0 on success, 1 for bad credentials, 2 for a
	 * connection or server error. Runs off the UI thread.
	 */
	public static Integer authorizeAdd() {
		// Throws a RuntimeException, outside the try, when the manager is not created.
		LinphoneManager lm = getInstance();
		// The return value is ignored: the settings read below hold either the login screen's
		// login or the one just adopted.
		adoptAccountLogin();
		Context context = getContext();
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		String host = settings.getString("host", "");
		String port = settings.getString("hostport", "443");
		try {
			// Once a step fails the rest are skipped, so mPbxReady becomes true only after the SIP
			// account has been saved.
			UserDetails details = PbxHelper.authenticate(context, username, password, host, port);
			PbxHelper.getUserFeatures(username, password, host, port, details);
			details.transferToSettings(context);
			details.setTimeUpdate(System.currentTimeMillis());
			lm.mDetails = details;

			// Resolves the host to its numeric address on this worker thread; a lookup failure
			// counts as a connection error and returns 2.
			App.getInstance().saveUserCredentials(host, InetAddress.getByName(host).getHostAddress(), username, password, details);
			lm.registerSipAccount();
			lm.mPbxReady = true;
			return 0;
		} catch (CredentialsInvalidException e) {
			Log.e("PBX login refused", e);
			return 1;
		} catch (Exception e) {
			Log.e("PBX login failed", e);
			return 2;
		}
	}

	/**
	 * Logs in again from scratch (the JID or PBX version changed, or the app restarted).
	 */
	public static void authorizeFull() {
		// Runs on a new thread because authorizeAdd does network I/O. startPBX is posted back to
		// the main looper only on success, so after a failure the PBX side stays stopped.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Reads instance when the thread runs, so a destroy before then makes it do
				// nothing.
				final LinphoneManager lm = instance;
				if (lm == null)
					return;
				// Clears mPbxReady and stops chat and paging first, so a startPBX during the login
				// does not bring services up on the old details.
				lm.stopPBX();
				if (authorizeAdd() == 0) {
					lm.mHandler.post(new Runnable() {
						@Override
						public void run() {
							// true makes startPBX reload the paging streams even when some are
							// already listed.
							lm.startPBX(true);
							if (LinphoneActivity.isInstanciated())
								LinphoneActivity.instance().updateSourceSoundNotif();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Replaces the SIP accounts by the user's extension on the PBX host.
	 */
	private void registerSipAccount() throws LinphoneCoreException {
		LinphonePreferences prefs = LinphonePreferences.instance();
		// Deletes from the last index down, so the indices still to delete do not shift.
		for (int n = prefs.getAccountCount() - 1; n >= 0; n--)
			prefs.deleteAccount(n);
		Context context = getContext();
		String host = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE).getString("host", "");
		// The SIP login uses the extension and SIP password from the PBX details, not the PBX
		// username and password.
		new LinphonePreferences.AccountBuilder(mLc)
			.setUsername(mDetails.getExtension())
			.setDomain(host)
			.setPassword(mDetails.getPassword())
			.saveNewAccount();
	}

	public boolean isPBXReady() {
		return mPbxReady;
	}

	public void startPBX() {
		startPBX(false);
	}

	/**
	 * Brings up what depends on the login: SIP registration, the chat service, paging groups and
	 * BLF keys. Without a login since the start, logs in first.
	 */
	public void startPBX(final boolean isNewLogin) {
		// Called from another thread, it re-posts itself on the main looper with the same flag and
		// returns here.
		if (Looper.myLooper() != Looper.getMainLooper()) { // e.g. from the network listener's timer
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					startPBX(isNewLogin);
				}
			});
			return;
		}
		// Without a login, start one if a login is stored. authorizeFull calls startPBX(true) when
		// it succeeds, so this call stops here.
		if (!mPbxReady) {
			if (hasStoredLogin())
				authorizeFull();
			return;
		}
		LinphoneProxyConfig cfg = mLc.getDefaultProxyConfig();
		// With no default account, one is created; an existing account is re-registered only when
		// it is neither registered nor registering.
		if (cfg == null) {
			try {
				registerSipAccount();
			} catch (LinphoneCoreException e) {
				Log.e("SIP account not created", e);
			}
		} else if (cfg.getState() != RegistrationState.RegistrationOk && cfg.getState() != RegistrationState.RegistrationProgress) {
			mLc.refreshRegisters();
		}

		final App app = App.getInstance();
		// The chat service may be running already or start asynchronously; either way
		// onObserverServiceReady runs once it is up.
		if (app.isObserverServiceReady()) {
			onObserverServiceReady();
		} else {
			app.startObserverService(new SimpleCallback() {
				@Override
				public void done() {
					onObserverServiceReady();
				}
			});
		}
		// Reloading the groups costs a PBX request, so a repeated start that already has streams
		// skips it.
		if (isNewLogin || mListenerStreams.isEmpty())
			startListenerStreams();
		// DSCP and BLF keys depend on the login's details, so each start refreshes them.
		updateDscp();
		subscribeFriendsFKey();
	}

	private void onObserverServiceReady() {
		ObserverService service = App.getInstance().getObserverService();
		// The callback can come after the service has stopped again; a missing service is then
		// ignored.
		if (service == null)
			return;
		service.addPresenceListener(mChatPresenceListener);
		if (LinphoneActivity.isInstanciated())
			LinphoneActivity.instance().bindObserverService();
		// Tells the chat service that the PBX is reachable only while logged in, then syncs the
		// colleagues in the background.
		if (mPbxReady) {
			service.onPBXReachable(mDetails);
			service.getColleaguesDataSource().synchronizeAsync();
		}
		// after the chat service's start, which clears the notifications
		if (LinphoneActivity.isInstanciated())
			LinphoneActivity.instance().autoCheckUpdates();
	}

	/** Keeps isChatOnline: the own presence is a real one, not an error or a connection in progress. */
	private final PresenceListener mChatPresenceListener = new PresenceListener() {
		@Override
		public void onPresenceChanged(Presence presence) {
			isChatOnline = presence != null && !(presence instanceof ErrorPresence) && !(presence instanceof ProgressPresence);
		}
	};

	/**
	 * Leaves SIP registration and the engine's accounts as they are. An error while stopping the
	 * chat service is printed and ignored, so the flags and streams above stay cleared.
	 */
	public void stopPBX() {
		mPbxReady = false;
		isChatOnline = false;
		clearListenerStreamsPtr();
		try {
			App.getInstance().stopObserverService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forgets the engine's accounts and credentials.
	 */
	public void setDefaultLPSettings() {
		mLc.clearProxyConfigs();
		mLc.clearAuthInfos();
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) mServiceContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network counts as disconnected.
		return info != null && info.isConnected();
	}

	public void updateWideband() {
		// PBX request on a worker thread, with the engine setting applied back on the main looper.
		// A failure is only logged and leaves wideband unchanged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String[] login = pbxLogin();
					final boolean wideband = PbxHelper.getWideband(login[0], login[1], login[2], login[3]);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mLc.setWideband(wideband);
						}
					});
				} catch (Exception e) {
					Log.e("Wideband setting not read", e);
				}
			}
		}).start();
	}

	/**
	 * Marks SIP and audio packets with the PBX's DSCP values while the setting says so, else with none.
	 */
	public void updateDscp() {
		// With the setting off, or no details, both markings are set to 0.
		boolean fromPbx = LinphonePreferences.instance().isUseDSCPPBX() && mDetails != null;
		mLc.setSipDscp(fromPbx ? dscp(mDetails.getSipDscp()) : 0);
		mLc.setAudioDscp(fromPbx ? dscp(mDetails.getRtpDscp()) : 0);
	}

	/**
	 * Parses decimal text with surrounding spaces: " 10 " gives 10, while null, empty or
	 * non-numeric text gives 0.
	 */
	private static int dscp(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public void updateUserAgent(UserDetails details) {
		// Only the details' version is used; the agent name is PbxHelper's constant.
		mLc.setUserAgent(PbxHelper.USER_AGENT, details.getVersion());
	}

	/**
	 * Sends the changed features (a JSON diff) to the PBX and stores what the PBX then reports.
	 */
	public void saveUserFeatures(final String jsonFeatures) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String[] login = pbxLogin();
					// Reads the features back after saving, so mDetails and the settings show what
					// the PBX kept. A failure at any step skips the rest.
					PbxHelper.saveUserFeatures(login[0], login[1], login[2], login[3], jsonFeatures);
					PbxHelper.getUserFeatures(login[0], login[1], login[2], login[3], mDetails);
					mDetails.transferToSettings(mServiceContext);
				} catch (Exception e) {
					Log.e("Features not saved", e);
				}
			}
		}).start();
	}

	/**
	 * Drops unsaved feature edits: the settings show the PBX's values again, read anew when the
	 * PBX answers.
	 */
	public void restoreUserFeatures() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Separate try blocks: when the PBX cannot be read, the settings are still reset
				// from the details already held.
				try {
					String[] login = pbxLogin();
					PbxHelper.getUserFeatures(login[0], login[1], login[2], login[3], mDetails);
				} catch (Exception e) {
					Log.e("Features not read", e);
				}
				try {
					mDetails.transferToSettings(mServiceContext);
				} catch (Exception e) {
					Log.e("Features not restored", e);
				}
			}
		}).start();
	}

	/**
	 * {username, password, host, port} for the PbxHelper calls.
	 */
	private String[] pbxLogin() {
		// Username and password come from the stored login; host and port come from
		// LinphonePreferences' current values.
		SharedPreferences settings = mServiceContext.getSharedPreferences(mServiceContext.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		return new String[] { settings.getString("username", ""), settings.getString("password", ""),
				LinphonePreferences.instance().getCurrentHost(), LinphonePreferences.instance().getCurrentPort() };
	}

	// ============================ Paging groups ============================

	/**
	 * Listens (muted) to the user's paging groups.
	 */
	private void startListenerStreams() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String[] login = pbxLogin();
					final List<ListenerPaginStream> streams = PbxHelper.getListenerPagingPorts(login[0], login[1], login[2], login[3]);
					// Streams are built on the main looper, where the engine loop and checkPages
					// run. The old ones are stopped first, so a reload leaves no group with two
					// streams.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							clearListenerStreamsPtr();
							for (ListenerPaginStream lps : streams) {
								// Each group stays muted until checkPages sees a page arriving.
								lps.isMute = true;
								lps.streamPtr = mLc.createAudioStream(lps.listenPort, lps.listenPort, PAGING_ADDRESS);
								mLc.audioStreamStartBroadcastListen(lps.streamPtr, true);
								mListenerStreams.add(lps);
							}
						}
					});
				} catch (Exception e) {
					Log.e("Paging groups not read", e);
				}
			}
		}).start();
	}

	/**
	 * A page that starts on a group announces its stream as an incoming call (the calls screen
	 * listens to it when no call runs); a page that ends takes it off the calls.
	 */
	private void checkPages() {
		// Runs on every engine pass. A stream whose receiving state matches its membership in
		// mPaged is left alone; only an edge, a page starting or ending, updates the stream and
		// notifies listeners.
		for (ListenerPaginStream lps : mListenerStreams) {
			// A cleared stream (pointer 0) counts as not receiving and is not queried.
			boolean receiving = lps.streamPtr != 0 && mLc.audioStreamIsReceiving(lps.streamPtr);
			if (receiving == mPaged.contains(lps))
				continue;
			if (receiving) {
				// Page start: the stream is unmuted, marked incoming and given its start time, so
				// it is announced as an incoming call.
				mPaged.add(lps);
				lps.isMute = false;
				lps.isIncoming = true;
				lps.startedTime = System.currentTimeMillis();
			} else {
				mPaged.remove(lps);
				// A start time of 0 means the stream was already reset; it is then dropped from
				// mPaged without telling the listeners.
				if (lps.startedTime == 0)
					continue;
				// A stream whose incoming flag was cleared has been playing; it is stopped and a
				// new muted listener takes its place on the same port.
				if (!lps.isIncoming) {
					mLc.audioStreamStop(lps.streamPtr);
					lps.streamPtr = mLc.createAudioStream(lps.listenPort, lps.listenPort, PAGING_ADDRESS);
					mLc.audioStreamStartBroadcastListen(lps.streamPtr, true);
				}
				lps.isMute = true;
				lps.isIncoming = true;
				lps.startedTime = 0;
			}
			// Listeners get the stream itself as the call, with an empty message.
			for (LinphoneSimpleListener listener : simpleListeners) {
				if (listener instanceof LinphoneOnCallStateChangedListener)
					((LinphoneOnCallStateChangedListener) listener).onCallStateChanged(lps, lps.getState(), "");
			}
		}
	}

	/**
	 * Stops every stream that has one and zeroes its pointer, then empties both lists, so
	 * checkPages sees nothing until startListenerStreams fills them again.
	 */
	public void clearListenerStreamsPtr() {
		for (ListenerPaginStream lps : mListenerStreams) {
			if (lps.streamPtr != 0)
				mLc.audioStreamStop(lps.streamPtr);
			lps.streamPtr = 0;
		}
		mListenerStreams.clear();
		mPaged.clear();
	}

	/**
	 * Paging streams that are playing (answered) or announcing a page.
	 */
	public List<ListenerPaginStream> getListenerPagingsAlive() {
		// A new list on each call, built from the streams that report themselves alive.
		List<ListenerPaginStream> alive = new ArrayList<ListenerPaginStream>();
		for (ListenerPaginStream lps : mListenerStreams) {
			if (lps.isRunningStreamAlive())
				alive.add(lps);
		}
		return alive;
	}

	// ============================ BLF keys =================================

	private void subscribeFriendsFKey() {
		// Old subscriptions go first, so repeated starts do not add the same friend twice.
		clearFriendsFKey();
		// Without a default SIP account there is no domain to build addresses from, so nothing is
		// subscribed.
		String domain = mLc.getDefaultProxyConfig() != null ? mLc.getDefaultProxyConfig().getDomain() : null;
		if (domain == null)
			return;
		// Iterates a copy of the shared key list. Only colleague keys are subscribed: value 201 on
		// domain pbx becomes sip:201@pbx.
		for (PbxHelper.FunctionKey fk : new ArrayList<PbxHelper.FunctionKey>(PbxHelper.functionKey)) {
			if (!Colleague.F_KEY_COLLEAGUE.equals(fk.keyType))
				continue;
			LinphoneFriend lf = LinphoneCoreFactory.instance().createLinphoneFriend("sip:" + fk.value + "@" + domain);
			if (lf == null)
				continue;
			mLc.addFriend(lf);
			mFriendsFKey.add(lf);
		}
	}

	public static void clearFriendsFKey() {
		LinphoneManager lm = instance;
		if (lm != null) {
			for (LinphoneFriend lf : lm.mFriendsFKey)
				lm.mLc.removeFriend(lf);
			lm.mFriendsFKey.clear();
		}
		// The list of presences not yet shown is cleared even when the manager is gone.
		functionalKeyStatList.clear();
	}

	// ============================ Calls ====================================

	/** Engine calls, in creation order (newest last). */
	public static LinphoneCall[] getCallsLp() {
		return getLc().getCalls();
	}

	public static int getCallsNbLp() {
		return getLc().getCallsNb();
	}

	/** What the calls gallery shows: engine calls, then the live paging streams. */
	public static LinphoneCall[] getCalls() {
		// Copies the engine array into a growable list so that the live paging streams can be
		// appended after the engine calls.
		List<LinphoneCall> calls = new ArrayList<LinphoneCall>(Arrays.asList(getCallsLp()));
		calls.addAll(getInstance().getListenerPagingsAlive());
		return calls.toArray(new LinphoneCall[calls.size()]);
	}

	public static int getCallsNb() {
		// Builds the whole array each time, paging streams included. stopMicroPhone and callState
		// use it to tell whether any call remains.
		return getCalls().length;
	}

	/** An ended call, with nothing left to show (null is none: the calls screen still shows ringing or held calls). */
	public static boolean isIgnoreCall(LinphoneCall call) {
		if (call == null)
			return false;
		State state = call.getState();
		return state == State.CallEnd || state == State.CallReleased || state == State.Error;
	}

	public static boolean isActiveCall() {
		for (LinphoneCall call : getCallsLp()) {
			if (LinphoneUtils.isCallEstablished(call))
				return true;
		}
		return false;
	}

	public static boolean isIncomingCall() {
		for (LinphoneCall call : getCallsLp()) {
			if (call.getState() == State.IncomingReceived)
				return true;
		}
		return false;
	}

	public static boolean isRunningActiveCall() {
		for (LinphoneCall call : getCallsLp()) {
			if (LinphoneUtils.isCallRunning(call))
				return true;
		}
		return false;
	}

	public static LinphoneCallParams getRemoteParam(LinphoneCall call) {
		return call == null ? null : call.getRemoteParams();
	}

	/** A copy of the call's current params, to change and pass to updateCall. */
	public static LinphoneCallParams getLocalParam(LinphoneCall call) {
		return call == null ? null : call.getCurrentParamsCopy();
	}

	public static boolean getVideoEnabledLocal(LinphoneCall call) {
		LinphoneCallParams params = getLocalParam(call);
		return params != null && params.getVideoEnabled();
	}

	/** Whether the current call receives video. */
	public static boolean isRecvVideo() {
		// No current call gives null params and so false.
		LinphoneCallParams params = getLocalParam(getLc().getCurrentCall());
		return params != null && params.getVideoEnabled()
				&& (params.getVideoDirection() == MediaDirection.RecvOnly || params.getVideoDirection() == MediaDirection.SendRecv);
	}

	public static void addListener(LinphoneSimpleListener listener) {
		// Adding a listener that is already present does nothing.
		if (!simpleListeners.contains(listener))
			simpleListeners.add(listener);
	}

	public static void removeListener(LinphoneSimpleListener listener) {
		simpleListeners.remove(listener);
	}

	public void newOutgoingCall(String to, String displayName) {
		// A null or empty target is ignored. A string the engine cannot turn into an address is
		// logged and dropped, so no call starts.
		if (to == null || to.length() == 0)
			return;
		LinphoneAddress address = mLc.interpretUrl(to);
		if (address == null) {
			Log.e("Not a callable address: " + to);
			return;
		}
		if (displayName != null)
			address.setDisplayName(displayName);
		inviteAddress(address);
	}

	public void inviteAddress(LinphoneAddress address) {
		try {
			// Default params, with video set from the preferences.
			LinphoneCallParams params = mLc.createCallParams(null);
			params.setVideoEnabled(LinphonePreferences.instance().shouldInitiateVideoCall());
			mLc.inviteAddressWithParams(address, params);
		} catch (LinphoneCoreException e) {
			Log.e("Call not placed", e);
		}
	}

	public boolean acceptCall(LinphoneCall call) {
		try {
			mLc.acceptCall(call);
			return true;
		} catch (LinphoneCoreException e) {
			Log.e("Call not accepted", e);
			return false;
		}
	}

	public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
		try {
			mLc.acceptCallWithParams(call, params);
			return true;
		} catch (LinphoneCoreException e) {
			Log.e("Call not accepted", e);
			return false;
		}
	}

	public boolean acceptCallIfIncomingPending() {
		// Accepts only the first ringing call found, in engine order, oldest first.
		for (LinphoneCall call : getCallsLp()) {
			if (call.getState() == State.IncomingReceived)
				return acceptCall(call);
		}
		return false;
	}

	// ============================ Engine events ============================

	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, State state, String message) {
		Log.i("Call state: " + state + " (" + message + ")");
		LinphoneService service = LinphoneService.instance();
		// A call start in either direction arms the Bluetooth switch and keeps the CPU awake until
		// the last call ends.
		if (state == State.IncomingReceived || state == State.OutgoingInit) {
			mNeedSwitchSource = true;
			mIncallWakeLock.acquire();
		}
		if (state == State.IncomingReceived) {
			// Only a lone incoming call rings; one that arrives during another call does not start
			// the ringtone.
			if (lc.getCallsNb() == 1)
				startRinging();
			if (service != null) {
				LinphoneAddress from = call.getRemoteAddress();
				// Shows the caller's display name when one was sent, otherwise the user part of
				// the address.
				service.showAnswerNotification(from.getDisplayName() != null ? from.getDisplayName() : from.getUserName());
				// The service is not asked to act on the incoming call while the main screen is
				// paused and isDnBringForeground is on.
				if (!(LinphoneActivity.isPaused && LinphonePreferences.instance().isDnBringForeground()))
					service.onIncomingReceived();
			}
		} else if (mIsRinging && !isIncomingCall()) {
			stopRinging();
		}
		// Communication audio mode starts with an outgoing call or when any call connects.
		if (state == State.OutgoingInit || state == State.Connected) {
			startMicroPhone();
		}
		// Applies when the remote adds video, new-video-call mode is off, local video is off and
		// no conference runs.
		if (state == State.CallUpdatedByRemote && !LinphoneActivity.isNewVideoCallMode() && call.getRemoteParams().getVideoEnabled()
				&& !getVideoEnabledLocal(call) && !lc.isInConference()) {
			// the calls screen asks the user (accept_call_update_dialog) and answers later
			try {
				lc.deferCallUpdate(call);
			} catch (LinphoneCoreException e) {
				Log.e("Call update not deferred", e);
			}
		}
		// Audio moves to Bluetooth on connect only while the switch is still armed and the
		// Bluetooth source is on.
		if (state == State.Connected && mNeedSwitchSource && LinphoneActivity.isBTSourceOn())
			BluetoothManager.getInstance().routeAudioToBluetooth(false);
		// Runs on every state change, so the answer notification goes as soon as no incoming call
		// is left.
		if (service != null && !isIncomingCall())
			service.removeAnswerNotification();
		// Audio mode and wake lock are released only when the count, paging streams included, has
		// reached zero.
		if ((state == State.CallEnd || state == State.CallReleased || state == State.Error) && getCallsNb() == 0) {
			stopMicroPhone();
			wakeLockReleasePhone();
		}

		// Listeners hear the state after the ringing, notification and audio updates above.
		for (LinphoneSimpleListener listener : simpleListeners) {
			if (listener instanceof LinphoneOnCallStateChangedListener)
				((LinphoneOnCallStateChangedListener) listener).onCallStateChanged(call, state, message);
		}
	}

	@Override
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, RegistrationState state, String message) {
		Log.i("Registration state: " + state + " (" + message + ")");
		if (LinphoneActivity.isInstanciated())
			LinphoneActivity.instance().onRegistrationStateChanged(state);
	}

	@Override
	public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) {
		// Queued for ChatContactsFragment, which is then told that presence arrived.
		functionalKeyStatList.add(lf);
		ChatContactsFragment.onNotifyPresenceReceived();
	}

	@Override
	public void messageWaiting(LinphoneCore lc, int newMessages) {
		LinphoneService service = LinphoneService.instance();
		if (service != null)
			service.showVoiceMailNotification(newMessages);
	}

	@Override
	public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {
		for (LinphoneSimpleListener listener : simpleListeners) {
			if (listener instanceof LinphoneOnCallEncryptionChangedListener)
				((LinphoneOnCallEncryptionChangedListener) listener).onCallEncryptionChanged(call, encrypted, authenticationToken);
		}
	}

	// ============================ Ringing and audio ========================

	private void startRinging() {
		// Returns at once when already ringing, so a second call neither restarts the sound nor
		// the vibration.
		if (mIsRinging)
			return;
		mIsRinging = true;
		try {
			int ringerMode = mAudioManager.getRingerMode();
			// Vibrate mode only vibrates and normal mode only plays the ringtone; silent mode does
			// neither, yet mIsRinging still becomes true.
			if (ringerMode == AudioManager.RINGER_MODE_VIBRATE)
				mVibrator.vibrate(VIBRATE_PATTERN, 1);
			if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
				mRingtone = RingtoneManager.getRingtone(mServiceContext, Settings.System.DEFAULT_RINGTONE_URI);
				if (mRingtone != null) {
					// A negative stored source means none was chosen, so the ring stream is used.
					int source = LinphonePreferences.instance().getRingtoneSource();
					mRingtone.setStreamType(source >= 0 ? source : AudioManager.STREAM_RING);
					mRingtone.play();
				}
			}
		} catch (Exception e) {
			// Any failure is logged and the call goes on without sound; mIsRinging stays true, so
			// stopRinging still resets it.
			Log.e("Cannot ring", e);
		}
	}

	/** Silences the ringtone; the call keeps ringing. */
	public void muteRinging() {
		if (mRingtone != null)
			mRingtone.stop();
		mRingtone = null;
		mVibrator.cancel();
	}

	public void stopRinging() {
		muteRinging();
		mIsRinging = false;
	}

	public boolean isRinging() {
		return mIsRinging;
	}

	/**
	 * Plays the key's tone locally (stopped by LinphoneCore.stopDtmf) when key tones are on.
	 */
	public void playDtmf(ContentResolver r, char dtmf) {
		try {
			// A system key-tone setting of 0 turns tones off; a missing setting counts as on. The
			// app's own DTMF setting must also allow it.
			if (Settings.System.getInt(r, Settings.System.DTMF_TONE_WHEN_DIALING) == 0)
				return;
		} catch (Settings.SettingNotFoundException e) {
			// default: tones on
		}
		if (!LinphonePreferences.instance().getAudDTMF())
			return;
		mLc.playDtmf(dtmf, -1);
	}

	/** Opens the call audio path (voice communication mode). */
	public void startMicroPhone() {
		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	/** Closes it again when no call needs it. */
	public void stopMicroPhone() {
		// Checks the count, paging streams included, so that one ending call does not reset the
		// mode while another call or page is live.
		if (getCallsNb() <= 0)
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
	}

	public void routeAudioToSpeaker() {
		// A call on the Bluetooth route is taken off it first, so that the speaker carries it.
		if (BluetoothManager.getInstance().isUsingBluetoothAudioRoute())
			BluetoothManager.getInstance().disableBluetoothSCO();
		mAudioManager.setSpeakerphoneOn(true);
		mLc.enableSpeaker(true);
	}

	public void routeAudioToReceiver() {
		mAudioManager.setSpeakerphoneOn(false);
		mLc.enableSpeaker(false);
	}

	public void setVolume(int level) {
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		// Clamps the level to the voice-call maximum: 20 on a device whose maximum is 15 sets 15.
		// Flags 0 show no volume UI.
		mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, Math.min(level, max), 0);
	}

	/** The handset was used: the call stays off the Bluetooth headset. */
	public void clearNeedSwitchSource() {
		mNeedSwitchSource = false;
	}

	public void wakeLockReleasePhone() {
		// Does nothing when the lock is not held, so it can run after every call end and in
		// destroy.
		if (mIncallWakeLock.isHeld())
			mIncallWakeLock.release();
	}

	// ============================ Presence =================================

	public void changeStatusToOnThePhone() {
		// Shows "talking" only while a call or page is counted; changeStatusToOnline clears it
		// only when none is.
		if (getCallsNb() > 0)
			setOwnDeviceShow("talking");
	}

	public void changeStatusToOnline() {
		if (getCallsNb() <= 0)
			setOwnDeviceShow(null);
	}

	private void setOwnDeviceShow(String deviceShow) {
		ObserverService service = App.getInstance().getObserverService();
		// Nothing changes without a connected chat service, or when the own presence is missing or
		// an error.
		if (service == null || !service.isXmppConnected())
			return;
		Presence presence = service.getPresence();
		if (presence == null || presence instanceof ErrorPresence)
			return;
		String current = presence.getDeviceShow();
		// Null-aware comparison, so an unchanged value is not sent again.
		if (deviceShow == null ? current == null : deviceShow.equals(current))
			return;
		presence.setDeviceShow(deviceShow);
		service.setPresence(presence);
	}

	/**
	 * Name of the colleague with this address's extension, or null.
	 */
	public String getRosterName(String sipUri) {
		try {
			// Looks the colleague up by the address's username; a failing lookup gives null, as an
			// unknown colleague does.
			Colleague colleague = ColleaguesDataSource.getInstance(mServiceContext).getColleague(LinphoneUtils.getUsernameFromAddress(sipUri));
			return colleague != null ? colleague.getName() : null;
		} catch (Exception e) {
			return null;
		}
	}
}
