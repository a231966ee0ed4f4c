/*
 * Gives the rest of the app one typed access point for settings kept in three stores: the PBX
 * login file, the default preferences, and the SIP engine's proxy configs and auth infos. Every
 * getter reads its store again on each call, and every setter writes through with apply(), so no
 * copy of a value is held here except the resolved PBX host and port. Methods that need the engine
 * reach it through LinphoneManager; when the manager is not instantiated they fall back to 0,
 * null, -1 or false instead of throwing. A few setters also push the new value straight to the
 * running engine.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.belribex.PbxHelper;
import com.belribex.UserDetails;
import com.belribex.cti.App;
import com.belribex.cti.ChatFragment;
import com.belribex.cti2.R;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Typed access to the settings. The PBX login (username, password, host, hostport) lives in the
 * R.string.pref_settings_key file; the app's own settings and per-account state live in the default
 * preferences; the SIP account lives in the engine's proxy configs and auth infos.
 */
public class LinphonePreferences {
	/**
	 * Key prefixes with the extension or username appended, so one record is kept per peer;
	 * removeKeysStartingWith clears a whole family by its prefix.
	 */
	private static final String KEY_HISTORY_SYNC = "history_sync_";
	private static final String KEY_DISPLAYED = "displayed_";
	private static final String KEY_HISTORY_USERS = "history_exchanged_users";

	/**
	 * Created lazily by instance() and kept for the life of the process, so the host cache below
	 * is shared by all callers.
	 */
	private static LinphonePreferences instance;

	/**
	 * P-Asserted-Identity names by SIP address, cleared on an account change.
	 */
	public static HashMap<String, String> cachePai = new HashMap<String, String>();

	/**
	 * Cached result of resolveHost; a null host means the cache must be rebuilt.
	 */
	private String currentHost, currentPort;
	/**
	 * Failover state that the cached host and port were computed for; a change in it invalidates
	 * the cache.
	 */
	private boolean currentFailover;

	/**
	 * Synchronized so two threads calling first at the same time cannot create two instances.
	 */
	public static synchronized LinphonePreferences instance() {
		if (instance == null) {
			instance = new LinphonePreferences();
		}
		return instance;
	}

	private LinphonePreferences() {
	}

	/**
	 * Uses the manager's context while the manager runs and the application instance otherwise, so
	 * preferences can be read before the engine starts.
	 */
	private static Context getContext() {
		if (LinphoneManager.isInstanciated()) {
			return LinphoneManager.getContext();
		}
		return App.getInstance();
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(getContext());
	}

