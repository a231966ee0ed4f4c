/*
 * Presence that differs only by describing itself with the in-progress string.
 */
package com.belribex.cti.service.presence;

import com.belribex.cti2.R;

public class ProgressPresence extends Presence {
	public ProgressPresence() {
	}

	@Override
	public int getDescriptionResId() {
		return R.string.presence_in_progress;
	}
}
