/*
 * Presence of a colleague, built either from a fixed state code or from a Smack presence packet
 * whose mode, status, type and extension fields it copies. isAvailable prefers the state code and
 * falls back to the packet. getStatusText combines the show, availability, until time and status
 * into one display line using string resources.
 */
package com.belribex.cti.service.presence;

import android.content.Context;

import com.belribex.cti.service.xmpp.presence.PresenceExtraExtension;
import com.belribex.cti2.R;

import org.jivesoftware.smack.packet.ExtensionElement;

public class ColleaguePresence extends Presence {
	private org.jivesoftware.smack.packet.Presence packet;
	public static final int STATE_TERMINATED = 0;
	public static final int STATE_CONFIRMED = 1;
	public static final int STATE_OTHER = 2;
	
	/**
	 * -1 marks an object built from a packet; only then does isAvailable ask the packet.
	 */
	public int state = -1;

	public ColleaguePresence(int state) {
		this.state = state;
	}
	
	public ColleaguePresence(org.jivesoftware.smack.packet.Presence packet) {
		this.packet = packet;

		// Only the away, dnd and mur modes set show; any other mode leaves it null, which the
		// description and status text treat as online.
		if (packet.getMode() == org.jivesoftware.smack.packet.Presence.Mode.away) show = "away";
		else if (packet.getMode() == org.jivesoftware.smack.packet.Presence.Mode.dnd) show = "dnd";
		else if (packet.getMode() == org.jivesoftware.smack.packet.Presence.Mode.mur) show = "mur";
		
		this.status = packet.getStatus();
		this.type = packet.getType();


		// deviceShow, location and until are read only when this extension is a
		// PresenceExtraExtension.
		ExtensionElement ext = packet.getExtension("urn:belribex:presence");
		if(ext != null && ext instanceof PresenceExtraExtension) {
			PresenceExtraExtension extra = (PresenceExtraExtension) ext;
			this.deviceShow = extra.getDeviceShow();
			this.location = extra.getLocation();
			this.until = extra.getUntil();
		}
	}

	public boolean isAvailable() {
		if(this.state == STATE_CONFIRMED) {
			return true;
		} else if(state == STATE_TERMINATED) {
			return false;
		} else if(state == STATE_OTHER) {
			return true;
		}
		return packet.isAvailable();
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		if (!(other instanceof ColleaguePresence)) {
			return false;
		}
		ColleaguePresence ex = (ColleaguePresence) other;
		// Compares the inherited toString, so state and the packet itself play no part in
		// equality.
		return this.toString().equals(ex.toString());
	}

	public String getStatusText(Context context) {
		String pStatus = getStatus();
		String pUntil = getFormattedUntilDate();

		String pShow;
		if (isAway()) {
			pShow = context.getString(isAvailable() ? R.string.presence_away
					: R.string.presence_offline_away);
		} else if (isDND()) {
			pShow = context.getString(isAvailable() ? R.string.presence_dnd
					: R.string.presence_offline_dnd);
		} else {
			pShow = context.getString(isAvailable() ? R.string.presence_online
					: R.string.presence_offline);
		}
		if (pUntil != null) {
			pUntil = context.getString(R.string.until) + " " + pUntil;
		}
		// With status "Lunch" and an until time, an away colleague who is available gets the away
		// text, " - ", the until word and time, a space, then "Lunch".
		if (pStatus != null && pUntil != null) {
			return pShow + " - " + pUntil + " " + pStatus;
		} else if (pStatus != null) {
			return pShow + " - " + pStatus;
		} else if (pUntil != null) {
			return pShow + " - " + pUntil;
		}
		return pShow;
	}

	public boolean isRinging(Context context) {
		if (getDeviceShow() != null) {
			// Both "ringing" and "rt" count as ringing; a null device show never does.
			String pdevShow = getDeviceShow();
			if (pdevShow.equals("ringing") || pdevShow.equals("rt"))
				return true;
		}
		return false;
	}
	
	public boolean isTalking(Context context){
		if (getDeviceShow() != null) {
			String pdevShow = getDeviceShow();
			// Both "talking" and "tr" count as talking; a null device show never does.
			if(pdevShow.equals("talking")||pdevShow.equals("tr"))
				return true;
		}
		return false;
	}
}
