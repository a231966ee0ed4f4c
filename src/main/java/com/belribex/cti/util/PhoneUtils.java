/*
 * Display formatting of phone numbers using the default locale's country code.
 */
package com.belribex.cti.util;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

public class PhoneUtils {

	/**
	 * Formats a phone number for display in the device's country; a number that can't be
	 * formatted is returned as it is.
	 */
	public static String formatNumber(String number) {
		// Null and empty input are returned unchanged, without calling the formatter.
		if (number == null || number.length() == 0) {
			return number;
		}
		String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
		// PhoneNumberUtils returns null when it cannot format, so the raw input is returned
		// instead.
		return formatted != null ? formatted : number;
	}
}
