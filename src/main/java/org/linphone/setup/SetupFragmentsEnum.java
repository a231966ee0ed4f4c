/*
 * Holds one constant, WELCOME, the only screen a saved state can name.
 */
package org.linphone.setup;

/**
 * Screens of the login wizard; kept in the saved state under "CurrentFragment".
 */
public enum SetupFragmentsEnum {
	WELCOME
}
