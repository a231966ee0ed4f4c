/*
 * Pairs a contacts-provider id with a name, and with a list that refresh builds from two provider
 * queries on that id. Until refresh runs, the list is empty.
 */
package org.linphone;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * An address-book contact: its name and, once refreshed, its phone numbers and SIP addresses.
 */
public class Contact {
	private String id;
	private String name;
	private List<String> numerosOrAddresses = new ArrayList<String>();

	public Contact(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<String> getNumerosOrAddresses() {
		// Returns the live list, not a copy.
		return numerosOrAddresses;
	}

	public void refresh(ContentResolver cr) {
		// Built separately and swapped in at the end, so readers see either the old list or the
		// full new one, with phone numbers before SIP addresses.
		List<String> result = new ArrayList<String>();
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {id}, null);
		// A null cursor just skips that source; the other is still read.
		if (phones != null) {
			while (phones.moveToNext()) {
				result.add(phones.getString(0));
			}
			phones.close();
		}
		Cursor sips = cr.query(ContactsContract.Data.CONTENT_URI,
				new String[] {ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS},
				ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
				new String[] {id, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE}, null);
		if (sips != null) {
			while (sips.moveToNext()) {
				result.add(sips.getString(0));
			}
			sips.close();
		}
		numerosOrAddresses = result;
	}
}
