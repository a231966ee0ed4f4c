/*
 * Android bound service that owns the current XMPP Connection and its ConnectionObserverThread,
 * and relays connection and presence events to registered listeners. connect cancels any pending
 * attempt, disconnects, and schedules connectNow on a Timer after a short delay. That delay grows
 * with each not-authorized failure, and scheduling stops after three. connectNow may first recheck
 * the user's PBX details, then builds the Smack configuration, creates a new Connection and starts
 * an observer thread, which calls back fireOnConnected and fireOnDisconnected. Presence changes
 * from the connection's presence manager are reposted to the service handler and fanned out to
 * presence listeners.
 */
package com.belribex.cti.service.xmpp;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.belribex.PbxHelper;
import com.belribex.UserDetails;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.presence.PresenceListener;
import com.belribex.cti.service.xmpp.presence.PresenceManager;
import com.belribex.cti2.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import javax.net.ssl.SSLSocketFactory;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;

public class XMPPService extends Service {

    public final static String TAG = "XMPPService";

    public static final String XMPP_BOSH_URL = "/cticonnect/http-bind/";
    public static final String XMPP_SERVICE = "belribex";

    /**
     * Seven seconds, used both as the Smack packet reply timeout set in onCreate and as the socket
     * connect timeout.
     */
    private static final int CONNECT_TIMEOUT = 1000 * 7;
    
    private final IBinder binder = new XMPPServiceBinder();

    private Connection connection = null;
    private XMPPTCPConnectionConfiguration connectionConfig;
    private boolean connected = false;

    /**
     * Static, so the current observer thread is shared by every instance of the service.
     * connectNow and disconnect quit and drop it before replacing it.
     */
    private static ConnectionObserverThread connectionThread;

    private List<SimpleConnectionListener> connectionListeners = new LinkedList<SimpleConnectionListener>();
    private List<PresenceListener> presenceListeners = new LinkedList<PresenceListener>();

    private SmackPresenceListener presencePersonalListener = new SmackPresenceListener();

    /**
     * Created with the service, so it posts to the looper of the thread that built the service;
     * presence events are moved onto it.
     */
    private Handler handler = new Handler();
    /**
     * Resets the not-authorized streak, so connect adds no back-off and schedules attempts again
     * after three failures.
     */
    public void clearNotAuthorizedCount() {
        this.notAuthorizedCount = 0;
    }

    @Override
    public void onCreate() {
	    super.onCreate();
		SmackConfiguration.setDefaultPacketReplyTimeout(CONNECT_TIMEOUT);
	}
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
	
    /**
     * Cancels any pending scheduled connect before tearing down the connection and the observer
     * thread.
     */
    @Override
    public void onDestroy() {
	    mTimer.cancel();
	    this.disconnect();
	    super.onDestroy();
    }
    public Connection getConnection() {
    	return connection;
    }
    
    public ConnectionObserverThread getConnectionThread() {
    	return connectionThread;
    }

    public boolean isConnected() {
        return connected;
    }
    /**
     * Timer for the delayed connectNow. connect cancels and replaces it each time, so only the
     * latest pending attempt runs.
     */
    private Timer mTimer = new Timer();


    /**
     * Resource kept across reconnects, so the same device reuses one XMPP resource while the user
     * is unchanged.
     */
    private String resource = null;
    /**
     * Time of the last recorded disconnect; -1 before any, 0 once connect has used it. With -1 the
     * elapsed time is huge, so the first delay clamps to 0.
     */
    private long timeDisconnect = -1;
    /**
     * Number of not-authorized disconnects seen; it drives the back-off in connect and stops it at
     * three.
     */
    private int notAuthorizedCount =0;