	/**
	 * Login values such as host and hostport are read from this named private file, not from the
	 * default preferences.
	 */
	private SharedPreferences getLoginPrefs() {
		Context context = getContext();
		return context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when the manager is not running; every account method checks for this.
	 */
	private static LinphoneCore getLc() {
		return LinphoneManager.isInstanciated() ? LinphoneManager.getLc() : null;
	}

	/**
	 * apply() writes asynchronously, so a value read back right after a put is already visible in
	 * memory even if it is not yet on disk.
	 */
	private void putBoolean(String key, boolean value) {
		getPrefs().edit().putBoolean(key, value).apply();
	}

	private void putString(String key, String value) {
		getPrefs().edit().putString(key, value).apply();
	}

	/**
	 * Writes the pending changes to disk now.
	 */
	public void commit() {
		// Commits a new, empty editor; the values themselves were already queued by the apply()
		// calls in the setters.
		getPrefs().edit().commit();
	}

	// PBX host and sessions

	/**
	 * The PBX host in use: the login host, or the first failover address while the manager is in
	 * failover. The result is kept until the failover state changes or clearHostsData().
	 */
	public String getCurrentHost() {
		// Resolves lazily, so a failover switch in the manager shows up on the next read without
		// anyone calling clearHostsData().
		resolveHost();
		return currentHost;
	}

	public String getCurrentPort() {
		resolveHost();
		return currentPort;
	}

	/**
	 * Rebuilds the cache only when it is empty or the failover flag differs from the one it was
	 * built for. Example: the login stores host A and no port, and the manager enters failover
	 * with failover IPs [B, C] and ports [5061]. The result is host B, port 5061. Outside failover
	 * the result is host A with the default port 443.
	 */
	private void resolveHost() {
		boolean failover = LinphoneManager.isInstanciated() && LinphoneManager.getInstance().isFailover;
		// Returning here keeps repeated calls from reading the login file each time.
		if (currentHost != null && failover == currentFailover) {
			return;
		}
		currentFailover = failover;
		String host = getLoginPrefs().getString("host", "");
		String port = getLoginPrefs().getString("hostport", "443");
		// If failover is on but the details hold no failover IPs, the login host and port are
		// kept. A failover IP without a matching port also keeps the login port.
		if (failover) {
			UserDetails details = LinphoneManager.getInstance().mDetails;
			if (details != null && details.getFailoversIPs() != null && !details.getFailoversIPs().isEmpty()) {
				host = details.getFailoversIPs().get(0);
				List<String> ports = details.getFailoversPORTs();
				if (ports != null && !ports.isEmpty()) {
					port = ports.get(0);
				}
			}
		}
		currentHost = host;
		currentPort = port;
	}

	/**
	 * Forces the next getCurrentHost or getCurrentPort call to read the login file again, for
	 * example after the login values change.
	 */
	public void clearHostsData() {
		currentHost = null;
		currentPort = null;
	}

	public String getPBXPhpSessid() {
		return getPrefs().getString("pbx_phpsessid", null);
	}

	public void setPBXPhpSessid(String id) {
		putString("pbx_phpsessid", id);
	}

	public String getFileServerPhpSessid() {
		return getPrefs().getString("fs_phpsessid", null);
	}

	public void setFileServerPhpSessid(String id) {
		putString("fs_phpsessid", id);
	}

	/**
	 * Own XMPP JID, from the details of the logged-in user.
	 */
	public String getJid() {
		// Null when the manager is not running or no user details have been loaded yet.
		UserDetails details = LinphoneManager.isInstanciated() ? LinphoneManager.getInstance().mDetails : null;
		return details == null ? null : details.getJid();
	}

	/**
	 * Version of the PBX the user is logged in to, or "".
	 */
	public String getPBXVersion() {
		UserDetails details = LinphoneManager.isInstanciated() ? LinphoneManager.getInstance().mDetails : null;
		return details == null || details.getVersion() == null ? "" : details.getVersion();
	}

	// SIP accounts (engine proxy configs)

	public int getAccountCount() {
		// Account indexes used below are positions in this engine list, so they are valid only
		// while the list is unchanged.
		LinphoneCore lc = getLc();
		return lc == null ? 0 : lc.getProxyConfigList().length;
	}

	private LinphoneProxyConfig getProxyConfig(int n) {
		LinphoneCore lc = getLc();
		if (lc == null) {
			return null;
		}
		LinphoneProxyConfig[] cfgs = lc.getProxyConfigList();
		// An index out of range gives null rather than an exception.
		return n >= 0 && n < cfgs.length ? cfgs[n] : null;
	}

	/**
	 * Matches credentials by the username taken from the account's SIP identity and returns the
	 * first auth info with that username. It returns null when there is no match.
	 */
	private LinphoneAuthInfo getAuthInfo(int n) {
		String username = getAccountUsername(n);
		LinphoneCore lc = getLc();
		if (username == null || lc == null) {
			return null;
		}
		for (LinphoneAuthInfo info : lc.getAuthInfosList()) {
			if (username.equals(info.getUsername())) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Compares by reference against the engine's default config. It returns -1 when there is no
	 * engine, no default, or the default is not in the list.
	 */
	public int getDefaultAccountIndex() {
		LinphoneCore lc = getLc();
		if (lc == null || lc.getDefaultProxyConfig() == null) {
			return -1;
		}
		LinphoneProxyConfig[] cfgs = lc.getProxyConfigList();
		for (int i = 0; i < cfgs.length; i++) {
			if (cfgs[i] == lc.getDefaultProxyConfig()) {
				return i;
			}
		}
		return -1;
	}

	public String getAccountDomain(int n) {
		LinphoneProxyConfig cfg = getProxyConfig(n);
		return cfg == null ? null : cfg.getDomain();
	}

	public String getAccountUsername(int n) {
		LinphoneProxyConfig cfg = getProxyConfig(n);
		return cfg == null ? null : LinphoneUtils.getUsernameFromAddress(cfg.getIdentity());
	}

	public String getAccountPassword(int n) {
		LinphoneAuthInfo info = getAuthInfo(n);
		return info == null ? null : info.getPassword();
	}

	/**
	 * Removes SIP account n with its credentials; the others are kept in their order.
	 */
	public void deleteAccount(int n) {
		LinphoneCore lc = getLc();
		LinphoneProxyConfig removed = getProxyConfig(n);
		if (removed == null) {
			return;
		}
		// Looked up before the lists are cleared, since getAuthInfo reads the engine's current
		// lists. If it is null, no auth info is dropped.
		LinphoneAuthInfo removedAuth = getAuthInfo(n);
		// The default, the configs and the auth infos are captured first because clearProxyConfigs
		// and clearAuthInfos empty the engine lists. Everything except the removed entries is then
		// added back in the same order.
		LinphoneProxyConfig def = lc.getDefaultProxyConfig();
		LinphoneProxyConfig[] cfgs = lc.getProxyConfigList();
		LinphoneAuthInfo[] infos = lc.getAuthInfosList();
		lc.clearProxyConfigs();
		lc.clearAuthInfos();
		// Auth infos are restored before the proxy configs so that credentials are present again
		// when each config is re-added.
		for (LinphoneAuthInfo info : infos) {
			if (info != removedAuth) {
				lc.addAuthInfo(info);
			}
		}
		for (LinphoneProxyConfig cfg : cfgs) {
			if (cfg == removed) {
				continue;
			}
			try {
				lc.addProxyConfig(cfg);
				// The default is set again only if it was not the removed account. If the removed
				// account was the default, no default is set here.
				if (cfg == def) {
					lc.setDefaultProxyConfig(cfg);
				}
			} catch (LinphoneCoreException e) {
				// A config the engine refuses is logged and left out, and the loop continues with
				// the remaining accounts.
				Log.e(e);
			}
		}
	}

	public void setPushNotificationEnabled(boolean enable) {
		putBoolean("push_notification", enable);
	}

	/**
	 * Marks the login wizard as done.
	 */
	public void firstLaunchSuccessful() {
		putBoolean("first_launch", false);
	}

	/**
	 * Builds a SIP account and saves it in the engine as the default one.
	 */
	public static class AccountBuilder {
		private final LinphoneCore lc;
		private String username, domain, password, proxy, expires;
		private LinphoneAddress.TransportType transport;
		private boolean outboundProxy;

		public AccountBuilder(LinphoneCore lc) {
			this.lc = lc;
		}

		public AccountBuilder setUsername(String username) {
			this.username = username;
			return this;
		}

		public AccountBuilder setDomain(String domain) {
			this.domain = domain;
			return this;
		}

		public AccountBuilder setPassword(String password) {
			this.password = password;
			return this;
		}

		public AccountBuilder setProxy(String proxy) {
			this.proxy = proxy;
			return this;
		}

		public AccountBuilder setTransport(LinphoneAddress.TransportType transport) {
			this.transport = transport;
			return this;
		}

		public AccountBuilder setExpires(String expires) {
			this.expires = expires;
			return this;
		}

		public AccountBuilder setOutboundProxyEnabled(boolean enabled) {
			this.outboundProxy = enabled;
			return this;
		}

		/**
		 * Example: username 100, domain d, no proxy, transport TCP. The identity becomes sip:100@d
		 * and the proxy becomes sip:d;transport=tcp. For UDP or a null transport no transport
		 * parameter is added. With the outbound proxy enabled, the same URI is also passed as the
		 * route.
		 */
		public void saveNewAccount() throws LinphoneCoreException {
			if (username == null || domain == null || username.length() == 0 || domain.length() == 0) {
				throw new LinphoneCoreException("username and domain are needed");
			}
			LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
			String identity = "sip:" + username + "@" + domain;
			// An empty or missing proxy falls back to the domain, and a missing sip: scheme is
			// added. A proxy already starting with sip: is kept as typed.
			String proxyUri = proxy == null || proxy.length() == 0 ? domain : proxy;
			if (!proxyUri.startsWith("sip:")) {
				proxyUri = "sip:" + proxyUri;
			}
			if (transport == LinphoneAddress.TransportType.LinphoneTransportTcp) {
				proxyUri += ";transport=tcp";
			} else if (transport == LinphoneAddress.TransportType.LinphoneTransportTls) {
				proxyUri += ";transport=tls";
			}
			LinphoneProxyConfig cfg = factory.createProxyConfig(identity, proxyUri, outboundProxy ? proxyUri : null, true);
			// A non-numeric expires value is logged and the config keeps the expiry it was created
			// with. An empty value is skipped without a log.
			if (expires != null && expires.length() > 0) {
				try {
					cfg.setExpires(Integer.parseInt(expires));
				} catch (NumberFormatException e) {
					Log.e(e);
				}
			}
			// Credentials are added before the config, and the new config then replaces any
			// previous default account.
			lc.addAuthInfo(factory.createAuthInfo(username, password, null, domain));
			lc.addProxyConfig(cfg);
			lc.setDefaultProxyConfig(cfg);
		}
	}

	// Audio

	public String getHeadphonesMicGain() {
		return getPrefs().getString("headphones_mic_gain", "0");
	}

	public void setHeadphonesMicGain(String gain) {
		putString("headphones_mic_gain", gain);
	}

	/**
	 * Handset microphone gain in tenths of dB (the engine gets it divided by 10).
	 */
	public float getHandsetMicGainF() {
		// The stored float is read back as is; the default comes from LinphoneUtils when nothing
		// has been saved yet.
		return getPrefs().getFloat("handset_mic_gain", LinphoneUtils.startMicGain());
	}

	public void setHandsetMicGainF(float gain) {
		getPrefs().edit().putFloat("handset_mic_gain", gain).apply();
	}

	public float getHeadsetMicGainF() {
		// Defaults to -20 when no headset gain has been saved.
		return getPrefs().getFloat("headset_mic_gain", -20);
	}

	public void setHeadsetMicGainF(float gain) {
		getPrefs().edit().putFloat("headset_mic_gain", gain).apply();
	}

	public int getJittComp() {
		return getPrefs().getInt("jitt_comp", 0);
	}

	public void setJittComp(int ms) {
		getPrefs().edit().putInt("jitt_comp", ms).apply();
	}

	public boolean isEUVolumeLimit() {
		return getPrefs().getBoolean("eu_volume_limit", false);
	}

	public void setEUVolumeLimit(boolean enable) {
		putBoolean("eu_volume_limit", enable);
	}

	public boolean getEchoCancel() {
		return getPrefs().getBoolean("echo_cancellation", false);
	}

	public void setEchoCancel(boolean enable) {
		putBoolean("echo_cancellation", enable);
	}

	public boolean getEchoLimiter() {
		return getPrefs().getBoolean("echo_limiter", false);
	}

	public void setEchoLimiter(boolean enable) {
		putBoolean("echo_limiter", enable);
	}

	public boolean getSipStl() {
		return getPrefs().getBoolean("sip_stl", false);
	}

	public void setSipStl(boolean enable) {
		putBoolean("sip_stl", enable);
	}

	public boolean getAudDTMF() {
		return getPrefs().getBoolean("audible_dtmf", true);
	}

	public void setAudDTMF(boolean enable) {
		putBoolean("audible_dtmf", enable);
	}

	public boolean isUseDSCPPBX() {
		return getPrefs().getBoolean("use_dscp_from_pbx", true);
	}

	/**
	 * Besides saving the flag, it makes the running manager re-apply its DSCP settings
	 * immediately. When the manager is not running, the flag only takes effect at its next start.
	 */
	public void setUseDSCPPBX(boolean enable) {
		putBoolean("use_dscp_from_pbx", enable);
		if (LinphoneManager.isInstanciated()) {
			LinphoneManager.getInstance().updateDscp();
		}
	}

	/**
	 * Stream the ringtone plays on: AudioManager.STREAM_MUSIC (headset), STREAM_VOICE_CALL
	 * (speaker) or -2 (both).
	 */
	public int getRingtoneSource() {
		return getPrefs().getInt("ringtone_source", AudioManager.STREAM_VOICE_CALL);
	}

	public void setRingtoneSource(int source) {
		getPrefs().edit().putInt("ringtone_source", source).apply();
	}

	/**
	 * Any value other than the two stream constants, such as -2, gives the combined "headset +
	 * speaker" label.
	 */
	public CharSequence getRingtoneSourceString(Context context) {
		int source = getRingtoneSource();
		if (source == AudioManager.STREAM_MUSIC) {
			return context.getString(R.string.headset);
		} else if (source == AudioManager.STREAM_VOICE_CALL) {
			return context.getString(R.string.speaker);
		}
		return context.getString(R.string.headset) + " + " + context.getString(R.string.speaker);
	}

	/**
	 * Falls back to the system default ringtone URI when nothing has been saved under the key, so
	 * callers never receive null.
	 */
	private Uri getRingtone(String key) {
		String uri = getPrefs().getString(key, null);
		return uri == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) : Uri.parse(uri);
	}

	public Uri getRingtoneExternal(Context context) {
		return getRingtone("ringtone_external");
	}

	public void setRingtoneExternal(Uri uri) {
		putString("ringtone_external", uri.toString());
	}

	public Uri getRingtoneWhitelist(Context context) {
		return getRingtone("ringtone_whitelist");
	}

	public void setRingtoneWhitelist(Uri uri) {
		putString("ringtone_whitelist", uri.toString());
	}

	public Uri getRingtoneBlacklist(Context context) {
		return getRingtone("ringtone_blacklist");
	}

	public void setRingtoneBlacklist(Uri uri) {
		putString("ringtone_blacklist", uri.toString());
	}

	// Calls and screens

	public boolean isVideoEnabled() {
		// False when the engine is not running, whatever the engine setting was.
		LinphoneCore lc = getLc();
		return lc != null && lc.isVideoEnabled();
	}

	public boolean shouldInitiateVideoCall() {
		return getPrefs().getBoolean("initiate_video_call", false);
	}

	public void setInitiateVideoCall(boolean enable) {
		putBoolean("initiate_video_call", enable);
	}

	public boolean areAnimationsEnabled() {
		return getPrefs().getBoolean("animations", false);
	}

	public void setAnimationsEnabled(boolean enable) {
		putBoolean("animations", enable);
	}

	public boolean isDebugEnabled() {
		return getPrefs().getBoolean("debug", false);
	}

	/**
	 * Applies the new mode to the engine factory right away, tagged with the app name, in addition
	 * to storing it.
	 */
	public void setDebugEnabled(boolean enable) {
		putBoolean("debug", enable);
		LinphoneCoreFactory.instance().setDebugMode(enable, getContext().getString(R.string.app_name));
	}

	public boolean isDnBringForeground() {
		return getPrefs().getBoolean("do_not_bring_to_foreground", false);
	}

	public void setDnBringForeground(boolean enable) {
		putBoolean("do_not_bring_to_foreground", enable);
	}

	/**
	 * Function keys per colleagues page: 4, 18 or 40.
	 */
	public int getBLFPerPage() {
		// Defaults to 40 when nothing has been saved.
		return getPrefs().getInt("blf_per_page", 40);
	}

	public void setBLFPerPage(int n) {
		getPrefs().edit().putInt("blf_per_page", n).apply();
	}

	// Updates

	public String getUpdateSourceOriginal() {
		return getPrefs().getString("update_source", "");
	}

	/**
	 * The update source as a URL: the typed text, with "http://" added when it has no scheme.
	 */
	public String getUpdateSource() {
		String source = getUpdateSourceOriginal().trim();
		if (source.length() > 0 && !source.contains("://")) {
			source = "http://" + source;
		}
		return source;
	}

	public void setUpdateSource(String source) {
		putString("update_source", source);
	}

	public boolean isAutoUpdate() {
		return getPrefs().getBoolean("auto_update", false);
	}

	public void setAutoUpdate(boolean enable) {
		putBoolean("auto_update", enable);
	}

	public boolean isNotifyNewVer() {
		return getPrefs().getBoolean("notify_new_versions", true);
	}

	public void setNotifyNewVer(boolean enable) {
		putBoolean("notify_new_versions", enable);
	}

	public String getLastUpdate() {
		// Stored as a string of milliseconds, with "0" as the value when no update has happened.
		return getPrefs().getString("last_update", "0");
	}

	public void setLastUpdate(String ms) {
		putString("last_update", ms);
	}

	public String getLastUpdateFirmware() {
		return getPrefs().getString("last_update_firmware", "0");
	}

	public void setLastUpdateFirmware(String ms) {
		putString("last_update_firmware", ms);
	}

	public void setLastUpdateBelribexDav(String ms) {
		putString("last_update_dav", ms);
	}

	// Chat

	public boolean isChatNotification() {
		return getPrefs().getBoolean("show_chat_notification", true);
	}

	public void setChatNotification(boolean enable) {
		putBoolean("show_chat_notification", enable);
	}

	/**
	 * Markers mode (XEP-0333 and server-side recents) goes with a server that keeps the chat
	 * history.
	 */
	public static boolean isChatMarkersSupport(Context context) {
		// False when the manager is not running or no user details are loaded yet.
		UserDetails details = LinphoneManager.isInstanciated() ? LinphoneManager.getInstance().mDetails : null;
		return details != null && details.isSaveChatHistory();
	}

	/**
	 * Usernames added to the recent chats during this session.
	 */
	public static List<String> getTempRecents(Context context) {
		// Returns a copy of the map's keys, so the caller can change the list without affecting
		// ChatFragment.
		return new ArrayList<String>(ChatFragment.addNewExt.keySet());
	}

	/**
	 * Whether a displayed marker is still due to the extension: none was recorded after since.
	 */
	public boolean isExtensionNeedSendDisplayed(String extension, long since) {
		// A missing record counts as time 0, so the marker is due for any since of 0 or more. The
		// extension is first reduced to its username, so an address and a bare username share the
		// same key.
		return getPrefs().getLong(KEY_DISPLAYED + LinphoneUtils.getUsernameFromAddress(extension), 0) <= since;
	}

	public void clearExtensionNeedSendDisplayed() {
		removeKeysStartingWith(KEY_DISPLAYED);
	}

	public long getHistoryLastSync(String extension) {
		return getPrefs().getLong(KEY_HISTORY_SYNC + extension, 0);
	}

	public void setHistoryLastSync(String extension, long time) {
		getPrefs().edit().putLong(KEY_HISTORY_SYNC + extension, time).apply();
	}

	public void clearHistoryLastSync() {
		removeKeysStartingWith(KEY_HISTORY_SYNC);
	}

	public Set<String> getHistoryExchangedUsers() {
		// Copied because the set returned by getStringSet must not be modified in place. The copy
		// is what the setter changes and writes back.
		return new HashSet<String>(getPrefs().getStringSet(KEY_HISTORY_USERS, new HashSet<String>()));
	}

	/**
	 * Adding a user who is already present, or removing one who is absent, rewrites the same set
	 * without error.
	 */
	public void setHistoryExchangedUsers(String username, boolean exchanged) {
		Set<String> users = getHistoryExchangedUsers();
		if (exchanged) {
			users.add(username);
		} else {
			users.remove(username);
		}
		getPrefs().edit().putStringSet(KEY_HISTORY_USERS, users).apply();
	}

	public void clearHistoryExchangedUsers() {
		getPrefs().edit().remove(KEY_HISTORY_USERS).apply();
	}

	/**
	 * Iterates a snapshot from getAll() and removes all matches with a single editor, applied once
	 * at the end.
	 */
	private void removeKeysStartingWith(String prefix) {
		SharedPreferences.Editor editor = getPrefs().edit();
		for (String key : getPrefs().getAll().keySet()) {
			if (key.startsWith(prefix)) {
				editor.remove(key);
			}
		}
		editor.apply();
	}

	/**
	 * Colleagues added to the roster (the "subsription" list), used while no roster is loaded.
	 */
	public String[] getRosterColleagues() {
		// The list is read through PbxHelper under the key "subsription" in the same context.
		ArrayList<String> subs = PbxHelper.getStringArrayPref(getContext(), "subsription");
		return subs.toArray(new String[subs.size()]);
	}

	/**
	 * Forgets the roster list; the colleagues are then reloaded from the PBX on the next sync.
	 */
	public void clearRosterColleagues() {
		// Sets the reload flag after emptying the list, so a reader that sees an empty roster
		// knows to fetch the colleagues again.
		PbxHelper.setStringArrayPref(getContext(), "subsription", new ArrayList<String>());
		putBoolean("need_update_colleagues", true);
	}

	public boolean isNeedUpdateColleagues() {
		// Defaults to false until clearRosterColleagues sets it.
		return getPrefs().getBoolean("need_update_colleagues", false);
	}

	public void clearNeedUpdateColleagues() {
		putBoolean("need_update_colleagues", false);
	}
}
