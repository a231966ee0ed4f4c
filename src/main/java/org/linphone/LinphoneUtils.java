/*
 * Stateless helpers for SIP address text, call-state tests, phone-book lookups, contact pictures,
 * bandwidth checks and call transfer through LinphoneManager. Every contact lookup goes through
 * lookupContact. It returns a two-element array holding the name and the photo URI, or null when
 * nothing matches. Callers treat a null element as missing and fall back to the address or to no
 * picture.
 */
package org.linphone;

import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.Log;

import com.belribex.PbxHelper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * Static helpers for addresses, call states, contact pictures and transfers.
 */
public final class LinphoneUtils {

	/**
	 * Only static members; no instances.
	 */
	private LinphoneUtils() {}

	/**
	 * User part of an address: "\"N\" <sip:100@host>", "sip:100@host", "100@host/res" and "100" all give "100".
	 */
	public static String getUsernameFromAddress(String address) {
		// Trace: "\"N\" <sip:100@host>" keeps "sip:100@host" from inside the brackets, drops
		// "sip:" to get "100@host", then cuts at '@' to get "100". A '<' with no later '>' keeps
		// everything after it.
		if (address == null)
			return null;
		String username = address.trim();
		int start = username.indexOf('<');
		if (start >= 0) {
			int end = username.indexOf('>', start);
			username = end > start ? username.substring(start + 1, end) : username.substring(start + 1);
		}
		// "sips:" is tested separately because it does not start with "sip:".
		if (username.startsWith("sip:"))
			username = username.substring(4);
		else if (username.startsWith("sips:"))
			username = username.substring(5);
		int at = username.indexOf('@');
		if (at >= 0)
			username = username.substring(0, at);
		return username;
	}

	public static boolean isSipAddress(String address) {
		// Any text with '@' counts, so "100@host" is a SIP address but a bare "100" is not.
		return address != null && (address.startsWith("sip:") || address.contains("@"));
	}

	/**
	 * Name of the phone-book contact with this number, or the text itself when there is none.
	 */
	public static String getUsernameContactBookFromAddress(ContentResolver cr, String address) {
		String[] contact = lookupContact(cr, address);
		// Falls back to the given text when there is no contact or the contact has no name; a null
		// address gives null.
		return contact != null && contact[0] != null ? contact[0] : address;
	}

	public static boolean isLetterContain(String text) {
		// One letter anywhere gives true; digits, '+' or '*' alone give false. Null text throws.
		for (int i = 0; i < text.length(); i++) {
			if (Character.isLetter(text.charAt(i)))
				return true;
		}
		return false;
	}

	public static void tryTransfer(String number) {
		// Uses the engine's current call; with no call, the overload below does nothing.
		tryTransfer(number, LinphoneManager.getLc().getCurrentCall());
	}

	/**
	 * Blind transfer of the call to the number.
	 */
	public static void tryTransfer(String number, LinphoneCall call) {
		// A missing call or an empty number is ignored without any message.
		if (call == null || number == null || number.length() == 0)
			return;
		LinphoneManager.getLc().transferCall(call, number);
	}

	public static boolean isCallRunning(LinphoneCall call) {
		if (call == null)
			return false;
		State state = call.getState();
		// States where the call's media is up or being renegotiated or resumed; held calls are
		// excluded here.
		return state == State.Connected || state == State.CallUpdating || state == State.CallUpdatedByRemote
				|| state == State.StreamsRunning || state == State.Resuming;
	}

	public static boolean isCallEstablished(LinphoneCall call) {
		if (call == null)
			return false;
		State state = call.getState();
		// Adds the three pause states, so a held call is established but not running.
		return isCallRunning(call) || state == State.Paused || state == State.PausedByRemote || state == State.Pausing;
	}

	public static List<LinphoneCall> getCallsInState(LinphoneCore lc, Collection<State> states) {
		List<LinphoneCall> foundCalls = new ArrayList<LinphoneCall>();
		// Keeps the engine's order; the list is empty when nothing matches.
		for (LinphoneCall call : lc.getCalls()) {
			if (states.contains(call.getState()))
				foundCalls.add(call);
		}
		return foundCalls;
	}

