/*
 * Android-version-dependent helpers: a contacts query, readers for its rows, and a choice of
 * Bluetooth SCO broadcast action. getContactsCursor builds the cursor that getContact and
 * getCursorDisplayNameColumnIndex read. They find columns by name, so the cursor must project _ID
 * and DISPLAY_NAME.
 */
package org.linphone.compatibility;

import org.linphone.Contact;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.provider.ContactsContract;

/**
 * Helpers whose implementation depends on the Android version.
 */
public class Compatibility {

	/**
	 * Contacts with a phone number whose name contains the search text, sorted by name.
	 */
	public static Cursor getContactsCursor(ContentResolver cr, String search) {
		String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";
		String[] args = null;
		if (search != null && search.length() > 0) {
			selection += " AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
			// The text goes in as a bound argument, so quotes cannot break the SQL, but % and _ in
			// it still act as LIKE wildcards. For example, "ann" becomes "%ann%" and matches
			// "Joanna". A null or empty search leaves args null.
			args = new String[] { "%" + search + "%" };
		}
		String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
		return cr.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, args,
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
	}

	public static int getCursorDisplayNameColumnIndex(Cursor cursor) {
		return cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	}

	/**
	 * Moves the given cursor to position before reading, so the caller's cursor position changes.
	 * Position must lie within the cursor's rows.
	 */
	public static Contact getContact(ContentResolver cr, Cursor cursor, int position) {
		cursor.moveToPosition(position);
		String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		String name = cursor.getString(getCursorDisplayNameColumnIndex(cursor));
		return new Contact(id, name);
	}

	@SuppressWarnings("deprecation")
	public static String getAudioManagerEventForBluetoothConnectionStateChangedEvent() {
		// API 14 and above get ACTION_SCO_AUDIO_STATE_UPDATED; older versions get the deprecated
		// constant that the warning suppression covers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED;
		}
		return AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED;
	}
}
