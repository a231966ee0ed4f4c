package com.belribex.cti.service.presence;

import android.util.Log;

import com.belribex.cti2.R;

/**
 * Offline presence that carries the exception behind a failure; getReason gives the exception text
 * followed by its stack trace.
 */
public class ErrorPresence extends Presence {
	protected Exception exception;

	public ErrorPresence(Exception exception) {
		this.exception = exception;
	}

	/**
	 * Wraps the reason as the message of a new plain Exception, which toString then prints.
	 */
	protected ErrorPresence(String reason) {
		this.exception = new Exception(reason);
	}

	public String getReason() {
		return exception + "\n" + Log.getStackTraceString(exception);
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public int getDescriptionResId() {
		return R.string.presence_offline;
	}

	@Override
	public String toString() {
		return "ErrorPresence{" + "exception=" + exception.getMessage() + "("
				+ exception.getClass().toString() + ")" + '}';
	}
}
