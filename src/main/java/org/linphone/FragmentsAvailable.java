/*
 * Names the main pages; their declared order is the pager's page order.
 */
package org.linphone;

/**
 * The screens of the main activity's menu.
 */
public enum FragmentsAvailable {
	HISTORY,
	DIALER,
	COLLEAGUES,
	CHAT,
	VOICEMAIL,
	SETTINGS
}
