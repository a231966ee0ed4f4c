/*
 * Callback interface with one method, done, which takes no arguments.
 */
package com.belribex.cti.util;

/**
 * Called once a background step has finished.
 */
public interface SimpleCallback {
	void done();
}
