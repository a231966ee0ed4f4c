/*
 * Base presence holding show, device show, status and packet type, with checks for the away, dnd,
 * mur and registered states and a string resource describing the show.
 */
package com.belribex.cti.service.presence;

import com.belribex.cti2.R;

public class Presence extends PresenceExtra {
	protected String show;
	/**
	 * Hides the PresenceExtra field of the same name; the overridden accessors below read and
	 * write this one.
	 */
	protected String deviceShow;
	protected String status;
	/**
	 * Stays unavailable until a subclass copies a packet type into it.
	 */
	protected org.jivesoftware.smack.packet.Presence.Type type = org.jivesoftware.smack.packet.Presence.Type.unavailable;

	public boolean isAway() {
		return show != null && show.equals("away");
	}

	public boolean isDND() {
		return show != null && show.equals("dnd");
	}
	
	public boolean isMur() {
		return show != null && show.equals("mur");
	}

	public boolean isRegistered() {
		return deviceShow != null && deviceShow.equals("registered");
	}

	public String getShow() {
		return show;
	}

	public void setShow(String show) {
		this.show = show;
	}

	@Override
	public String getDeviceShow() {
		return deviceShow;
	}

	@Override
	public void setDeviceShow(String deviceShow) {
		this.deviceShow = deviceShow;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public int getDescriptionResId() {
		// Only away and dnd get their own text; null, mur or any other show maps to the online
		// string.
		if (show != null) {
			if (show.equals("away"))
				return R.string.presence_away;
			else if (show.equals("dnd"))
				return R.string.presence_dnd;
		}
		return R.string.presence_online;
	}

	@Override
	public String toString() {
		return "Presence{" + "show='" + show + '\'' + ", deviceShow='"
				+ deviceShow + '\'' + ", status='" + status + '\''
				+ ", location='" + location + '\'' + ", until=" + until
				+ ", type=" + type + '}';
	}

}