    /**
     * The delay starts at 3000 ms minus the time since the recorded disconnect, clamped to
     * 0..3000; with timeDisconnect 0 it is the full 3000. Example: a disconnect recorded 1000 ms
     * ago gives 2000 ms, and with two not-authorized failures it becomes 2000 + 2 * 5000 = 12000
     * ms.
     */
    public void connect(final String username, final String jid, final String password, final String server) {

        long delay = 3000;

        long delayTimer = delay;
        if(this.timeDisconnect!=0){
            delayTimer = delay -(System.currentTimeMillis()-timeDisconnect);
        }
        if(delayTimer<0){
            delayTimer = 0;
        }
        if(delayTimer>delay){
            delayTimer = delay;
        }
        // The no-argument disconnect passes the sentinel, so it does not overwrite timeDisconnect.
        disconnect();
        android.util.Log.i("CONNECT","XMPPService->disconnect()");
        android.util.Log.i("CONNECT","XMPPService->connect() notAuthorizedCount: " + notAuthorizedCount);
        // After three not-authorized failures no attempt is scheduled until
        // clearNotAuthorizedCount resets the count.
        if(notAuthorizedCount>=3){
            android.util.Log.i("CONNECT","XMPPService->connect() STOP (notAuthorizedCount >= 3)");
        }else {
            if(notAuthorizedCount>0){
                delayTimer = delayTimer + notAuthorizedCount*5000;
            }
            android.util.Log.i("CONNECT","XMPPService->connectNow() delay " + delayTimer);

            if(mTimer!=null){
                mTimer.cancel();
            }
            mTimer = new Timer();

            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    android.util.Log.i("CONNECT", "XMPPService->connectNow()");
                    connectNow(username, jid, password, server);
                }
            }, delayTimer);
            // Resets the disconnect time, so a later connect waits the full delay unless
            // disconnect(long) records a new time.
            this.timeDisconnect = 0;
        }
    }

    /**
     * Runs on the Timer thread. The body is wrapped in a try, so a failure before the thread
     * starts is printed and no observer thread is started.
     */
    public void connectNow(String username, String jid, String password, String server) {

        try {
            try {

                // At most every 30 seconds, fetches the user's details from the PBX with the
                // stored credentials. If the JID changed, or a stored non-empty PBX version
                // differs, it triggers a full reauthorisation and skips this connect; otherwise
                // the check time is refreshed. Any error here is printed and the connect goes
                // ahead.
                if(LinphoneManager.getInstance().mDetails.getTimeUpdate()+30000<System.currentTimeMillis()){
                    SharedPreferences settings = LinphoneManager.getContext().getSharedPreferences(getString(R.string.pref_settings_key), MODE_PRIVATE);
                    if(settings!=null) {
                        String username_ = settings.getString("username", "");
                        String password_ = settings.getString("password", "");
                        String fqdn = LinphonePreferences.instance().getCurrentHost();
                        String port = LinphonePreferences.instance().getCurrentPort();
                        UserDetails userDetails =PbxHelper.getUserDetails(username_,password_,fqdn,port);

                        String jidConnected = "" + LinphonePreferences.instance().getJid();
                        String jidRemote = "" + userDetails.getJid();
                        String version = LinphonePreferences.instance().getPBXVersion();
                        if(!jidConnected.equals(jidRemote) || (!version.isEmpty() &&!version.equals(userDetails.getVersion()))){
                            LinphoneManager.authorizeFull();
                            return;
                        }
                        else {
                            LinphoneManager.getInstance().mDetails.setTimeUpdate(System.currentTimeMillis());
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }


            android.util.Log.d(TAG,"Connect ( " + jid + " / " + server + ")");
            String service = XMPP_SERVICE;

            String authString = "cti-android-" + LinphoneUtils.getUsernameFromAddress(jid);
            // Keeps an earlier resource only if it carries this user's prefix, so switching
            // accounts builds a new one.
            if(this.resource!=null && this.resource.startsWith(authString) == false){
                this.resource = null;
            }
            // The resource is cti-android-<user>-<id>, using ANDROID_ID, or the first 8 characters
            // of a random UUID when that is null or shorter than 4.
            if(this.resource == null) {
                String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                if(deviceId == null || deviceId.length()<4){
                    deviceId = UUID.randomUUID().toString().substring(0,8);
                }
                this.resource = authString+"-"+deviceId;
            }
            android.util.Log.d(TAG,"resource : " + resource);

            // Stops the previous observer thread before a new connection replaces the old one.
            if (connectionThread != null) {
                connectionThread.quit();
                connectionThread.interrupt();
                connectionThread = null;
            }
            // Port defaults to 5223; a server given as host:5222 is split into host and 5222.
            int port = 5223;
            if(server.contains(":")){
                port = Integer.valueOf(server.substring(server.indexOf(":")+1,server.length()));
                server = server.substring(0,server.indexOf(":"));
            }
            XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();

            config.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible);
            // The socket is created through the platform default SSL socket factory.
            config.setSocketFactory(SSLSocketFactory.getDefault());

            // The XMPP domain is the part after @ in the JID; a bare name keeps belribex.
            if (jid.contains("@")) {
                String[] nodes = jid.split("@");
                service = nodes[1];
            }
            config.setServiceName(service);
            config.setHost(server);
            config.setPort(port);
            android.util.Log.d(TAG,"setUsernameAndPassword ( " + jid + ")");
            config.setUsernameAndPassword(jid, password);
            config.setConnectTimeout(CONNECT_TIMEOUT);
            config.setDebuggerEnabled(true);
            config.setCompressionEnabled(true);

            // Sets a Smack-wide default, so every connection created afterwards uses stream
            // management.
            XMPPTCPConnection.setUseStreamManagementDefault(true);

            connectionConfig = config.build();

            // The old connection is disconnected before the field is replaced.
            if (connection != null) {
                connection.disconnect();
            }

            connection = new Connection(connectionConfig);
            connection.getPresenceManager().addPresenceListener(presencePersonalListener);

            android.util.Log.i("CONNECT","XMPPService->connect()");
            // The observer thread does the connect and login; this method returns without waiting
            // for the result.
            connectionThread = new ConnectionObserverThread(jid,password,resource,connection,this);
            connectionThread.setName("BOSHConnectionHandlerThread [" + connection.hashCode() + "]");
            connectionThread.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void disconnect() {
        this.disconnect(-2);
    }

    /**
     * A curTime of -2 is a sentinel meaning no disconnect time is recorded; any other value
     * becomes the base for connect's delay.
     */
    public void disconnect(long curTime) {
        if(curTime!=-2){
            this.timeDisconnect = curTime;
        }

        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
        if (connectionThread != null) {
            connectionThread.quit();
            connectionThread.interrupt();
            connectionThread = null;
        }
    }


    /**
     * Rejects a listener that is already registered, so each one is notified once.
     */
    public void addPresenceListener(PresenceListener listener) {
    	if(presenceListeners.contains(listener))
    		throw new IllegalArgumentException("Listener already added");
    		
        presenceListeners.add(listener);
    }
    
    public void removePresenceListener(PresenceListener listener) {
        presenceListeners.remove(listener);
    }
    

    protected void firePresenceChanged(Presence presence) {
        for (PresenceListener listener: presenceListeners) {
            listener.onPresenceChanged(presence);
        }
    }
    
 
    /**
     * Unlike presence listeners, duplicates are accepted, and each copy is notified.
     */
    public void addSimpleConnectionListener(SimpleConnectionListener listener) {
        org.linphone.mediastream.Log.i("hSync XMPPService->addSimpleConnectionListener: "+listener);
        connectionListeners.add(listener);
    }
    
    public void removeSimpleConnectionListener(SimpleConnectionListener listener) {
    	connectionListeners.remove(listener);
    }


    /**
     * Called on the observer thread after login. The flag is set even if the check below fails. If
     * presence is already loaded it is pushed first, and then the connection listeners are
     * notified.
     */
    protected void fireOnConnected() {
    	Log.d(TAG, "fireOnConnected");
        connected = true;

        if (connection.isConnected()) {
    		PresenceManager presenceManager = connection.getPresenceManager();

            if (presenceManager.isPresenceLoaded()) {
                firePresenceChanged(presenceManager.getPresence());

            }

        	for (SimpleConnectionListener listener: connectionListeners) {
        		listener.onConnected();
        	}
        }
    }

    protected void fireOnConnecting() {
    	org.linphone.mediastream.Log.i("hSync XMPPService->fireOnConnecting: "+connectionListeners);
    	for (SimpleConnectionListener listener: connectionListeners) {
    		listener.onConnecting();
    	}
    }


    /**
     * Clears the connected flag and reports a generic reason; the String overload alone does not
     * change the flag.
     */
    protected void fireOnDisconnected() {
    	connected = false;
        fireOnDisconnected("Unknown reason");
    }

    /**
     * Builds the reason from the exception message, if any, followed by its stack trace.
     */
    private void fireOnDisconnected(Exception exc) {
        try {
            StringBuilder error = new StringBuilder();

            if (exc.getMessage() != null && exc.getMessage().length() > 0) {
                error.append(exc.getMessage()).append("\n");
            }
            error.append(Log.getStackTraceString(exc));

            fireOnDisconnected(error.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Errors containing not-authorized raise the count that slows and eventually stops connect.
     * Each listener is called in its own try, so one failing listener does not stop the rest.
     */
    protected void fireOnDisconnected(String error) {
		try {
			Log.d(TAG, "OnDisconnected");

            if (error != null && error.contains("not-authorized")) {
            notAuthorizedCount++;
        }
			for (SimpleConnectionListener listener : connectionListeners) {
				try {
					listener.onDisconnected(error);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
    }


    /**
     * Walks to the root cause and returns false when its message starts with one of five routine
     * failure texts, and true otherwise. A root cause with a null message makes startsWith throw;
     * that is caught, and the result stays true.
     */
    public static boolean isUnexpectedError(Exception exc) {
        boolean result = true;
        Throwable prev = exc;
        try {
            while (prev.getCause() != null) {
                prev = prev.getCause();
            }
            String prevMsg = prev.getMessage();

            android.util.Log.d(TAG, "MessageCause: " + prevMsg + "(" + prev.getClass().getName() + ")");
            if (prev.getMessage().startsWith("Failed to register to server")) {
                result = false;
            } else if (prev.getMessage().startsWith("No response from the server.")) {
                result = false;
            } else if (prev.getMessage().startsWith("Not connected to server.")) {
                result = false;
            } else if (prev.getMessage().startsWith("Could not obtain response")) {
                result = false;
            } else if (prev.getMessage().startsWith("Session explicitly closed by caller")) {
                result = false;
            }

        } catch (Exception e) {
            exc.printStackTrace();
        }

        return result;
    }

    private class ConnectionHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
        	if (message.what == ConnectionObserverThread.MESSAGE_CONNECTED) {
        		connected = true;
        		fireOnConnected();
        	}
        	else if (message.what == ConnectionObserverThread.MESSAGE_CONNECTING) {
				fireOnConnecting();
			}
        	else if (message.what == ConnectionObserverThread.MESSAGE_DISCONNECTED) {
        		connected = false;
        		
        		if (connectionThread != null && connectionThread.getException() != null) {
        			fireOnDisconnected(connectionThread.getException());
        		}
        		else {
        			fireOnDisconnected();
        		}
        	}
            return true;
        }
    }

    /**
     * Returned from onBind so that local clients can reach the service instance.
     */
    public class XMPPServiceBinder extends Binder {
        public XMPPService getService() {
            return XMPPService.this;
        }
    }


    /**
     * Reposts each presence change onto the service handler before notifying presence listeners,
     * so they run on that handler's thread rather than the caller's.
     */
    protected class SmackPresenceListener implements PresenceListener {
		@Override
		public void onPresenceChanged(final Presence presence) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    firePresenceChanged(presence);
                }
            });
        }
    }
}
