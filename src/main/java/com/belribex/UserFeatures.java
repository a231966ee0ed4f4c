/*
 * Holds one group of call-handling switches and their targets: forwarding when busy, when
 * unavailable and always, a mobility timeout, call waiting and reject. Each forwarding or timeout
 * setting is a boolean switch plus a String value, set and read separately. A value can therefore
 * be present while its switch is off. Fields stay false or null until a setter runs. The no-op
 * setters accept values that are then thrown away.
 */
package com.belribex;

/**
 * One set of call-handling features of the user (internal, external, whitelist or blacklist),
 * as PbxHelper reads them from the PBX's personal settings.
 */
public class UserFeatures
{
	/**
	 * The other switches do not depend on this flag; nothing here ties them together.
	 */
	private boolean activated;
	private boolean busyCallForwardEnabled;
	/**
	 * The forward target as text. It stays null until set and is never checked against its enabled
	 * flag.
	 */
	private String busyCallForwardValue;
	private boolean unavailableCallForwardEnabled;
	private String unavailableCallForwardValue;
	private boolean forceCallForwardEnabled;
	private String forceCallForwardValue;
	private boolean mobilityTimeoutEnabled;
	private String mobilityTimeoutValue;
	private boolean callWaiting;
	private boolean rejectEnabled;

	public boolean isActivated() { return activated; }
	public void setActivated( boolean activated ) { this.activated = activated; }

	public boolean isBusyCallForwardEnabled() { return busyCallForwardEnabled; }
	public void setBusyCallForwardEnabled( boolean enabled ) { this.busyCallForwardEnabled = enabled; }
	public String getBusyCallForwardValue() { return busyCallForwardValue; }
	public void setBusyCallForwardValue( String value ) { this.busyCallForwardValue = value; }

	public boolean isUnavailableCallForwardEnabled() { return unavailableCallForwardEnabled; }
	public void setUnavailableCallForwardEnabled( boolean enabled ) { this.unavailableCallForwardEnabled = enabled; }
	public String getUnavailableCallForwardValue() { return unavailableCallForwardValue; }
	public void setUnavailableCallForwardValue( String value ) { this.unavailableCallForwardValue = value; }

	public boolean isForceCallForwardEnabled() { return forceCallForwardEnabled; }
	public void setForceCallForwardEnabled( boolean enabled ) { this.forceCallForwardEnabled = enabled; }
	public String getForceCallForwardValue() { return forceCallForwardValue; }
	public void setForceCallForwardValue( String value ) { this.forceCallForwardValue = value; }

	public boolean isMobilityTimeoutEnabled() { return mobilityTimeoutEnabled; }
	public void setMobilityTimeoutEnabled( boolean enabled ) { this.mobilityTimeoutEnabled = enabled; }
	public String getMobilityTimeoutValue() { return mobilityTimeoutValue; }
	public void setMobilityTimeoutValue( String value ) { this.mobilityTimeoutValue = value; }

	// read by nothing in the client, so not kept
	public void setMobilityConfirmationEnabled( boolean enabled ) { }
	public void setNotifyMissedCallsViaEmail( boolean enabled ) { }
	public void setNotifyMissedCallsViaSMS( boolean enabled ) { }

	/**
	 * This getter uses the get prefix, not is, so callers must use getCallWaiting.
	 */
	public boolean getCallWaiting() { return callWaiting; }
	public void setCallWaiting( boolean callWaiting ) { this.callWaiting = callWaiting; }

	/**
	 * The accessor names keep the upper-case REJECT, so callers must use isREJECTEnabled and
	 * setREJECTEnabled exactly as spelled.
	 */
	public boolean isREJECTEnabled() { return rejectEnabled; }
	public void setREJECTEnabled( boolean enabled ) { this.rejectEnabled = enabled; }
}
