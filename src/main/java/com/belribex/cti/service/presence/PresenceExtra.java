/*
 * Holds a presence's location and "until" time, and converts that time between Date values and
 * several string forms. setUntil accepts XMPP timestamps and the two shared patterns. The
 * getFormatted methods render the time as a Z-suffixed string, a shifted dd/MM/yyyy HH:mm string,
 * or the device's own date and time formats.
 */
package com.belribex.cti.service.presence;

import android.text.format.DateFormat;

import com.belribex.cti.service.xmpp.presence.PresenceLocation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jxmpp.util.XmppDateTime;
import org.linphone.LinphoneManager;

public class PresenceExtra implements Cloneable {
	protected String deviceShow;
	protected PresenceLocation location;
	protected Date until;
	public static final SimpleDateFormat UNTIL_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	public static final SimpleDateFormat UNTIL_FORMAT2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public PresenceLocation getLocation() {
		return location;
	}

	public void setLocation(PresenceLocation location) {
		this.location = location;
	}

	public Date getUntil() {
		return until;
	}
	
	public String getFormattedUntilDate() {
		if (until != null) {
			String s1 = UNTIL_FORMAT2.format(until);
			// Formats in the device's default zone, then swaps the space for "T" and appends "Z".
			return s1.replace(' ', 'T') + "Z";
		}
		return null;
	}
	
	public String getFormattedUntilDate2() {
		if (until != null) {
			Date udate = new Date();
			
			udate.setTime(until.getTime());
			TimeZone tz = TimeZone.getDefault();
			int offsetFromUTC = tz.getRawOffset();
			long offsetDiff = 0;
			if (tz.inDaylightTime(udate)) {
			   offsetDiff = tz.getDSTSavings();
			}
			int currentOffsetFromUTC = offsetFromUTC + (int)offsetDiff;
			// Adds the zone's raw offset, plus DST savings when until falls in daylight time; in a
			// UTC+1 zone without DST that adds 3,600,000 ms.
			udate.setTime(udate.getTime() + currentOffsetFromUTC);
			
			return UNTIL_FORMAT.format(udate);
		}
		return null;
	}
	public String getFormattedUntilDateUTC() {
		if (until != null) {
			TimeZone tz = TimeZone.getDefault();
			int offsetFromUTC = tz.getRawOffset();
			long offsetDiff = 0;
			if (tz.inDaylightTime(until)) {
			   offsetDiff = tz.getDSTSavings();
			}
			int currentOffsetFromUTC = offsetFromUTC + (int)offsetDiff;
			// Subtracts the current offset before formatting, so 12:00 local in a UTC+2 zone ends
			// in "T10:00:00Z".
			Date udate = new Date(until.getTime() - currentOffsetFromUTC);
			
			String s1 = UNTIL_FORMAT2.format(udate);
			return s1.replace(' ', 'T') + "Z";
		}
		return null;
	}
	
	
	public String getFormattedUntilDate3() {
		if(until != null) {
			try {
				// Uses the device's locale date and time formats; any failure, such as a missing
				// context, returns null.
				return DateFormat.getDateFormat(LinphoneManager.getContext()).format(until)
						+ " " + DateFormat.getTimeFormat(LinphoneManager.getContext()).format(until);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void setUntil(Date until) {
		this.until = until;
	}
	
	public void setUntil(String until) throws ParseException {
		try {
			// Tries XMPP date parsing first, then dd/MM/yyyy HH:mm, then the second pattern after
			// "T" becomes a space and "Z" is dropped. If all of these fail, until keeps its
			// earlier value.
			this.until = XmppDateTime.parseDate(until);
		} catch (Exception e) {
			try {
				this.until = UNTIL_FORMAT.parse(until);
			} catch (ParseException e1) {
				try {
					String d = until.replace("T", " ").replace("Z", "");
					this.until = UNTIL_FORMAT2.parse(d);
				} catch (ParseException e2) {
					// unparseable dates are ignored
				}
			}
		}
	}

	public String getDeviceShow() {
		return deviceShow;
	}

	public void setDeviceShow(String deviceShow) {
		this.deviceShow = deviceShow;
	}

	@Override
	public String toString() {
		String until_ = "";
		// The until part is left out entirely when until is null.
		if(until != null) {
			until_ = ", until=" + until;
		}
		return "PresenceExtra{" +
				"deviceShow='" + deviceShow + '\'' +
		         ", location=" + location +
		         until_ +
				'}';
	}

}
