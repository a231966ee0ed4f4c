/*
 * Presents a paging audio stream as a LinphoneCall, so it can pass through code written for calls.
 * Only the public fields carry data, and outside code sets them directly. getState, getDuration,
 * getRemoteContact and the two alive checks derive their results from those fields. Every other
 * interface method returns null, false or 0, or does nothing, so callers must handle null stats,
 * params, addresses and logs. getDirection always reports Incoming, whatever isIncoming holds.
 */
package org.linphone;

import org.linphone.core.CallDirection;
import org.linphone.core.ErrorInfo;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneConference;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphonePlayer;
import org.linphone.core.Reason;

public class ListenerPaginStream implements LinphoneCall {

    /**
     * Opaque handle stored by the code that owns the stream; nothing here reads it.
     */
    public long streamPtr = 0;
    /**
     * Start time in System.currentTimeMillis() units; 0 means not started. isRunningStreamAlive
     * treats 0 as not alive, and getDuration measures from it.
     */
    public long startedTime = 0;
    public String groupName = "";
    public int groupId = 0;
    public int listenPort = 0;
    public boolean isPause = false;
    public boolean isMute = false;
    public boolean isIncoming = true;
    
 
	@Override
	public State getState() {
		// An incoming stream reports IncomingReceived and an accepted one reports StreamsRunning.
		// No other state is ever returned.
		return isIncoming? State.IncomingReceived: State.StreamsRunning;
	}
	
    public boolean isRunningStreamAlive(){
    	
    	// Alive means started and not muted; isPause is not considered. For example, startedTime
    	// set with isMute true gives false.
    	if (startedTime!=0 && !isMute) return true;
        	
        return false;
    }

    public boolean isIncomingStreamAlive(){

    	// True only for a live stream that is still marked incoming.
    	if (isRunningStreamAlive() && isIncoming) return true;

        return false;
    }

	@Override
	public LinphoneAddress getRemoteAddress() {
		return null;
	}

	@Override
	public CallDirection getDirection() {
		return CallDirection.Incoming;
	}

	@Override
	public LinphoneCallLog getCallLog() {
		return null;
	}

	@Override
	public LinphoneCallStats getAudioStats() {
		return null;
	}

	@Override
	public LinphoneCallStats getVideoStats() {
		return null;
	}

	@Override
	public LinphoneCallParams getRemoteParams() {
		return null;
	}

	@Override
	public LinphoneCallParams getCurrentParamsCopy() {
		return null;
	}

	@Override
	public void enableCamera(boolean enable) {
	}

	@Override
	public boolean cameraEnabled() {
		return false;
	}

	@Override
	public void enableEchoCancellation(boolean enable) {
	}

	@Override
	public boolean isEchoCancellationEnabled() {
		return false;
	}

	@Override
	public void enableEchoLimiter(boolean enable) {
	}

	@Override
	public boolean isEchoLimiterEnabled() {
		return false;
	}

	@Override
	public LinphoneCall getReplacedCall() {
		return null;
	}

	@Override
	public int getDuration() {
		// Whole seconds since startedTime, truncated: a start 65,400 ms ago gives 65. The result
		// is meaningful only once startedTime is set.
		return (int)((System.currentTimeMillis()-startedTime)/1000);
	}

	@Override
	public float getCurrentQuality() {
		return 0;
	}

	@Override
	public float getAverageQuality() {
		return 0;
	}

	@Override
	public String getAuthenticationToken() {
		return null;
	}

	@Override
	public boolean isAuthenticationTokenVerified() {
		return false;
	}

	@Override
	public void setAuthenticationTokenVerified(boolean verified) {
	}

	@Override
	public boolean isInConference() {
		return false;
	}

	@Override
	public boolean mediaInProgress() {
		return false;
	}

	@Override
	public float getPlayVolume() {
		return 0;
	}

	@Override
	public String getRemoteUserAgent() {
		return null;
	}

	@Override
	public String getRemoteContact() {
		// The group name is the only identity a stream has, so it stands in for the remote contact
		// that call lists display.
		return groupName;
	}

	@Override
	public void takeSnapshot(String path) {
	}

	@Override
	public void zoomVideo(float zoomFactor, float cx, float cy) {
	}

	@Override
	public void startRecording() {
	}

	@Override
	public void stopRecording() {
	}

	@Override
	public State getTransferState() {
		return null;
	}

	@Override
	public void sendInfoMessage(LinphoneInfoMessage info) {
	}

	@Override
	public LinphoneCall getTransfererCall() {
		return null;
	}

	@Override
	public LinphoneCall getTransferTargetCall() {
		return null;
	}

	@Override
	public Reason getReason() {
		return null;
	}

	@Override
	public ErrorInfo getErrorInfo() {
		return null;
	}

	@Override
	public void setUserData(Object obj) {
	}

	@Override
	public Object getUserData() {
		return null;
	}

	@Override
	public LinphonePlayer getPlayer() {
		return null;
	}

	@Override
	public LinphoneConference getConference() {
		return null;
	}

	@Override
	public LinphoneChatRoom getChatRoom() {
		return null;
	}

	@Override
	public void setListener(LinphoneCallListener listener) {
	}
}
