// Stand-in for the device-level SIP engine (no real signalling or audio); see LinphoneCoreImpl.
package org.linphone.core;

import android.content.Context;

import org.linphone.mediastream.Log;

/** Makes the engine and the values handed to it. */
public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory instance = new LinphoneCoreFactory();

	public static LinphoneCoreFactory instance() {
		return instance;
	}

	/** The engine's debug log: Log.d writes, under this tag, only while it is on. */
	public void setDebugMode(boolean enable, String tag) {
		Log.setDebug(enable, tag);
	}

	/** The engine; the caller drives it by calling iterate() on a timer. */
	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Context context) throws LinphoneCoreException {
		// The context is ignored here, unlike the real factory, which needs it.
		return new LinphoneCoreImpl(listener);
	}

	private LinphoneAddress createLinphoneAddress(String uri) throws LinphoneCoreException {
		LinphoneAddress a = LinphoneAddress.parse(uri);
		if (a == null) throw new LinphoneCoreException("Not a SIP address: " + uri);
		return a;
	}

	/** identity "sip:user@domain"; proxy "[sip:]host[:port][;transport=tcp|tls]", or null for the identity's domain. */
	public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException {
		// The route is ignored and the proxy is only checked, not kept, unlike the real config,
		// which uses both.
		LinphoneAddress id = createLinphoneAddress(identity);
		if (proxy == null || proxy.isEmpty()) proxy = id.getDomain();
		String lower = proxy.toLowerCase();
		if (!lower.startsWith("sip:") && !lower.startsWith("sips:") && proxy.indexOf('<') < 0) proxy = "sip:" + proxy;
		createLinphoneAddress(proxy); // a registrar that is not an address fails here
		return new LinphoneProxyConfig(id, enableRegister);
	}

	public LinphoneAuthInfo createAuthInfo(String username, String password, String realm, String domain) {
		return new LinphoneAuthInfo(username, password, domain);
	}

	/** A friend for this address ("sip:" may be left out); add it with LinphoneCore.addFriend. */
	public LinphoneFriend createLinphoneFriend(String friendUri) {
		String u = friendUri == null ? "" : friendUri.trim();
		if (!u.toLowerCase().startsWith("sip") && u.indexOf('<') < 0) u = "sip:" + u;
		return new LinphoneFriend(LinphoneAddress.parse(u));
	}
}
