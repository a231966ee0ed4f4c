/*
 * Holder of three strings with getters, a copying constructor and a text form; it has no setters.
 */
package com.belribex.cti.service.xmpp.presence;

/**
 * Location part of a presence: latitude and longitude as sent on the wire, and the address text.
 * toString is value-based, since presences are compared through their text.
 */
public class PresenceLocation {
	private String lat;
	private String lng;
	private String address;

	public PresenceLocation(String lat, String lng, String address) {
		this.lat = lat;
		this.lng = lng;
		this.address = address;
	}

	/**
	 * All three fields are copied; they are strings, so the copy shares nothing mutable with
	 * other.
	 */
	public PresenceLocation(PresenceLocation other) {
		this(other.lat, other.lng, other.address);
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public String toString() {
		// Example: lat 1, lng 2 and address A give PresenceLocation{lat=1, lng=2, address='A'}; a
		// null address prints as 'null'.
		return "PresenceLocation{lat=" + lat + ", lng=" + lng + ", address='" + address + "'}";
	}
}
