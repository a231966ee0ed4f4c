/*
 * Downloads one remote file to a local path on a background thread, in one of two modes:
 * file-server mode authenticates with a stored session cookie or with a token that is traded for a
 * new one, and PBX mode sends the PBX session cookie with extra headers over HTTPS. start stores
 * the paths and reads credentials, then starts a worker thread. The worker runs processed(), which
 * calls startDownload once and retries once after re-authentication. The listener is told the
 * final state, and clear() deletes a partial file whenever state is not OK. On success the linked
 * Message record, the media scanner and the open chat list are updated.
 */
package org.linphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.belribex.PbxHelper;
import com.belribex.cti.ChatFragment;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class DownloadThreadFileTransfer extends ThreadFileTransfer {
	final static int MODE_FILE_TRANSFER = 0;
	final static int MODE_FILE_PBX = 1;
	private InputStream input = null;   
	private OutputStream output = null;
	/**
	 * Overwritten by the server's Content-Length once a 200 arrives; that value is -1 when the
	 * length is unknown, which switches progress reporting off.
	 */
	private long fileLength = 100000000;   
	private int mode = MODE_FILE_TRANSFER;
	/**
	 * Keeps its default in file-transfer mode, where it is only part of the emptiness check; PBX
	 * mode replaces it with host:port and sends it as the Host header.
	 */
	private String hostPort = "443";

	public long getFileLength() {
		return fileLength;
	}
	@Override
	public boolean isCancelled() {
		return isCancelled;
	}
	@Override
	public void setListenerEvent(TransferThreadEvents listenerEvent) {
		this.listenerEvent = listenerEvent;
	}
	@Override
	public void cancel() {
		// A repeated cancel does nothing; the flag is polled by the copy loop in startDownload,
		// which then returns UNKNOWN_ERROR.
		if(isCancelled)
			return;
		isCancelled = true;
		try{
			clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
		PbxHelper.stopLoadThreadFileTransfer(srcUrl);
	}
	@Override
	public float getProgress() {
		return progress;
	}
	/**
	 * Sets PBX mode and the PBX session before delegating, so the shared start builds hostPort
	 * instead of loading the file-server session; with no Message or data source, nothing is
	 * written back on success.
	 */
	public boolean start(String dstUrl, String srcUrl, TransferThreadEvents listenerEvent) {
		mode = MODE_FILE_PBX;
		phpsessid = LinphonePreferences.instance().getPBXPhpSessid();
		return start(dstUrl, srcUrl, listenerEvent, null, null);
	}
	@Override
	public boolean start(String dstUrl, String srcUrl, TransferThreadEvents listenerEvent, Message m, MessagesDataSource mds) {
		try{
			this.m = m;
			this.mds = mds;
            this.dstUrl = dstUrl;
			this.srcUrl = srcUrl;
			// A second start on an already started instance returns false after running clear(),
			// which deletes dstUrl unless state is already OK.
			if(isStarted){
				clear();
				return false;
			}
			Context c = LinphoneManager.getContext();
			SharedPreferences settings = c.getSharedPreferences(c.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
			username = settings.getString("username", "");
			password = settings.getString("password", "");
			host = LinphonePreferences.instance().getCurrentHost();
			if(mode!=MODE_FILE_PBX){
				phpsessid = LinphonePreferences.instance().getFileServerPhpSessid();
			}else{
				 hostPort = host+":"+LinphonePreferences.instance().getCurrentPort();
			}
			// Missing or empty credentials, host or hostPort stop the call here, before any thread
			// exists or any listener is stored.
			if(username==null || password==null ||host==null ||hostPort==null ||username.isEmpty() || password.isEmpty() ||host.isEmpty() ||hostPort.isEmpty()){
                clear();
                return false;
            }
            this.listenerEvent = listenerEvent;
            progress = 0;
            isStarted = true;
            // The worker reports the field state, which only becomes OK at the end of a successful
            // startDownload; the streams may still be null if no connection succeeded, and that
            // exception is caught.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processed();
                    if (DownloadThreadFileTransfer.this.listenerEvent != null) {
                        DownloadThreadFileTransfer.this.listenerEvent.onFinish(state);
                    }
    				PbxHelper.stopLoadThreadFileTransfer(DownloadThreadFileTransfer.this.srcUrl);
                    try{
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
	protected void clear() {
		PbxHelper.stopLoadThreadFileTransfer(srcUrl);
		// A completed download is kept; anything else leaves no partial file at dstUrl.
		if(state!=OK){
			File cf = new File(dstUrl);
			if(cf.exists())
				cf.delete();
		}
	}
	
	@Override
	protected void processed() {
		// The local state hides the field. With no session or a 401, file-transfer mode fetches a
		// fresh token and the session is dropped, so the second attempt takes the token branch (or
		// the PBX re-login branch); there is never a third attempt.
		int state = startDownload();
		if(phpsessid==null || state==UNAUTHORIZED){
			if(mode==MODE_FILE_TRANSFER)
				token = getTokenFileTransfer();
			phpsessid = null;
			if(startDownload()!=OK){
				clear();
			}
		}else if(state!=OK){
			clear();
		}
	}
	
	/**
	 * Each protocol's context is initialised with the platform default key and trust managers and
	 * random source, and its socket factory is set on the connection, a later one replacing an
	 * earlier one.
	 */
	private void setHTTPSCertificate(HttpsURLConnection h){
		h.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		
		try {
            String[] protocols = new String[]{"TLS", "SSL"};
            for(String protocol : protocols){
                    SSLContext sc = SSLContext.getInstance(protocol);
                    sc.init(null, null, new SecureRandom()); 
                    
                    h.setSSLSocketFactory(sc.getSocketFactory()); 

            }
    } catch (Exception ex) {
            ex.printStackTrace();
    }
	}
	@Override
	protected int startDownload() {
		HttpURLConnection c = null;
		try {
			// In file-transfer mode without a session or token there is nothing to authenticate
			// with, so no request is made.
			if(phpsessid==null && token==null && mode!=MODE_FILE_PBX){
				return UNKNOWN_ERROR;
			}
			if(phpsessid!=null){
				c = (HttpURLConnection)new URL(srcUrl).openConnection();
				c.setRequestProperty("Cookie", "PHPSESSID="+phpsessid);
				if(mode==MODE_FILE_PBX){
					c.setRequestProperty("User-Agent", PbxHelper.USER_AGENT);
					c.setRequestProperty("Host", hostPort);
					// The cast requires an https srcUrl; a plain http URL throws here, and the
					// catch block turns that into UNKNOWN_ERROR.
					setHTTPSCertificate((HttpsURLConnection)c);
				}
			}else if(token!=null || mode==MODE_FILE_PBX){
				if(mode==MODE_FILE_TRANSFER){
					c = (HttpURLConnection)new URL(srcUrl+"?token="+token).openConnection();
					// Reading the header fields sends the token request. The session is taken from
					// a Set-Cookie such as "PHPSESSID=abc; path=/" → "abc" and is persisted for
					// later downloads.
					Map<String, List<String>> headers = c.getHeaderFields();
					List<String> h = headers.get("Set-Cookie");
					if(h !=null){
						for(String ss: h){
							if(ss.startsWith("PHPSESSID=")){
								int start = (ss.indexOf("PHPSESSID=")+"PHPSESSID=".length());
								int end = ss.indexOf(";", start);
								phpsessid = ss.substring(start, end);
								LinphonePreferences.instance().setFileServerPhpSessid(phpsessid);
								break;
							}
						}
					}
				}else if(mode==MODE_FILE_PBX){
					// Called only for its effect of refreshing the stored PBX session. The
					// recursive call then takes the session branch, so it recurses at most once.
					PbxHelper.getCallLogs();
					phpsessid = LinphonePreferences.instance().getPBXPhpSessid();
					return phpsessid == null ? UNAUTHORIZED : startDownload();
				}
				
			}
			c.setConnectTimeout(30000);
		    c.setReadTimeout(30000);
		    c.connect();
		    int respCode = c.getResponseCode();
		    // getResponseCode gives -1 for a response that is not valid HTTP; treating it as 401
		    // lets processed() retry with new credentials.
		    if(respCode==-1 || respCode== HttpURLConnection.HTTP_UNAUTHORIZED) return UNAUTHORIZED;
		    if(respCode == HttpURLConnection.HTTP_NOT_FOUND){
		    	// The toast has to be shown on the handler's thread; execution then falls through
		    	// to the non-200 return below.
		    	mHandler.post(new Runnable() {
				    @Override
				    public void run() {
				       try {
				    	   Context c = LinphoneManager.getContext();
				    	   Toast.makeText(c, c.getString(R.string.failed_no_file), Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				    }
				  });
		    }
		    
			if (respCode != HttpURLConnection.HTTP_OK) { // 200 - ok, 404 - not found
				return UNKNOWN_ERROR;
		    }
		    fileLength = c.getContentLength();
		    input = c.getInputStream();
		    output = new FileOutputStream(dstUrl);
		    
		    byte data[] = new byte[4096];
		    long total = 0;
		    int count;
		    while ((count = input.read(data)) != -1) {
				if(isCancelled()){
					 input.close();
					 output.close();
					 return UNKNOWN_ERROR;
				}
		        total += count;
		        if (fileLength > 0) // only if total length is known
		        	publishProgress(total * 100/fileLength);
		        output.write(data, 0, count);
		    }
		    try {
		    	input.close();
		    	output.close();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    if(isCancelled()) return UNKNOWN_ERROR;
		    if(m!= null && mds!=null){
		    	m.setFileSavePath(dstUrl);
		    	m.setSize(String.valueOf(fileLength));
		    	// Text after the last dot, e.g. "/files/report.pdf" → "pdf". A path with no dot
		    	// passes the whole path to the MIME lookup.
		    	String ext = dstUrl.substring(dstUrl.lastIndexOf(".")+1);
		    	MimeTypeMap myMime = MimeTypeMap.getSingleton();
		    	String mimeType = myMime.getMimeTypeFromExtension(ext);
		    	m.setFileType(mimeType);
		    	mds.updateMessageBody(m);
		    }
		    File file = new File(dstUrl);
		        // Tell the media scanner about the new file so that it is
		        // immediately available to the user.
		    Context context = LinphoneManager.getContext();
		    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			try {
				 if(m!= null && mds!=null){
					 if(ChatFragment.getInstance()!=null)
						 ChatFragment.getInstance().updateItem(m);
				 }
			} catch (Exception e) {
				e.printStackTrace();
			}
		    // Setting the field stops clear() from deleting the file and makes the worker report
		    // OK to the listener.
		    state = OK;
		    return OK;
		} catch (Exception e) {
			try {
				if(output!=null){
					output.close();
				}
			} catch (Exception e2) {
				e.printStackTrace();
			}
			try {
				// c is still null if the failure came before the connection was opened; the
				// resulting exception is caught, and only a real 401 is reported as UNAUTHORIZED.
				if ( c.getResponseCode()== HttpURLConnection.HTTP_UNAUTHORIZED) return UNAUTHORIZED;
			} catch (Exception e2) {
				e.printStackTrace();
			}
		    e.printStackTrace();
			return UNKNOWN_ERROR;
	    }
	}
}
