/*
 * Uploads a local file to the file server as a multipart POST. Once the server accepts it, the
 * resulting URL is stored on the chat message and the message is sent to the colleague. start
 * reads the credentials and session id, arms a stall-watch timer and runs processed on a worker
 * thread. processed asks getDstUrl for a target URL and calls startUpload, retrying once with a
 * fresh token when there is no session or the server answers 401. The worker thread and the timer
 * thread share the cancel flag and lastWriteTime; a stall cancels this transfer and, on a first
 * attempt, starts a new one through the handler.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.MimeTypeMap;

import com.belribex.CredentialsInvalidException;
import com.belribex.PbxHelper;
import com.belribex.cti.App;
import com.belribex.cti.ChatFragment;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti2.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class UploadThreadFileTransfer extends ThreadFileTransfer{
	private DataOutputStream output = null;
	private Colleague colleague;
	private InputStream input = null;
	/**
	 * Stall watchdog; clear cancels it and sets it to null, so one instance can arm it only once.
	 */
	private Timer timeoutTimer = new Timer();
	/**
	 * Time of the latest write to the request body; 0 means writing has not begun, so the watchdog
	 * waits.
	 */
	private long lastWriteTime = 0;
	/**
	 * Attempt counter from the caller; only a transfer started with 0 schedules a retry on stall.
	 */
	private int attempts=0;
	@Override
	public boolean isCancelled() {
		return isCancelled;
	}
	@Override
	public void setListenerEvent(TransferThreadEvents listenerEvent) {
		this.listenerEvent=listenerEvent;
	}
	@Override
	public void cancel() {
		// The flag makes cancel idempotent, so a second call neither clears again nor unregisters
		// again.
		if (!isCancelled) {
			isCancelled = true;
			try {
				clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
			PbxHelper.stopLoadThreadFileTransfer(srcUrl);
		}
	}
	
	@Override
	public float getProgress() {
		return progress;
	}
	private void restart(){
		try {
			if (!isCancelled) {
				// cancel sets isCancelled, so the upload loop on the worker thread stops at its
				// next read.
				cancel();
						
					mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								try {
									if(attempts==0){
									// The new transfer is started with attempts set to 1, so a
									// second stall does not start a third.
									PbxHelper.startUploadTransferFile(srcUrl,listenerEvent,m,colleague,mds,1);
									}
									// Reports TIMEOUT whether or not a retry was started.
									if(listenerEvent!=null)
										listenerEvent.onFinish(TIMEOUT);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}
						});
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean start(String fileURL,TransferThreadEvents listenerEvent,Message m,Colleague colleague,MessagesDataSource mds,int attempts) {
		try {
			this.m=m;
			this.mds=mds;
			this.colleague=colleague;
			this.attempts=attempts;
			this.srcUrl = fileURL;
			// A started instance is not reused; the call tears down the timer and reports failure.
			if (isStarted) {
				clear();
				return false;
			}
			Context context=LinphoneManager.getContext();
			SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
			username = settings.getString("username", "");
			password = settings.getString("password", "");
			host=LinphonePreferences.instance().getCurrentHost();
			phpsessid=LinphonePreferences.instance().getFileServerPhpSessid();
			
			// Empty stored credentials or a missing host abort before any thread or timer is
			// created.
			if (username == null || password == null||host==null||hostport==null ||
					username.isEmpty() || password.isEmpty() ||host.isEmpty() ||hostport.isEmpty()) {
				clear();
				return false;
			}
			this.listenerEvent=listenerEvent;
			progress = 0;
			isStarted = true;
			// Restart the upload when nothing has been written for 15 seconds
			timeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (lastWriteTime != 0 && (lastWriteTime + 15000) < System.currentTimeMillis()) {
						restart();
					}
				}
				}, 5000, 5000);
			new Thread(new Runnable() {
			@Override
			public void run() {
				
				processed();
				// Reports the state field, which only startUpload sets to OK, so every other
				// outcome reports its initial value.
				if (UploadThreadFileTransfer.this.listenerEvent!=null) UploadThreadFileTransfer.this.listenerEvent.onFinish(state);
				PbxHelper.stopLoadThreadFileTransfer(srcUrl);
				try {
					input.close();
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
			return true;
		} catch (Exception e) {
			clear();
			e.printStackTrace();
		}
		return false;
	}
	@Override
	protected void clear(){
		PbxHelper.stopLoadThreadFileTransfer(srcUrl);
		if (timeoutTimer!=null)	timeoutTimer.cancel();
		timeoutTimer=null;
	}
	private String getDstUrl() {
		String result = null;
		File src=new File(srcUrl);	
		// For "dir/photo.jpg" the extension is "jpg"; a name without a dot yields the whole path.
		String extension = srcUrl.substring(srcUrl.lastIndexOf(".")+1);
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		try {
			result=PbxHelper.createNewFileToFS(src.getName(), String.valueOf(src.length()),mimetype,token,phpsessid);
		} catch (CredentialsInvalidException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		// A null result means the session was not accepted, so a token is fetched and the request
		// is retried without a session id.
		if(result!=null)
		{
			return result;
		}
		else{
	    	token=getTokenFileTransfer();
			phpsessid=null;
			try {
				result=PbxHelper.createNewFileToFS(src.getName(),String.valueOf(src.length()),mimetype,token,phpsessid);
			} catch (CredentialsInvalidException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			if(result!=null)
			{
				// After the token succeeds, the token is dropped and the session id stored in
				// preferences is loaded again.
				token=null;
				phpsessid=LinphonePreferences.instance().getFileServerPhpSessid();
			}
		}
		return result;
	}
	@Override
	protected void processed() {
		dstUrl = getDstUrl();
		if (dstUrl != null) {
			int tmpstate=startUpload();
			// No session id, or a 401 response, gets one retry with a new token; failure then only
			// clears, with no restart.
			if(phpsessid==null||tmpstate==UNAUTHORIZED)
			{
				token=getTokenFileTransfer();
				phpsessid=null;
				tmpstate=startUpload();
				if(tmpstate==OK)
				{
					return;
				}
				clear();
				return;
			}
			else {
				if(tmpstate==OK)
					return;
			}
			// Any other failure restarts, which cancels this transfer and may start a new one.
			clear();
			restart();
		}
	}
	/**
	 * Returns OK on success, UNAUTHORIZED when the server refuses the credentials, and
	 * UNKNOWN_ERROR on any other failure.
	 */
	private int startUpload()
	{
		
		HttpURLConnection connection=null;
		try
		{
			
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			String boundary =  "*****"; // Separates the parts of the multipart body
			long  fileLen=0;
			int bytesRead;
			int maxBufferSize = 1024*4;
			if(phpsessid==null&&token==null)
				return UNKNOWN_ERROR;
			else{
				// A known session goes as a cookie; otherwise the token goes in the query string.
				if(phpsessid!=null){
					URL url = new URL(dstUrl);
					connection = (HttpURLConnection ) url.openConnection() ;
					connection.setRequestProperty("Cookie", "PHPSESSID=" + phpsessid);
				}
				else{
					if(token==null){
							return UNKNOWN_ERROR;
					}
					URL url = new URL(dstUrl+"?token="+token);
					connection=(HttpURLConnection ) url.openConnection() ;
					// Reading the headers sends a request whose Set-Cookie response supplies the
					// session id.
					Map<String, List<String>> map = connection.getHeaderFields();
					List<String> cookiesHeader = map.get("Set-Cookie");
					if (cookiesHeader != null){
						for (String cookie : cookiesHeader){
							if(cookie.startsWith("PHPSESSID=")){
								int  beginId=cookie.indexOf("PHPSESSID=")+"PHPSESSID=".length();
								int  endId=cookie.indexOf(";",beginId);
								// For "PHPSESSID=abc; path=/" this takes "abc" and saves it for
								// later transfers.
								phpsessid=cookie.substring(beginId, endId);
								LinphonePreferences.instance().setFileServerPhpSessid(phpsessid);
								break;
							}
						}
					}
					// reading the headers sent the request: the upload itself goes on a new one
					connection=(HttpURLConnection ) url.openConnection() ;
				}
				
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("ENCTYPE", "multipart/form-data");
				connection.setRequestProperty("Content-Type", "multipart/form-data;"+"boundary="+boundary);
				
				// Chunk size 0 selects the default, so the body streams without being buffered in
				// full.
				connection.setChunkedStreamingMode(0);
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
			} 
			File fileData = new File(srcUrl);
			fileLen=fileData.length();
			output = new DataOutputStream(connection.getOutputStream());
			String fileName=fileData.getName();
			try {
				fileName=URLEncoder.encode(fileName,"utf-8");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Every write is preceded by a timestamp so the watchdog sees progress.
			lastWriteTime = System.currentTimeMillis();
			output.writeBytes(twoHyphens + boundary + lineEnd);
			lastWriteTime = System.currentTimeMillis();
			output.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" 
                                + fileName +"\"" + lineEnd);

			lastWriteTime = System.currentTimeMillis();
			output.writeBytes(lineEnd);
			input = new FileInputStream(srcUrl);
			byte[] buffer = new byte[maxBufferSize];
			long totalJustWrite=0;
			// Read file
			while ((bytesRead = input.read(buffer)) != -1 && !isCancelled()) {
				if (isCancelled()) {
					try {
						input.close();
						output.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					return UNKNOWN_ERROR;
				}
				totalJustWrite += bytesRead;
				if(fileLen>0) {
					// Integer math runs before the float conversion: 2048 of 8192 bytes gives
					// 100*2048/8192 = 25.
					float val = 100L * totalJustWrite / fileLen;
					// The cap holds 100 back until the server has confirmed and the message is
					// sent.
					if(val >=99.9f){val=99.9f;}
					publishProgress(val);
				}
				lastWriteTime = System.currentTimeMillis();
				output.write(buffer, 0, bytesRead);
			}
			lastWriteTime = System.currentTimeMillis();
			output.writeBytes(lineEnd);
			lastWriteTime = System.currentTimeMillis();
			output.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			// Reading the response code completes the request; 401 maps to UNAUTHORIZED and any
			// code other than 200 to UNKNOWN_ERROR.
			int code=connection.getResponseCode();
			if(code==HttpURLConnection.HTTP_UNAUTHORIZED){
				return UNAUTHORIZED;
			}
			if( code!=HttpURLConnection.HTTP_OK){
				return UNKNOWN_ERROR;
			}
			try {
				input.close();
				output.flush();
				output.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (isCancelled()) return UNKNOWN_ERROR;
			try {
				ObserverService os = App.getInstance().getObserverService();
				// The file is stored, but the message is sent only while the XMPP service is bound
				// and connected.
				if (!os.isXMPPServiceBounded() || !os.isXmppConnected()) return UNKNOWN_ERROR;
			} catch (Exception e1) {
				e1.printStackTrace();
				return UNKNOWN_ERROR;
			}
			m.setUrl(dstUrl);
			// "x/" becomes "x/thumbnail/" and "x" becomes "x/thumbnail/".
			m.setThumbnail(dstUrl.endsWith("/")?dstUrl+"thumbnail/":dstUrl+"/thumbnail/");
			mds.updateMessageBody(m);
			mds.sendFile(colleague, m);
			
			try {
				if (ChatFragment.getInstance() != null)
					ChatFragment.getInstance().updateItem(m);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			publishProgress(100f);
			state = OK;
			return OK;
			}	
		catch(Exception e)
		{
			try {
				if(output!=null) output.close();
				if(input!=null) input.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				// After an exception the response code is read again so that a 401 still gets the
				// token retry in processed.
				if( connection.getResponseCode()==HttpURLConnection.HTTP_UNAUTHORIZED){
					return UNAUTHORIZED;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return UNKNOWN_ERROR;
		}
		
		
	}
}
