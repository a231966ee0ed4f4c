/*
 * Resolves a caller to a contact URI. query first tries a phone lookup on the encoded number and,
 * on a miss, looks for a SIP address equal to number@domain. found reads the first row and stores
 * the URI that getUri returns.
 */
package org.linphone;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Finds the address-book contact of a caller, by phone number or else by SIP address.
 */
public class ContactHelper {
	private String number;
	private String domain;
	private ContentResolver resolver;
	private Uri uri;

	public ContactHelper(String number, String domain, ContentResolver resolver) {
		this.number = number;
		this.domain = domain;
		this.resolver = resolver;
	}

	/**
	 * True when a contact was found; getUri then gives its photo, or the contact when it has none.
	 */
	public boolean query() {
		Cursor cursor = resolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
		if (!found(cursor)) {
			// Example: number 100 with domain d searches for the SIP address 100@d.
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
					new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.PHOTO_URI},
					ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
					new String[] {number + "@" + domain, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE}, null);
			return found(cursor);
		}
		return true;
	}

	/**
	 * Both queries put the contact id in column 0 and the photo in column 1, which this relies on.
	 * The cursor is closed on every path.
	 */
	private boolean found(Cursor cursor) {
		if (cursor == null) {
			return false;
		}
		try {
			if (!cursor.moveToFirst()) {
				return false;
			}
			String photo = cursor.getString(1);
			uri = photo != null ? Uri.parse(photo)
					: Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(cursor.getLong(0)));
			return true;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Null until a query has found a contact; a later failed query keeps the earlier URI.
	 */
	public Uri getUri() {
		return uri;
	}
}