	/**
	 * Wifi or wired, or a mobile network of 3G speed or better.
	 */
	public static boolean isHighBandwidthConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return false;
		// Any connected non-mobile type, such as wifi or ethernet, counts as high bandwidth.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE)
			return true;
		// Only the listed 3G-class and newer subtypes pass; GPRS, EDGE, CDMA and unknown subtypes
		// fall to the default and give false.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_NR:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Photo of the phone-book contact with the address's number; the contact's name becomes the
	 * address's display name when it has none.
	 */
	public static Uri findUriPictureOfContactAndSetDisplayName(LinphoneAddress address, ContentResolver cr) {
		// Only the user part is looked up, so "sip:100@host" is searched as "100".
		String[] contact = lookupContact(cr, getUsernameFromAddress(address.asStringUriOnly()));
		if (contact == null)
			return null;
		// An existing non-empty display name is kept.
		if (contact[0] != null && (address.getDisplayName() == null || address.getDisplayName().length() == 0))
			address.setDisplayName(contact[0]);
		return contact[1] != null ? Uri.parse(contact[1]) : null;
	}

	/**
	 * Loads the picture (content or http URI) and shows it in the view, or the default image.
	 * Runs on any thread; the view is updated on its own thread. A picture found for an extension
	 * is kept in the avatar cache.
	 */
	public static void setImagePictureFromUri(Context context, final ImageView view, Uri uri, final int defaultImage, String extension) {
		// An http or https picture is read on the calling thread, so the read blocks until it
		// finishes or fails.
		Bitmap bitmap = null;
		if (uri != null) {
			InputStream in = null;
			try {
				String scheme = uri.getScheme();
				if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					in = new URL(uri.toString()).openStream();
				else
					in = context.getContentResolver().openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				// Any failure (bad URI, I/O error, undecodable data) leaves the bitmap null, and
				// the default image is shown instead.
				Log.d("Picture not loaded: " + uri, e);
			} finally {
				// Errors while closing are ignored; the picture is already decoded or already
				// given up.
				try { if (in != null) in.close(); } catch (Exception e) {}
			}
		}
		// Caches only when there is both a picture and an extension; a caching failure does not
		// stop the picture from being shown.
		if (bitmap != null && extension != null) {
			try {
				PbxHelper.setAvatarCache(context, bitmap, extension);
			} catch (Exception e) {
				Log.d("Avatar not cached", e);
			}
		}
		final Bitmap picture = bitmap;
		// post runs the update on the view's UI thread, so this method may be called from a worker
		// thread.
		view.post(new Runnable() {
			@Override
			public void run() {
				if (picture != null)
					view.setImageBitmap(picture);
				else
					view.setImageResource(defaultImage);
			}
		});
	}

	/**
	 * Default handset microphone gain (the settings' -75..75 scale).
	 */
	public static float startMicGain() {
		// 0 lies in the middle of that range.
		return 0f;
	}

	/**
	 * Hardware address of the first network interface that has one, as "aa:bb:cc:dd:ee:ff".
	 */
	public static String getMacAddress() {
		try {
			// Interfaces in the order the platform lists them; those with a null or empty hardware
			// address are skipped.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || mac.length == 0)
					continue;
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0)
						sb.append(':');
					// Each byte becomes two lowercase hex digits; a negative byte is formatted
					// unsigned, so (byte)0xAB gives "ab".
					sb.append(String.format("%02x", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Empty when no interface has an address or the enumeration throws.
		return "";
	}

	public static float dipToPixels(Context context, float dipValue) {
		// At a display density of 2.0, 10 dip gives 20 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
	}

	/**
	 * {name, photo uri} of the phone-book contact with this number, or null.
	 */
	private static String[] lookupContact(ContentResolver cr, String number) {
		if (number == null || number.length() == 0)
			return null;
		Cursor c = null;
		try {
			// The number is URL-encoded into the PhoneLookup filter URI, which matches phone
			// numbers by the contacts provider's own rules.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			c = cr.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI }, null, null, null);
			// Only the first matching row is used; either column may be null.
			if (c != null && c.moveToFirst())
				return new String[] { c.getString(0), c.getString(1) };
		} catch (Exception e) { // no contacts permission or provider
			Log.d("Contact lookup failed: " + e);
		} finally {
			// The cursor is closed on every path, including the early return of a match.
			if (c != null)
				c.close();
		}
		return null;
	}
}
