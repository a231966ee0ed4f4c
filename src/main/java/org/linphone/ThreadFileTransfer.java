package org.linphone;

import android.os.Handler;

import com.belribex.PbxHelper;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessagesDataSource;

/**
 * class for work with transfer file through {@link PbxHelper}<br>
 * 1) events are proxied through the listener {@link TransferThreadEvents}<br>
 * 2) progress updating through publish progress. See {@link #publishProgress(float)}}<br>
 * 3) for executing order need call {@link #start(String, String, TransferThreadEvents, Message, MessagesDataSource)} method. <br>
 * 4) onFinish return: <br>
 * {@value #UNAUTHORIZED}	<br>
 * {@value #OK}	<br>
 * {@value #TIMEOUT}	<br>
 * {@value #UNKNOWN_ERROR}<br>
 *
 */
public class ThreadFileTransfer{
	//user login properties
	protected String password;
	protected String username;
	protected String host;
	/**
	 * Token requests always use port 443.
	 */
	protected final String hostport = "443";
	protected String token;
	protected String phpsessid;
	
	protected float progress = 0;
	
	protected String dstUrl;
	protected String srcUrl;
	protected Message m;

	protected boolean isCancelled = false;
	
	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper, so instances
	 * must be created on a thread that has one.
	 */
	protected Handler mHandler = new Handler();
	
	protected TransferThreadEvents listenerEvent;
	protected MessagesDataSource mds;
	protected boolean isStarted = false;
	
	protected int state = -1;
	
	public boolean isCancelled(){
		return isCancelled;
	}
	
	public interface TransferThreadEvents{
		public abstract void onProgressEvent(float progress);
		public abstract void onFinish(int resultCode);
	}
	
	public void setListenerEvent(TransferThreadEvents listenerEvent) {
		this.listenerEvent = listenerEvent;
	}
	
	/**
	 * In this class cancel, clear and processed do nothing, start returns false and startDownload
	 * returns UNKNOWN_ERROR.
	 */
	public void cancel() {
	}
	
	public float getProgress() {
		return progress;
	}
	
	public boolean start(String dstUrl, String srcUrl,
			TransferThreadEvents listener, Message m,
			MessagesDataSource mds) {
		return false;
	}
	
	protected void clear() {
	}
	protected void processed() {
	}
	
	protected int startDownload() {
		return UNKNOWN_ERROR;
	}
	
	// get token for file transfer, retrying up to 10 times on failure
	protected String getTokenFileTransfer() {
		// Returns null if all ten attempts throw. Attempts run back to back with no delay.
		String newToken=null;
		for (int i = 0; i < 10; i++) {
			try {
				newToken = PbxHelper.getFileTransferToken(username, password, host, hostport);
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return newToken;
	}
	protected void publishProgress(float val) {
		// The listener is called on the caller's thread, not through mHandler.
		progress = val;
		if (listenerEvent != null) {
			listenerEvent.onProgressEvent(val);
		}
		
	}
	/**
	 * Result codes passed to onFinish. UNAUTHORIZED matches HTTP 401.
	 */
	public static final int OK = 0;
	public static final int UNAUTHORIZED = 401;
	public static final int UNKNOWN_ERROR = 1;
	public static final int TIMEOUT = 2;
}
