package com.belribex.cti.service.presence;

import com.belribex.cti2.R;

/**
 * Network Error on client side (no network connection)
 */
public class NetworkErrorPresence extends ErrorPresence {
	/**
	 * Fixed message. Described with the connectivity-error string rather than plain offline.
	 */
	public NetworkErrorPresence() {
		super(new Exception("Network unreachable"));
	}

	@Override
	public int getDescriptionResId() {
		return R.string.presence_offline_connectivity_error;
	}

}
